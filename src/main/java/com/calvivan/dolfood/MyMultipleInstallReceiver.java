package com.calvivan.dolfood;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyMultipleInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
