// Stand-in for play-services-gcm, which is not served: only the message-type call that
// GcmIntentService makes, classifying a message as GCM does.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        // A new object on every call, unlike play-services-gcm, whose getInstance hands back one
        // shared instance.
        return new GoogleCloudMessaging();
    }

    /**
     * The intent's "message_type" extra, "gcm" for a plain message; null when the intent is not a
     * GCM message.
     */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
            return null;
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : "gcm";
    }
}
