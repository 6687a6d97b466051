/*
 * Cuts a segment out of a source audio file and converts it to MP3, then lets the user play, seek
 * and share the result. In onCreate, the loop bounds and source path come from the launching
 * Intent and are handed to an AudioSegmentExtractor. Its listener shows extraction progress, then
 * starts the native convertmp3 on a worker thread. onConvertProgress and onConvertFinished post
 * conversion progress and completion onto the main-thread handler, which enables playback and
 * sharing and deletes the PCM file. Playback uses one AudioPlayer, polled by a background thread;
 * stopRequested ends that polling when the page is closed.
 */
package com.cytevo.component.fileChooser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cytevo.soundtest.ActivityStack;
import com.cytevo.soundtest.R;
import com.cytevo.soundtest.ThisApplication;
import com.cytevo.soundtest.util.AppUtils;

import audio.media.codec.tools.AudioPlayer;
import audio.media.codec.tools.AudioSegmentExtractor;

import java.io.File;
import java.io.IOException;

public class CutSegmentActivity extends Activity {
    private ProgressBar circleProgress;
    private TextView statusText;
    private TextView destFilePath;
    private Button playButton;
    private ImageButton shareButton;
    private SeekBar playSeekBar;
    private TextView playedDurText;
    private TextView durationText;

    /**
     * Segment length reported by the extractor when extraction ends; it stays 0 until then, and
     * onConvertProgress divides by it.
     */
    private long durationMs;

    private AudioSegmentExtractor extractor;
    /**
     * PCM output path, set on the main thread once extraction ends and read later to delete that
     * temporary file.
     */
    private String extractedPath;
    /**
     * Set only by a double back press; the progress thread and its posted tasks read it to release
     * the player and stop polling.
     */
    private boolean stopRequested;
    /**
     * Holds a System.nanoTime value, so the 2-second double-press window is measured in
     * nanoseconds.
     */
    private long lastBackPressTime = 0;
    private int buttonWidth;
    private int buttonHeight;
    private boolean sizeMeasured;
    /**
     * Volatile because the extractor listener writes it and onKeyDown reads it on the main thread.
     */
    private volatile boolean extractFinished;
    /**
     * Bound to the main looper, so every UI update from the extractor, converter and polling
     * threads is routed through it.
     */
    public Handler handler;

    /**
     * Volatile so the polling thread sees the main thread releasing and clearing it; null means
     * nothing has been built yet or it was released.
     */
    private volatile AudioPlayer player;

    String sentenceName;
    long loopStart;
    long loopEnd;
    String srcAudioPath;

    /**
     * Built from the extractor's output directory and sentenceName; the play and share buttons are
     * enabled only after conversion finishes, by which point it is set.
     */
    private String mp3Path;

    /**
     * Call only after player has been started, otherwise the loop exits at once and only resets
     * the button label.
     */
    private void startProgressUpdates() {
        playedDurText.setVisibility(View.VISIBLE);
        durationText.setVisibility(View.VISIBLE);
        //开启一个线程，实时显示播放进度
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 线程中循环读取当前播放进度并更新到UI; the player is read once per check, since the
                // main thread may release and clear it meanwhile.
                AudioPlayer current;
                while ((current = player) != null && current.isPlaying()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted tasks run on the main thread, so after a stop request the
                            // player is released there rather than on the polling thread.
                            if (stopRequested && player != null) {
                                player.release();
                                player = null;
                            }
                            if (player != null && player.isPlaying()) {
                                int pos = player.getCurrentPosition();
                                int dur = player.getDuration();

                                playedDurText.setText(AppUtils.formatTime((long) pos));
                                durationText.setText(AppUtils.formatTime((long) dur));

                                // Maps playback position to the seek bar's 0–100 scale, e.g. 3000
                                // ms of 12000 ms gives 25.
                                int progress = (int) ((float) pos / dur * 100);
                                playSeekBar.setProgress(progress);
                            }
                        }
                    });
                    if (stopRequested) return;// 检测到用户关闭页面就停止更新
                    AppUtils.sleepMillis(80); // 每80毫秒更新一次
                }
                // Runs once the player stops playing or is cleared, so the button reads as
                // "listen" again after a pause or at the end of the track.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        playButton.setText(AppUtils.getResources().getString(R.string.tryListen));
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the raw PCM at inPcmPath with the given format and writes an MP3 to outMp3Path; it is
     * called on a worker thread so the main thread is not held while it runs.
     */
    public native void convertmp3(String inPcmPath, String outMp3Path, int sampleRate, int channels);

    static {
        // Runs when the class is loaded, so the native convertmp3 is bound before any instance can
        // call it.
        System.loadLibrary("convertmp3");
    }

    /*
        override finish动画
     */
    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish() so the slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
    }

    /**
     * Nothing in this class calls it; since it posts to the handler, the caller may be on any
     * thread.
     */
    public void onConvertFinished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                destFilePath.setVisibility(View.VISIBLE);
                destFilePath.setText(AppUtils.getResources().getString(R.string.fileLocation) + " \n" + mp3Path);
                statusText.setText(AppUtils.getResources().getString(R.string.covert2mp3Finished));
                playButton.setEnabled(true);
                shareButton.setEnabled(true);
                shareButton.setImageResource(R.drawable.ic_menu_share_light);
                playSeekBar.setVisibility(View.VISIBLE);

                // 删掉pcm临时文件
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (extractedPath != null) {
                            File file = new File(extractedPath);
                            // The delete runs on its own thread to keep file I/O off the main
                            // thread; the MP3 stays, since sharing and playback use it.
                            if (file.isFile()) file.delete();
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Scales progress by durationMs, e.g. 1000 against 4000 gives 25%; results past 100 are
     * clamped.
     */
    public void onConvertProgress(final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (durationMs == 0) return; // 防止除0
                Integer p = (int)(((double) progress) / durationMs * 100);
                if (p > 100) p = 100;
                statusText.setText(AppUtils.getResources().getString(R.string.covert2mp3Progress) + p + "%");
                circleProgress.setProgress(p);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cut_segment);
        // Paired with removeActivity in onDestroy.
        ActivityStack.addActivity(this);

        circleProgress = (ProgressBar) findViewById(R.id.circleProgress4cutSeg);
        destFilePath = (TextView) findViewById(R.id.destFilePath);
        statusText = (TextView) findViewById(R.id.extracting);
        playButton = (Button) findViewById(R.id.playSegBtn);
        shareButton = (ImageButton) findViewById(R.id.shareSegBtn);
        playSeekBar = (SeekBar) findViewById(R.id.playSeekBar);
        playedDurText = (TextView) findViewById(R.id.segPlayedDurTextView);
        durationText = (TextView) findViewById(R.id.segDurTextView);

        // 转换完成前播放按钮和分享按钮不可用
        playButton.setEnabled(false);
        shareButton.setEnabled(false);

        // 获取切音的相关数据
        Intent intent = getIntent();
        sentenceName = intent.getStringExtra("sentenceName");
        // Loop bounds arrive in milliseconds and default to 0 when absent.
        loopStart = intent.getIntExtra("loopStart", 0);
        loopEnd = intent.getIntExtra("loopEnd", 0);
        srcAudioPath = intent.getStringExtra("srcAudioPath"); // 源音频路径

        sizeMeasured = false;
        // 设置监听器来获取播放按钮的宽度和高度，并让分享按钮大小与其一致
        ViewTreeObserver vto = playButton.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            // Runs before every frame but copies the play button's measured size to the share
            // button only the first time; returning true lets drawing continue.
            public boolean onPreDraw() {
                if (!sizeMeasured) { // 确保只执行一次
                    buttonWidth = playButton.getMeasuredWidth();
                    buttonHeight = playButton.getMeasuredHeight();

                    ViewGroup.LayoutParams params = shareButton.getLayoutParams();
                    params.width = buttonWidth;
                    params.height = buttonHeight;
                    shareButton.setLayoutParams(params);

                    sizeMeasured = true; // 标记大小已测量
                }
                return true;
            }
        });

        handler = new Handler(getMainLooper());
        stopRequested = false;

        extractor = new AudioSegmentExtractor();
        extractor.setSentenceName(sentenceName);
        extractor.setLoopStart(loopStart);
        extractor.setLoopEnd(loopEnd);
        extractor.setSrcAudioPath(srcAudioPath);
        // Passes the current value, false; a stop later needs its own setStopRequested(true) call,
        // which onKeyDown makes.
        extractor.setStopRequested(stopRequested);
        extractor.setExtractListener(new AudioSegmentExtractor.ExtractListener() {
            @Override
            public void onExtractStarted() {

            }

            @Override
            public void onExtractProgress(final long positionUs) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Converts the millisecond bounds to microseconds to match positionUs,
                        // e.g. loop 1000–3000 ms at 2,000,000 µs gives (1,000,000 / 2,000,000) ×
                        // 100 = 50%.
                        Integer progress = (int)(((double) (positionUs - loopStart*1000)) / ((loopEnd-loopStart)*1000) * 100);
                        if (progress > 100) progress = 100;
                        statusText.setText(AppUtils.getResources().getString(R.string.extractProgress) + progress + "%");
                        circleProgress.setProgress(progress);
                    }
                });
            }

            @Override
            public void onExtractDuration(int durationMS) {
                // Set before posting, so the back key stops blocking as soon as extraction reports
                // its duration, even while conversion is still running.
                extractFinished = true;
                durationMs = durationMS;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        extractedPath = extractor.getOutputPath();
                        destFilePath.setText(AppUtils.getResources().getString(R.string.fileLocation) + "\n" + extractor.getOutputPath());
                        statusText.setText(AppUtils.getResources().getString(R.string.extractFinished));
                        // 将pcm文件转为mp3
                        {
                            // 开启一个子线程当作后台任务
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String pcmPath = extractor.getOutputPath();
                                    // The output name comes from sentenceName, so converting the
                                    // same sentence again targets the same MP3 path.
                                    mp3Path = extractor.getOutputDir() +"/" + sentenceName + ".mp3";
                                    int sampleRate = extractor.getSampleRate();
                                    int channelCount = extractor.getChannelCount();
                                    // Conversion progress and completion are shown through
                                    // onConvertProgress and onConvertFinished.
                                    convertmp3(pcmPath, mp3Path, sampleRate, channelCount);
                                }
                            }).start();
                        }
                    }
                });
            }
        });
        // Extraction runs asynchronously and reports through the listener above, which may finish
        // before start returns.
        extractFinished = false;
        extractor.start();

        // 点击播放按钮来试听切音
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the first tap only pause and resume happen here; the same player instance
                // is reused.
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                        playButton.setText(AppUtils.getResources().getString(R.string.tryListen));
                    } else {
                        // A finished track is rewound first, so pressing play after the end
                        // replays from the start.
                        if (player.getCurrentPosition() >= player.getDuration()) player.seekTo(0);
                        player.start();
                        // Each resume starts a new polling thread, since the previous one ended
                        // when playback paused.
                        startProgressUpdates();
                        playButton.setText(AppUtils.getResources().getString(R.string.tryListenPause));
                    }
                } else { // 第一次点击播放按钮，构建player
                    try {
                        // 设置系统媒体音量
                        Context app = ThisApplication.getAppContext();
                        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
                        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int desiredVolume = currentVolume; // 你可以根据需要设置合适的音量级别
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, desiredVolume, 0);

                        /* 第一次点击播放按钮:
                           1. 构建播放器player，并传入转换后的mp3路径
                           2. 播放和暂停只控制player
                           3. 停止需要设置stopRequested字段，销毁player
                         */
                        player = AudioPlayer.getInstance();
                        // Uses the converted MP3, not the PCM, so playback works only after
                        // conversion has written the file.
                        player.setDataSource(mp3Path);
                        player.setLooping(false); // 不循环
                        player.prepare();
                        player.start();
                        playButton.setText(AppUtils.getResources().getString(R.string.tryListenPause));
                        startProgressUpdates();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An unprepared player is dropped, so the next tap builds a new one.
                        player.release();
                        player = null;
                    }
                }
            }
        });

        // 分享音频
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 创建一个分享音频的Intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("audio/*"); // 设置MIME类型为音频文件

                // 音频文件的Uri, a content Uri that the receiving app is allowed to read
                Uri audioUri = FileProvider.getUriForFile(CutSegmentActivity.this,
                        getPackageName() + ".fileprovider", new File(mp3Path));

                // 添加音频Uri到Intent
                shareIntent.putExtra(Intent.EXTRA_STREAM, audioUri);

                // 启动分享Intent
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(shareIntent, getTitle()));
            }
        });

        playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 还没开始播放时没有player可跳转
                if (player == null) return;
                int progress = seekBar.getProgress();
                // Maps the 0–100 seek bar back to milliseconds, e.g. 25 of an 8000 ms track seeks
                // to 2000.
                int time = (int) (player.getDuration() * progress / 100.0F);
                player.seekTo(time);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.removeActivity(this);
        // Releases the player whether or not it is playing; the polling thread then sees null and
        // exits.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back is swallowed with a tip until the extractor reports its duration.
                    if (!extractFinished) {
                        // 音频还没提取完时无法退出
                        Toast.makeText(this, AppUtils.getResources().getString(R.string.TipCrashExitExtract), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // 提取音频的过程中，连续点击两次返回键才能退出
                    long currentTime = System.nanoTime();
                    // A first press, or one more than 2 seconds after the last, only records the
                    // time and shows the tip; a second press within the window stops the extractor
                    // and closes the page.
                    if (currentTime - lastBackPressTime > 2000000000L) {
                        lastBackPressTime = currentTime;
                        Toast.makeText(this, AppUtils.getResources().getString(R.string.TipDoubleClickCloseExtracting), Toast.LENGTH_SHORT).show();
                    } else { // 两次点击的时间间隔不超过2秒
                        stopRequested = true;
                        extractor.setStopRequested(true);
                        extractor.stop();
                        finish();
                    }
                }
                // Every back event is consumed here; only other keys reach the default handling.
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
