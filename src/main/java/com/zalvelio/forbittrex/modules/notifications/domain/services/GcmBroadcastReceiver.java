/*
 * Points each incoming broadcast's intent at GcmIntentService in this package by setting its
 * component, then enqueues that same intent as work for the service.
 */
package com.zalvelio.forbittrex.modules.notifications.domain.services;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives each GCM message (the RECEIVE broadcast) and hands it on to GcmIntentService.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName()));
        GcmIntentService.enqueueWork(context, intent);
    }
}
