/*
 * A fragment that inflates the waveshape_view layout and hooks its WaveShapeView to MainActivity's
 * UI handler, with a WaveRenderer attached. It also shows a record timer label that setTimerText
 * fills in.
 */
package com.cytevo.soundtest;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytevo.soundtest.customview.WaveShapeView;

public class RecordWaveFragment extends Fragment {

    private View rootView;
    private WaveShapeView waveShapeView;
    private TextView timerText;

    /**
     * Fragments need a public no-argument constructor so the platform can re-create them.
     */
    public RecordWaveFragment(){}

    public void setTimerText(String timerTextStr){
        // Prefixes the record_timer string to the given text. Calling this before onCreateView has
        // set timerText throws a NullPointerException.
        timerText.setText(getResources().getString(R.string.record_timer)+timerTextStr);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.waveshape_view, container, false);
        waveShapeView = (WaveShapeView) rootView.findViewById(R.id.waveShapeView);
        timerText  =(TextView)rootView.findViewById(R.id.waveShapeText_timer);
        // The host activity is cast to MainActivity, so any other host throws a ClassCastException
        // here.
        waveShapeView.setHandler(((MainActivity) getActivity()).getUiHandler());
        com.dalnovex.visualizer.render.WaveRenderer waveShapeRender = new com.dalnovex.visualizer.render.WaveRenderer();
        waveShapeView.addRenderer(waveShapeRender);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
