/*
 * Stand-in for the visualizer library's AudioData (no registry serves the library):
 * one buffer of audio bytes handed to a Renderer.
 */
package com.dalnovex.visualizer;

public class AudioData {
    public byte[] bytes;

    public AudioData(byte[] bytes) {
        this.bytes = bytes;
    }
}
