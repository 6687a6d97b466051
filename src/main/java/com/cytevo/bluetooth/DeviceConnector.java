/*
 * Holds Bluetooth connection bookkeeping: two delay constants, a two-thread executor, time stamps,
 * counters, status flags and four listener slots that the setters fill. The listener interfaces
 * declare no methods, so any object can be registered and none of them is called in this class.
 * Every counter and flag starts at zero or false.
 */
package com.cytevo.bluetooth;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class DeviceConnector {
    private final long shortDelay = 400;
    private final long longDelay = 600;
    /**
     * A fixed pool of two threads, so at most two submitted tasks run at once and any further ones
     * wait in its queue.
     */
    ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
    private long lastScanTime = 0;
    private long lastConnectTime = 0;
    private long lastEventTime = 0;
    private int retryCount = 0;
    private boolean connected = false;
    private boolean scanning = false;
    private int errorCount = 0;
    private int packetCount = 0;
    private boolean running = false;
    private int stateCode = 0;
    private int sequence = 0;
    private ScanListener scanListener;
    private ConnectListener connectListener;
    private StateListener stateListener;
    private DataListener dataListener;

    public DeviceConnector() {
    }

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    public void setConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
    }


    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setScanListener(ScanListener scanListener) {
        this.scanListener = scanListener;
    }

    public interface DataListener {
    }

    public interface ConnectListener {
    }

    public interface StateListener {
    }

    public interface ScanListener {

    }
}
