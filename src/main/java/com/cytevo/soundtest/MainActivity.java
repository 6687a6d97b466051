/*
 * Runs the player screen. onCreate binds the views, loads the saved playback settings, builds the
 * speed wheel and menu, then starts and binds LocalPlaybackService; everything that needs the
 * service is wired later, in onServiceReady. User input becomes numeric commands passed to
 * service.handleCommand. The service reports back with Message codes that handleUiMessage
 * processes on the main thread. Held seeks and the recording stop run on a single worker thread
 * and share volatile release flags and static skip flags with the touch handler. A BLE remote is
 * found by scanning for the profile's service UUID, and its notifications and reads go to
 * BleGattProfile.
 */
package com.cytevo.soundtest;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cytevo.action.ActionHandler;
import com.cytevo.action.PausedNormalAction;
import com.cytevo.action.PausedReviewAction;
import com.cytevo.action.PlayingNormalAction;
import com.cytevo.action.PlayingReviewAction;
import com.cytevo.action.StoppedNormalAction;
import com.cytevo.action.StoppedReviewAction;
import com.cytevo.bluetooth.BleGattProfile;
import com.cytevo.component.config.PlaybackConfig;
import com.cytevo.component.fileChooser.FileChooserActivity;
import com.cytevo.component.fileChooser.FileGroup;
import com.cytevo.component.fileChooser.SentenceItem;
import com.cytevo.component.fileChooser.FileListManager;
import com.cytevo.component.menu.MenuAdapter;
import com.cytevo.component.menu.MenuTouchListener;
import com.cytevo.newprogressbar.ImxProgressBarView;
import com.cytevo.newprogressbar.ProgressTracker;
import com.cytevo.soundtest.customview.OriginalPlayWaveShapeView;
import com.cytevo.soundtest.customview.SimulatePlayWaveShapeView;
import com.cytevo.soundtest.state.PlaybackState;
import com.cytevo.soundtest.util.AppUtils;
import com.cytevo.soundtest.util.AudioRecorder;
import com.dalnovex.visualizer.VisualizerView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * The player screen: the player bar, the progress bar, the speed wheel, the centre tabs (cover,
 * wave, lyrics, recording, compare) and the menu. It starts and binds LocalPlaybackService and
 * receives the service's and the players' messages on uiHandler.
 */
public class MainActivity extends Activity {

    /**
     * Request codes for the chooser, permission and Bluetooth replies; onActivityResult and
     * onRequestPermissionsResult branch on them, so each must stay distinct.
     */
    static final int REQUEST_FILE_CHOOSER = 1;
    static final int REQUEST_PERMISSIONS = 5;
    static final int REQUEST_LOCATION = 6;
    static final int REQUEST_BLUETOOTH = 7;
    /** How many starts show the tips overlay. */
    static final int TIMES_OF_TIPS = 3;

    /**
     * Public view references, null until bindViews runs in onCreate; nothing else assigns them.
     */
    public Button playButton;
    public Button prevButton;
    public Button nextButton;
    public Button ffButton;
    public Button rewindButton;
    public Button orderButton;
    public Button repeatAButton;
    public Button loopStartAddButton;
    public Button loopStartMinusButton;
    public Button loopEndAddButton;
    public Button loopEndMinusButton;
    public Button repeatReadButton;
    public Button collectButton;
    public Button speedButton;
    public Button followReadButton;
    public Button compareButton;
    public Button scanButton;
    public Button toDiscButton;
    public Button toShapeButton;
    public Button toWordsButton;
    public WheelView speedWheel;
    private Button menuButton;
    private TextView titleTextView;
    private ImxProgressBarView progressBar;
    private VisualizerView visualizerView;

    /**
     * Created in onCreate on the main looper with handleUiMessage as its callback, and handed to
     * the service in onServiceReady, so service messages are handled on the main thread.
     */
    public Handler uiHandler;
    /**
     * One worker thread. Hold loops, the recorder wait and the wave-tab command run strictly one
     * after another, so a task still looping or waiting delays every task queued behind it. Shut
     * down in onDestroy.
     */
    public ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
    /** Set by a held fast-forward or rewind, so its release does not seek once more. */
    public static boolean skipRewind;
    /**
     * Forward counterpart of skipRewind; being static, it is shared by every instance of this
     * screen.
     */
    public static boolean skipForward;
    /**
     * Written by the touch handler on the main thread and polled by FastForwardTask on the worker;
     * volatile makes the release visible to the loop. It starts true, so no loop runs before a
     * press.
     */
    public volatile boolean ffReleased = true;
    public volatile boolean rewindReleased = true;

    /** The BLE remote: its connection, the offset its key bytes carry, and the repeat key's state. */
    public BluetoothGatt bluetoothGatt;
    public byte lastPayloadByte;
    public long lastNanoTime;
    public Integer repeatReadTag;
    public Integer repeatReadState;
    /**
     * Built in checkLocationAndConnect before any scan starts, which gattCallback relies on when
     * it reads the UUIDs and forwards data.
     */
    private BleGattProfile profile;

    /**
     * Null until the binding completes, and again after a disconnect. Button listeners are
     * attached only in onServiceReady, but the speed wheel's listener exists earlier and therefore
     * checks for null.
     */
    private LocalPlaybackService service;
    /**
     * Created in onServiceReady; handleUiMessage drops every message while it is still null.
     */
    private PlayerButtonsUi ui;
    private PopupWindow popup;
    /**
     * Non-null only while the centre frame holds a RecordWaveFragment; showFragment clears it
     * whenever another fragment replaces the frame.
     */
    private RecordWaveFragment recordWaveFragment;
    /** The centre tab shown: 0 cover, 1 wave, 2 lyrics. */
    private int tabIndex;

    /**
     * The binder is cast to LocalBinder, which works only with LocalPlaybackService running in
     * this process.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((LocalPlaybackService.LocalBinder) binder).getService();
            // Called after service is assigned, because onServiceReady uses it throughout.
            onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, handleUiMessage ignores incoming messages until the service is
            // bound again.
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Registered here and removed in onDestroy; message 30 relies on ActivityStack to finish
        // every registered screen.
        ActivityStack.addActivity(this);
        // The views are looked up before setupSpeedWheel, setupMenu and the handler callbacks use
        // them.
        bindViews();
        uiHandler = new Handler(getMainLooper(), this::handleUiMessage);
        // The drag threshold is four times the system touch slop; a slop of 24 pixels gives 96.
        PlaybackState.touchDistance = ViewConfiguration.get(this).getScaledTouchSlop() * 4;

        // All saved settings are read once per creation, before the service is started or bound.
        PlaybackConfig.loadSpeedLevelFlags();
        PlaybackConfig.loadLoopSteps();
        PlaybackConfig.loadSeekSteps();
        PlaybackConfig.loadLoopEndPause();
        PlaybackConfig.loadAutoSplitSentence();
        PlaybackConfig.loadCounters();
        AppUtils.computeBaseUnit();
        setupSpeedWheel();
        setupMenu();
        // The permission prompt is asynchronous; the service starts below without waiting for the
        // answer.
        requestPermissionsIfMissing();

        Intent intent = new Intent(this, LocalPlaybackService.class);
        // The service is started before it is bound, so unbinding in onDestroy does not stop it,
        // as it would a service that is only bound.
        startService(intent);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private void bindViews() {
        playButton = findViewById(R.id.playBtn);
        prevButton = findViewById(R.id.prevBtn);
        nextButton = findViewById(R.id.nextBtn);
        ffButton = findViewById(R.id.ffBtn);
        rewindButton = findViewById(R.id.rewindBtn);
        orderButton = findViewById(R.id.orderBtn);
        repeatAButton = findViewById(R.id.repeatABtn);
        loopStartAddButton = findViewById(R.id.loopStartAddBtn);
        loopStartMinusButton = findViewById(R.id.loopStartMinusBtn);
        loopEndAddButton = findViewById(R.id.loopEndAddBtn);
        loopEndMinusButton = findViewById(R.id.loopEndMinusBtn);
        repeatReadButton = findViewById(R.id.repeatReadBtn);
        collectButton = findViewById(R.id.collectBtn);
        speedButton = findViewById(R.id.speedBtn);
        followReadButton = findViewById(R.id.followReadBtn);
        compareButton = findViewById(R.id.compareBtn);
        scanButton = findViewById(R.id.scanBtn);
        toDiscButton = findViewById(R.id.toDiscShowBtn);
        toShapeButton = findViewById(R.id.toShapeShowBtn);
        toWordsButton = findViewById(R.id.toWordsShowBtn);
        speedWheel = findViewById(R.id.speedWheel);
        menuButton = findViewById(R.id.menuBtn);
        titleTextView = findViewById(R.id.titleTextView);
        progressBar = findViewById(R.id.progressBar);
        visualizerView = findViewById(R.id.visualizerView);
    }

    /** Runs once the service is bound: the player joins its parts and restores the last session. */
    private void onServiceReady() {
        // The handler is handed over first, so any message sent during the rest of this setup
        // reaches this screen.
        service.setHandler(uiHandler);
        PlayerSettings.setServices(service, this);
        Integer mode = PlayerSettings.getIntegerSetting("play_mode");
        // A mode that was never saved comes back null and falls back to original mode.
        PlayerSettings.setCurrentMode(mode == null ? PlayerSettings.MODE_ORIGINAL : mode);

        ui = new PlayerButtonsUi(this);
        // Each handler is keyed by its simple class name. playOrPause later runs whichever handler
        // the play button's tag holds for the current mode.
        Map<String, ActionHandler> actions = new HashMap<>();
        actions.put(PlayingNormalAction.class.getSimpleName(), new PlayingNormalAction(this, service));
        actions.put(PlayingReviewAction.class.getSimpleName(), new PlayingReviewAction(this, service));
        actions.put(PausedNormalAction.class.getSimpleName(), new PausedNormalAction(this, service));
        actions.put(PausedReviewAction.class.getSimpleName(), new PausedReviewAction(this, service));
        actions.put(StoppedNormalAction.class.getSimpleName(), new StoppedNormalAction(this, service));
        actions.put(StoppedReviewAction.class.getSimpleName(), new StoppedReviewAction(this, service));
        ui.setFragmentMap(actions);
        ui.saveTabBackgrounds();
        // Review mode starts from reset buttons; original mode sets up the loop button instead.
        if (isReviewMode()) {
            ui.resetButtons();
        } else {
            ui.initLoopButton();
        }
        PlayerSettings.applyOrderOfPlaying();
        PlayerSettings.applySpeed();
        // The label is the name at the wheel's current position, so it matches whatever index the
        // wheel holds after applySpeed.
        speedButton.setText(ThemeColors.names[speedWheel.getCurrentItem()]);
        // Runs before restoreReview, which reads the sentence under review from PlayerSettings.
        PlayerSettings.loadLastPlayed();
        if (isReviewMode()) {
            restoreReview();
        }
        // The screen starts stopped, with loop adjustment and compare off; refreshButtons turns
        // them on later as the play state changes.
        ui.setStoppedButtonState();
        ui.disableLoopAdjustButtons();
        ui.disableCompareButton();

        // Each callback boxes its time into a Long and passes it as the command's argument; the
        // bar gets nothing back.
        progressBar.setChangedPositionListener(new ProgressTracker() {
            @Override
            public void recordStart(long curTime) {
                service.handleCommand(302, Long.valueOf(curTime));
            }

            @Override
            public void recordEnd(long curTime) {
                service.handleCommand(303, Long.valueOf(curTime));
            }

            @Override
            public void recordSeek(long curTime) {
                service.handleCommand(300, Long.valueOf(curTime));
            }
        });
        service.setVisualizerView(visualizerView);
        // Click listeners are attached only now, because most of them call service without a null
        // check.
        setupButtons();
        // Needs ui for updateTabButtons, so it must come after ui is created.
        showTab(toDiscButton);
        showTipsOnFirstStarts();
    }

    /** Review mode at start: the checked sentences in order, and the one under review. */
    private void restoreReview() {
        // Files are sorted before the lookup. With no sentence under review, no track or playlist
        // is set.
        FileListManager.sortFiles();
        SentenceItem sentence = PlayerSettings.getSentenceInReviewing();
        if (sentence != null) {
            service.setCurrentTrack(sentence);
            // The static current song becomes the sentence's group before the review playlist is
            // loaded.
            LocalPlaybackService.currentLocalSong = sentence.getGroup();
            service.loadReviewPlaylist();
        }
    }

    private boolean isReviewMode() {
        // The constant is the receiver, so a null current mode yields false instead of throwing.
        return PlayerSettings.MODE_SIMULATE.equals(PlayerSettings.getCurrentMode());
    }

    private void setupSpeedWheel() {
        // The wheel gets one row per entry of ThemeColors.names; the speed button's label comes
        // from the same array, so wheel index and label index always match.
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<>(this, ThemeColors.names);
        adapter.setItemResource(R.layout.loop_step_item);
        adapter.setItemTextResource(R.id.loopStepText);
        adapter.setEmptyItemResource(R.layout.loop_step_item);
        speedWheel.setViewAdapter(adapter);
        speedWheel.setVisibleItems(3);
        // Starts at index 5, and onServiceReady uses this same position to index names for the
        // label.
        speedWheel.setCurrentItem(5);
        speedWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                if (service != null) {
                    service.handleCommand(401, Integer.valueOf(wheel.getCurrentItem()));
                }
            }
        });
    }

    private void setupMenu() {
        ListView listView = new ListView(this);
        listView.setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
        // A wrap-content popup, made focusable by the last argument; the menu button shows it as a
        // drop-down beneath itself.
        popup = new PopupWindow(listView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        MenuAdapter adapter = new MenuAdapter(popup, this);
        listView.setAdapter(adapter);
        listView.setOnTouchListener(new MenuTouchListener(adapter));
        menuButton.setOnClickListener(v -> popup.showAsDropDown(menuButton));
    }

    /**
     * Every listener here calls service directly, which is why this runs only from onServiceReady.
     */
    private void setupButtons() {
        playButton.setOnClickListener(v -> playOrPause());
        prevButton.setOnClickListener(v -> {
            // isEnabled is cleared before the command, so it is already false when the service
            // handles 25; next does the same with 24.
            PlayerSettings.isEnabled = false;
            service.handleCommand(25);
        });
        nextButton.setOnClickListener(v -> {
            PlayerSettings.isEnabled = false;
            service.handleCommand(24);
        });
        // The seek buttons take touch listeners rather than click listeners, so press and release
        // can be told apart.
        ffButton.setOnTouchListener((v, event) -> holdToRepeat(event, true));
        rewindButton.setOnTouchListener((v, event) -> holdToRepeat(event, false));
        orderButton.setOnClickListener(v -> {
            ui.switchLoopMode();
            // Saves the static loopMode after switchLoopMode has changed it, so the new order is
            // the one stored.
            PlayerSettings.saveOrderOfPlaying(PlayerButtonsUi.loopMode);
        });
        repeatReadButton.setOnClickListener(v -> service.handleCommand(200));
        loopStartAddButton.setOnClickListener(v -> service.handleCommand(19));
        loopStartMinusButton.setOnClickListener(v -> service.handleCommand(20));
        loopEndAddButton.setOnClickListener(v -> service.handleCommand(21));
        loopEndMinusButton.setOnClickListener(v -> service.handleCommand(22));
        repeatAButton.setOnClickListener(v -> service.handleCommand(203));
        collectButton.setOnClickListener(v -> service.handleCommand(202));
        // Sends 401 with no argument, unlike the wheel, which passes its index.
        speedButton.setOnClickListener(v -> service.handleCommand(401));
        followReadButton.setOnClickListener(v -> service.handleCommand(18));
        compareButton.setOnClickListener(v -> toggleCompare());
        // The chooser's reply comes back in onActivityResult under REQUEST_FILE_CHOOSER.
        scanButton.setOnClickListener(v ->
                startActivityForResult(new Intent(this, FileChooserActivity.class), REQUEST_FILE_CHOOSER));
        toDiscButton.setOnClickListener(v -> showTab(toDiscButton));
        toShapeButton.setOnClickListener(v -> showTab(toShapeButton));
        toWordsButton.setOnClickListener(v -> showTab(toWordsButton));
    }

    /** A tap seeks once; a hold repeats the seek until released, and the release adds none. */
    private boolean holdToRepeat(MotionEvent event, boolean forward) {
        // Trace: the down event clears the release and skip flags and queues a task, which sleeps
        // 500 ms. Released at 300 ms, the loop never runs, skip stays false, and the release sends
        // one seek. Held for 1 s, the task seeks at about 500, 700 and 900 ms and sets skip, so
        // the release sends none.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (forward) {
                ffReleased = false;
                skipForward = false;
                taskExecutor.submit(new FastForwardTask());
            } else {
                rewindReleased = false;
                skipRewind = false;
                taskExecutor.submit(new RewindTask());
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (forward) {
                ffReleased = true;
                if (!skipForward) service.handleCommand(26);
            } else {
                rewindReleased = true;
                if (!skipRewind) service.handleCommand(27);
            }
        }
        // Returning false leaves the events to the button itself, so it still draws its pressed
        // state.
        return false;
    }

    /**
     * Runs on taskExecutor; the first sleep is what separates a tap from a hold.
     */
    public class FastForwardTask implements Runnable {
        @Override
        public void run() {
            AppUtils.sleepMillisQuietly(500);
            while (!ffReleased) {
                // Skip is set before each repeat, so a release that arrives between repeats sees
                // it and sends no extra seek.
                skipForward = true;
                service.handleCommand(26);
                // 200 ms between repeats gives about five seeks a second while the button is held.
                AppUtils.sleepMillisQuietly(200);
            }
        }
    }

    /**
     * Mirror of FastForwardTask, using rewindReleased, skipRewind and command 27.
     */
    public class RewindTask implements Runnable {
        @Override
        public void run() {
            AppUtils.sleepMillisQuietly(500);
            while (!rewindReleased) {
                skipRewind = true;
                service.handleCommand(27);
                AppUtils.sleepMillisQuietly(200);
            }
        }
    }

    /** The play button: runs the action the button's state holds for the current mode. */
    public void playOrPause() {
        // The tag id depends on the mode, so one button runs either a normal or a review handler;
        // with no tag stored, a press does nothing.
        ActionHandler action = (ActionHandler) playButton.getTag(isReviewMode() ? R.id.play_mode_review : R.id.play_mode_normal);
        if (action != null) {
            // The map is empty, and none of the shown handlers read it.
            action.handle(new HashMap<String, Object>());
        }
    }

    /** Shows the compare view, which starts the compare; pressed again it ends. */
    public void toggleCompare() {
        // In state 19 a press ends the compare. Command 3 goes out, then the state is set to 0
        // before message 161, so refreshButtons sees a stopped player. Finally the cover tab comes
        // back.
        if (LocalPlaybackService.playState == 19) {
            service.handleCommand(3);
            LocalPlaybackService.playState = 0;
            uiHandler.sendEmptyMessage(161);
            showTab(toDiscButton);
        } else {
            // Otherwise the compare view replaces the centre frame, and showFragment also clears
            // recordWaveFragment.
            showFragment(new CompareWaveShapeFragment());
        }
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    public void setOriginalWaveView(OriginalPlayWaveShapeView view) {
        service.setOriginalWaveView(view);
    }

    public void setSimulateWaveView(SimulatePlayWaveShapeView view) {
        service.setSimulateWaveView(view);
    }

    /** Ends the recording and, once its WAV is closed, starts the compare. */
    public void sendStopMessage() {
        // Runs on the worker so the polling never blocks the main thread. It checks every 50 ms
        // and holds the only worker thread until the recorder is ready, so queued seek tasks wait
        // behind it.
        taskExecutor.submit(() -> {
            AudioRecorder.stop();
            while (!AudioRecorder.isReady()) {
                AppUtils.sleepMillisQuietly(50);
            }
            // Command 17 goes out only after the wait, never while the recorder is still
            // finishing.
            service.handleCommand(17);
        });
    }

    /** Location permission, Bluetooth on, then the remote's scan and connection. */
    public void checkLocationAndConnect() {
        // Each early return is resumed by a callback: a granted permission and an accepted
        // Bluetooth prompt both call this method again.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter means the device has no Bluetooth; nothing is scanned and no retry follows.
        if (adapter == null) {
            return;
        }
        if (!adapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_BLUETOOTH);
            return;
        }
        // A new profile is built on every call that gets this far, replacing the one the GATT
        // callbacks used before.
        profile = new BleGattProfile(this, service);
        // The scan filters on the profile's service UUID, so only devices that advertise it reach
        // scanCallback.
        ScanFilter remote = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(profile.serviceUuid)).build();
        adapter.getBluetoothLeScanner().startScan(Collections.singletonList(remote),
                new ScanSettings.Builder().build(), scanCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request is acted on; replies to REQUEST_PERMISSIONS are not read. The
        // length check covers an interrupted request, which Android reports with empty results.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkLocationAndConnect();
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The scan stops at the first result, so only the first matching device is considered.
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(this);
            // A further result while a connection exists connects nothing; autoConnect false asks
            // for a direct connection.
            if (bluetoothGatt == null) {
                bluetoothGatt = result.getDevice().connectGatt(MainActivity.this, false, gattCallback);
            }
        }
    };

    /** Hands what the remote sends to the profile: a notification asks for a read, a read brings the key bytes. */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Services must be discovered before onServicesDiscovered can look up the key
            // characteristic.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // On disconnect the connection is closed and cleared, so a later scan result may
                // connect again.
                gatt.close();
                bluetoothGatt = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService keys = gatt.getService(profile.serviceUuid);
            BluetoothGattCharacteristic key = keys == null ? null : keys.getCharacteristic(profile.keyCharacteristicUuid);
            // If the remote lacks the service or the key characteristic, notifications stay off
            // and nothing further happens.
            if (key == null) {
                return;
            }
            // Enabling notification locally is not enough; the configuration descriptor must also
            // be written so the remote starts sending.
            gatt.setCharacteristicNotification(key, true);
            BluetoothGattDescriptor config = key.getDescriptor(profile.configDescriptorUuid);
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            profile.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each byte of the read value goes to onByte in order, before onCharacteristicRead
            // gets the whole characteristic.
            for (byte b : characteristic.getValue()) {
                profile.onByte(b);
            }
            profile.onCharacteristicRead(gatt, characteristic);
        }
    };

    private void requestPermissionsIfMissing() {
        // Both permissions are requested together as soon as either is missing, and only one
        // request is made.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, REQUEST_PERMISSIONS);
                return;
            }
        }
    }

    private void showTipsOnFirstStarts() {
        Integer times = PlayerSettings.getIntegerSetting("timesOfShowGuideMask");
        // A counter that was never saved is null and shows the tips, like any count below
        // TIMES_OF_TIPS: 2 shows them, 3 does not. Nothing here raises the count.
        if (times != null && times >= TIMES_OF_TIPS) {
            return;
        }
        // Posted, so the button positions are read on a later turn of the main loop rather than in
        // the middle of onServiceReady.
        uiHandler.post(() -> {
            Intent intent = new Intent(this, MaskTipsActivity.class);
            intent.putExtra("handlefaceBtnPosition", screenRect(menuButton));
            intent.putExtra("repeateReadBtnPosition", screenRect(repeatReadButton));
            startActivity(intent);
        });
    }

    private static int[] screenRect(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Left, top, right and bottom in screen pixels: a 50 by 40 view at (100, 200) gives {100,
        // 200, 150, 240}.
        return new int[]{at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()};
    }

    /** Shows the centre tab of the given tab button. */
    private void showTab(Button tab) {
        // The index is chosen by identity, and any button other than disc or shape maps to 2. It
        // is kept per mode in DiscCoverFragment's static fields.
        tabIndex = tab == toDiscButton ? 0 : tab == toShapeButton ? 1 : 2;
        if (isReviewMode()) {
            DiscCoverFragment.simulateTabIndex = tabIndex;
        } else {
            DiscCoverFragment.originalTabIndex = tabIndex;
        }
        ui.updateTabButtons(tab);
        // The wave tab hides the frame and shows the visualizer, and sends 214 on the worker,
        // behind any task already queued.
        if (tabIndex == 1) {
            findViewById(R.id.centerFrame).setVisibility(View.GONE);
            visualizerView.setVisibility(View.VISIBLE);
            taskExecutor.submit(() -> service.handleCommand(214));
        } else {
            // A fresh fragment is built on every call, even when the same tab is shown again.
            showFragment(tabIndex == 0 ? new DiscCoverFragment() : new WordsFragment());
        }
    }

    private void showFragment(Fragment fragment) {
        visualizerView.setVisibility(View.GONE);
        findViewById(R.id.centerFrame).setVisibility(View.VISIBLE);
        // commitAllowingStateLoss lets the swap go through after the state has been saved, for
        // example from a late message, at the cost of losing the swap if the activity is
        // recreated.
        getFragmentManager().beginTransaction().replace(R.id.centerFrame, fragment).commitAllowingStateLoss();
        // Updated on every swap, so recordWaveFragment is null whenever something else fills the
        // frame.
        recordWaveFragment = fragment instanceof RecordWaveFragment ? (RecordWaveFragment) fragment : null;
    }

    private void showTitle(String title) {
        // With no title given, one is derived: the track path in review mode, otherwise the local
        // song's title. If neither exists, the view keeps its old text.
        if (title == null) {
            if (isReviewMode() && LocalPlaybackService.currentTrack != null) {
                title = LocalPlaybackService.currentTrack.getPath();
            } else if (LocalPlaybackService.currentLocalSong != null) {
                title = LocalPlaybackService.currentLocalSong.getTitle();
            }
        }
        if (title != null) {
            titleTextView.setText(title);
        }
    }

    /** Sets the buttons after the play state changed. */
    private void refreshButtons() {
        int state = LocalPlaybackService.playState;
        // Example: state 201 in original mode gives playing buttons, repeat read paused, loop
        // adjustment on and favourites off. Nav and play buttons are enabled, since 201 is neither
        // 19 nor 20.
        if (state == 1002 || state == 201) {
            ui.setPlayingButtonState();
        } else if (state == 0) {
            ui.setStoppedButtonState();
        } else {
            ui.setPausedButtonState();
        }
        // Review mode sets only the play button state; everything below applies to original mode.
        if (isReviewMode()) {
            return;
        }
        if (state == 201) {
            ui.setRepeatReadButtonPaused();
        } else {
            ui.setRepeatReadButtonDefault();
        }
        if (state == 201 || state == 1004) {
            ui.enableLoopAdjustButtons();
            ui.disableFavButton();
        } else {
            ui.disableLoopAdjustButtons();
            ui.enableFavButton();
        }
        // States 19 and 20 lock navigation and speed and allow the compare; any other state
        // unlocks them and turns compare off.
        if (state == 20 || state == 19) {
            ui.disableNavButtons();
            ui.disableSpeedButtons();
            ui.enableCompareButton();
        } else {
            ui.enableNavButtons();
            ui.enablePlayButtons();
            ui.disableCompareButton();
        }
    }

    /**
     * Returns true when the message was handled; false makes the Handler fall back to its own
     * handleMessage.
     */
    private boolean handleUiMessage(Message msg) {
        // Messages are consumed and dropped until both service and ui exist.
        if (service == null || ui == null) {
            return true;
        }
        switch (msg.what) {
            case 5:
                // obj is the speed index, and the wheel, the label and the saved setting are all
                // set from it.
                int index = (Integer) msg.obj;
                speedWheel.setCurrentItem(index);
                speedButton.setText(ThemeColors.names[index]);
                PlayerSettings.saveSpeedIndex(index);
                break;
            case 10:
                ui.enableWordsButton();
                // A visible lyrics tab is rebuilt now that words are available; message 101
                // instead falls back to the cover tab.
                if (tabIndex == 2) showTab(toWordsButton);
                break;
            case 101:
                ui.disableWordsButton();
                if (tabIndex == 2) showTab(toDiscButton);
                break;
            case 15:
                PlaybackEngine player = LocalPlaybackService.getCurrentPlayer();
                // Progress is drawn only when a player with a SoundTouch player exists. The
                // duration passed is the player's value divided by 1000, so 183000 becomes 183.
                if (player != null && player.getSoundTouchPlayer() != null) {
                    progressBar.setPlaybackProgressParam(((PlaybackProgress) msg.obj).getPosition(),
                            player.getDuration() / 1000, LocalPlaybackService.currentPosition,
                            LocalPlaybackService.endPosition, LocalPlaybackService.playState);
                }
                break;
            case 16:
                // A song that played to its end in original mode goes on by the order; its engine
                // has already stopped. The service says stopped until the next song starts, and a
                // play then replays the song, as the Play button does when stopped.
                if (PlayerSettings.MODE_ORIGINAL.equals(PlayerSettings.getCurrentMode())
                        && LocalPlaybackService.getCurrentPlayer() instanceof LoopPlayer) {
                    service.playNext(true);
                    LocalPlaybackService.playState = 0;
                    LocalPlaybackService.playbackState = PlaybackStateCompat.STATE_STOPPED;
                    PlayerSettings.reviewLoaded = true;
                    service.handleCommand(53, null);
                }
                // The stopped buttons and progress state apply in every mode, not only after the
                // original-mode branch.
                ui.setStoppedButtonState();
                progressBar.setCurrentStatus(ImxProgressBarView.PlayState.STOPPED);
                progressBar.invalidate();
                break;
            case 21:
                // The first press records a take; the next one only ended it, and the take stays
                // shown for the compare.
                if (recordWaveFragment == null) {
                    showFragment(new RecordWaveFragment());
                } else {
                    recordWaveFragment = null;
                }
                refreshButtons();
                break;
            case 25:
                // The timer text is written only while the fragment has a view; before the view is
                // created or after it is destroyed, the text is dropped.
                if (recordWaveFragment != null && recordWaveFragment.getView() != null) {
                    recordWaveFragment.setTimerText((String) msg.obj);
                }
                break;
            case 30:
                // Command 4 goes to the service before every registered activity, and then this
                // one, is finished.
                service.handleCommand(4);
                ActivityStack.finishAllActivities();
                finish();
                break;
            case 52:
                showTitle(null);
                // Tabs 0 and 1 are rebuilt for the new track; the lyrics tab is left to messages
                // 10 and 101.
                if (tabIndex < 2) showTab(tabIndex == 0 ? toDiscButton : toShapeButton);
                break;
            case 53:
                showTitle((String) msg.obj);
                break;
            case 59:
                // performClick runs the repeat-read listener, so this takes the same path as a tap
                // and sends 200.
                repeatReadButton.performClick();
                break;
            case 161:
                refreshButtons();
                service.handleCommand(53, null);
                break;
            case 162:
                Toast.makeText(this, R.string.toast_record_error, Toast.LENGTH_LONG).show();
                // The state goes to 0 before refreshButtons, so the buttons return to stopped.
                LocalPlaybackService.playState = 0;
                refreshButtons();
                break;
            case 163:
                // obj must be a CharSequence; the positive button has no listener and only closes
                // the dialog.
                new AlertDialog.Builder(this).setMessage((CharSequence) msg.obj)
                        .setPositiveButton(R.string.positiveButton_text, null).show();
                break;
            case 164:
                Toast.makeText(this, getString(R.string.toast_collected), Toast.LENGTH_SHORT).show();
                break;
            case 165:
                // obj fills the placeholder in toast_passed.
                Toast.makeText(this, getString(R.string.toast_passed, msg.obj), Toast.LENGTH_SHORT).show();
                break;
            case 166:
                service.handleCommand(31);
                break;
            case 167:
                service.handleCommand(32);
                break;
            default:
                // Unknown codes are reported as unhandled.
                return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Once Bluetooth is enabled, the connect flow resumes; the check below then returns, since
        // this code is not the chooser's.
        if (requestCode == REQUEST_BLUETOOTH && resultCode == RESULT_OK) {
            checkLocationAndConnect();
        }
        // Chooser replies are used only when accepted, carrying data, and with the service bound.
        if (requestCode != REQUEST_FILE_CHOOSER || resultCode != RESULT_OK || data == null || service == null) {
            return;
        }
        // A mode switch from the chooser: the new mode is saved, command 3 is sent and the buttons
        // are reset. The fallback value applies only if the extra holds a non-int value.
        if (data.hasExtra("to_play_mode")) {
            PlayerSettings.setCurrentMode(data.getIntExtra("to_play_mode", PlayerSettings.MODE_SIMULATE));
            PlayerSettings.savePlayMode(PlayerSettings.getCurrentMode());
            service.handleCommand(3);
            ui.resetButtons();
            // Playback starts only when a playlist was loaded, with reviewLoaded set before
            // command 0, the same order the Stopped actions use.
            if (service.loadPlaylistAndPlay() != null) {
                PlayerSettings.reviewLoaded = true;
                service.handleCommand(0);
            }
            return;
        }
        // Otherwise the chooser picked a song; missing number extras read as 0 and missing strings
        // as null.
        FileGroup song = new FileGroup();
        song.setAlbumName(data.getStringExtra("toPlaySong.albumName"));
        song.setAlbumId(data.getLongExtra("toPlaySong.album_id", 0));
        song.setArtist(data.getStringExtra("toPlaySong.artist"));
        song.setSongId(data.getLongExtra("toPlaySong.song_id", 0));
        song.setTitle(data.getStringExtra("toPlaySong.title"));
        song.setDuration(data.getLongExtra("toPlaySong.duration", 0));
        song.setDisplayName(data.getStringExtra("toPlaySong.displayName"));
        song.setTrack(data.getIntExtra("toPlaySong.track", 0));
        song.setData(data.getStringExtra("toPlaySong.data"));
        song.setOriginalAlbumId(data.getLongExtra("toPlaySong.originalAlbum_id", 0));
        song.setOriginalSongId(data.getLongExtra("toPlaySong.originalSong_id", 0));
        // Playing a single song leaves review mode: the mode becomes original and is saved, and
        // the loop button is set up.
        if (isReviewMode()) {
            PlayerSettings.setCurrentMode(PlayerSettings.MODE_ORIGINAL);
            PlayerSettings.savePlayMode(PlayerSettings.MODE_ORIGINAL);
            ui.initLoopButton();
        }
        service.playLocalSong(song, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (service != null) {
            // Progress is saved each time the screen leaves the foreground, not only on exit.
            service.savePlaybackProgress();
        }
    }

    @Override
    protected void onDestroy() {
        if (service != null) {
            // Unbinds only when a service is held; since the service was also started, unbinding
            // does not stop it.
            unbindService(connection);
        }
        // shutdownNow discards queued tasks and interrupts the running one, such as a hold loop or
        // the recorder wait.
        taskExecutor.shutdownNow();
        ActivityStack.removeActivity(this);
        super.onDestroy();
    }
}
