/*
 * Stand-in for the visualizer library's FFTData (no registry serves the library):
 * one buffer of FFT bytes handed to a Renderer.
 */
package com.dalnovex.visualizer;

public class FFTData {
    public byte[] bytes;

    public FFTData(byte[] bytes) {
        this.bytes = bytes;
    }
}
