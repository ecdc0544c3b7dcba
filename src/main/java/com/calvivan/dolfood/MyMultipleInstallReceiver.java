package com.calvivan.dolfood;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fenrivex.core.FenriVex;
import fenrivex.core.util.Preferences;

public class MyMultipleInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The referrer is stored for the payloads built from now on.
        Preferences.INSTANCE.init(context);
        FenriVex.Companion.setInstallReferrer(intent.getStringExtra("referrer"));
    }
}
