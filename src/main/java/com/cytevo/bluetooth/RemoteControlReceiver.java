/*
 * Broadcast receiver whose onReceive ignores every intent, so delivered broadcasts have no effect.
 */
package com.cytevo.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
