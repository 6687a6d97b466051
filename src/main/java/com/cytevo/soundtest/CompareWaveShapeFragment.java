/*
 * A fragment that inflates a layout holding two wave views and two labels, one pair for the
 * original and one for the simulated playback. On view creation it hands both wave views to
 * MainActivity and gives each its own WaveRenderer and the activity's UI handler. It then asks the
 * activity to send its stop message. The label setters put a resource string in front of the given
 * text.
 */
package com.cytevo.soundtest;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytevo.soundtest.customview.OriginalPlayWaveShapeView;
import com.cytevo.soundtest.customview.SimulatePlayWaveShapeView;

/**
 * 该fragment中有两个波形显示窗口，一个是原音波形，一个是变播波形。
 */
public class CompareWaveShapeFragment extends Fragment {
    /**
     * Shows the play_original string followed by text; for example, " 1.0x" gives that string plus
     * " 1.0x". Only valid after onCreateView has assigned originalText, because before that the
     * field is null.
     */
    public void setOriginalText(String text) {
        originalText.setText(getResources().getString(R.string.play_original) + text);
    }

    /**
     * Works like setOriginalText with the play_simulate string, and likewise needs onCreateView to
     * have run.
     */
    public void setSimulateText(String text) {
        simulateText.setText(getResources().getString(R.string.play_simulate) + text);
    }

    private View rootView;
    private OriginalPlayWaveShapeView originalWaveView;
    private SimulatePlayWaveShapeView simulateWaveView;
    private TextView originalText;
    private TextView simulateText;
    private final String deltaLabel = "deltastep";

    public CompareWaveShapeFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each lookup below is cast to its view type, and a cast throws ClassCastException if an
        // id in the layout refers to a different view class.
        rootView = inflater.inflate(R.layout.comparewaveshape_view, container, false);
        originalWaveView = (OriginalPlayWaveShapeView) rootView.findViewById(R.id.compareWaveShapeView_original);
        simulateWaveView = (SimulatePlayWaveShapeView) rootView.findViewById(R.id.compareWaveShapeView_simulate);
        originalText = (TextView) rootView.findViewById(R.id.compareWaveShapeText_original);
        simulateText = (TextView) rootView.findViewById(R.id.compareWaveShapeText_simulate);
        ((MainActivity) getActivity()).setOriginalWaveView(originalWaveView);
        ((MainActivity) getActivity()).setSimulateWaveView(simulateWaveView);
        // Each wave view gets a renderer of its own rather than a shared one.
        originalWaveView.setRenderer(new com.dalnovex.visualizer.render.WaveRenderer());
        simulateWaveView.setRenderer(new com.dalnovex.visualizer.render.WaveRenderer());
        originalWaveView.setHandler(((MainActivity) getActivity()).getUiHandler());
        simulateWaveView.setHandler(((MainActivity) getActivity()).getUiHandler());

        ((MainActivity) getActivity()).sendStopMessage();
        // The stop message is sent only after both wave views are registered with the activity and
        // set up.
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
