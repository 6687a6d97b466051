/*
 * Draws a live recording waveform on a SurfaceView. The constructor starts an AudioRecorder on a
 * thread pool unless one is already running, and first blocks until the previous recording and its
 * time display have ended. When recording starts, the recorder's listener submits this view's draw
 * loop and a time updater. Each audio buffer is queued and flagged, and the draw loop passes
 * queued buffers to every Renderer inside drawArea. The time updater posts the recorded duration
 * to the handler with what 25 every 100 ms, and a record error posts 162. Static flags carry this
 * state between view instances.
 */
package com.cytevo.soundtest.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalnovex.visualizer.render.Renderer;
import com.dalnovex.visualizer.AudioData;
import com.cytevo.soundtest.util.AppUtils;
import com.cytevo.soundtest.util.AudioRecorder;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public class WaveShapeView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private boolean active = true;
    /**
     * Static, so a new view sees whether an earlier view's time loop is still running; true means
     * it is not.
     */
    private static volatile boolean hasStopShowRecordTime = true;
	private SurfaceHolder holder;
	private Canvas canvas;
	/**
	 * Runs the recorder task, the draw loop and the time loop.
	 */
	ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(4);
	private Set<Renderer> renderers;
    Future<?> recorderFuture, timeFuture, drawFuture;

	private byte[] bytes;
	private Handler handler;
	private Rect drawArea;
	/**
	 * Set by addWaveData on the recorder side and cleared by the draw loop and onRecordStopped, so
	 * it must stay volatile.
	 */
	public static volatile boolean pendingWave = false;

	/**
	 * Filled from the recorder's listener and drained by the draw loop, which run on different
	 * pool threads.
	 */
	private Vector<byte[]> waveQueue;
    private RecordTimeUpdater timeUpdater;

	private AudioRecorder recorder;

	public WaveShapeView(Context context) {
		this(context, null, 0);
	}

	public WaveShapeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WaveShapeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		initRecorder();
	}

	private void initRecorder() {
		renderers = new HashSet<Renderer>();
		AudioRecorder.RecorderListener listener = new AudioRecorder.RecorderListener() {
			@Override
			public void onAudioData(byte[] buff) {
				addWaveData(buff);
			}

			@Override
			public void onRecordError() {
				if (handler != null) {
					handler.sendEmptyMessage(162);
				}
			}

			@Override
			public void onRecordStarted() {
				// A new queue and updater are made at each start, so buffers from an earlier start
				// are not drawn.
				waveQueue = new Vector<>();
				timeUpdater = new RecordTimeUpdater();
                AudioRecorder.setStopped(false);
                // Cleared before the loops are submitted, so a view built meanwhile waits in
                // initRecorder.
                setHasStopShowRecordTime(false);
				drawFuture = executor.submit(WaveShapeView.this);
				timeFuture = executor.submit(timeUpdater);
			}

			@Override
			public void onRecordStopped() {
				pendingWave = false;
                AudioRecorder.setStopped(true);
			}
		};
		
		// a recording is already running
        if (AudioRecorder.isRunning()) {
            return;
        }
        // wait until the previous recording and its time display have stopped
        while (!AudioRecorder.isStopped() || !hasStopShowRecordTime) {
            AppUtils.sleepMillisQuietly(200);
        }

        setHasStopShowRecordTime(true);

		recorder = getYmxAudioRecorderObj();

        // Null when a recording is already running; the view then has no listener and no surface
        // callback and never draws.
        if (recorder == null) {
            return;
        }

		recorder.setListener(listener);
		recorderFuture = executor.submit(recorder);
		holder = getHolder();
		// Registering here is what later sets drawArea in surfaceCreated.
		holder.addCallback(this);
	}

	private void drawFrame() {
		canvas = holder.lockCanvas();
		// With no surface yet, the frame is skipped but buffers stay queued; pendingWave is
		// already cleared, so they are drawn once the next buffer arrives.
		if (canvas == null) {
			return;
		}
		// Every buffer queued so far is drawn in this frame.
		while (waveQueue.size() > 0) {
			// Takes the oldest buffer first, so data is drawn in recording order.
			AudioData x = new AudioData(waveQueue.remove(0));
			if (x != null && x.bytes.length > 0) {
				for (Renderer r : renderers) {
					r.render(canvas, x, drawArea);
				}
			}
		}
		holder.unlockCanvasAndPost(canvas);
	}


    private String getRecordedDurationStr() {
        if (recorder == null) {
            return "00:00";
        }
        return AppUtils.formatTime(recorder.getRecordedDuration());
    }

    private synchronized AudioRecorder getYmxAudioRecorderObj() {
        if (AudioRecorder.isRunning()) {
            return null;
        }
        return new AudioRecorder();
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Covers the whole view in pixels and is given to each renderer as its drawing bounds.
		drawArea = new Rect(0, 0, getWidth(), getHeight());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The pool's threads end once the recording and its loops have ended.
		executor.shutdown();
	}

	@Override
	public void run() {
		// Polls every 10 ms until recording ends. The flag is cleared before the frame, so a buffer
		// queued during drawFrame sets it again for the next one.
		while (AudioRecorder.isRunning()) {
			if (pendingWave) {
				pendingWave = false;
				drawFrame();
			} else {
				AppUtils.sleepMillisQuietly(10);
			}
		}
	}

	public void addRenderer(Renderer r) {
		if (r != null) {
			renderers.add(r);
		}
	}

	public void addWaveData(byte[] waveData) {
		waveQueue.add(waveData);
		pendingWave = true;
	}

	public byte[] getmBytes() {
		return bytes;
	}

	public void setmBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public Handler getmHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

    public static void setHasStopShowRecordTime(boolean hasStopShowRecordTime) {
        WaveShapeView.hasStopShowRecordTime = hasStopShowRecordTime;
    }

    /**
     * Refreshes the shown duration about ten times a second while recording runs, leaving early
     * once the stopped flag is set.
     */
    private class RecordTimeUpdater implements Runnable {

        @Override
        public void run() {
            while (AudioRecorder.isRunning()) {
                // update timedisplay;
                try {
                    updateRecordTime();
                    Thread.sleep(100);
                    if (AudioRecorder.isStopped()) {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Runs on every exit path of the loop, releasing any constructor waiting in
            // initRecorder.
            setHasStopShowRecordTime(true);
        }

    }

    public void updateRecordTime() {
        if (handler != null) {
            // The message object is the duration string, or "00:00" when no recorder was created.
            Message.obtain(handler, 25, getRecordedDurationStr()).sendToTarget();
        }
    }
}
