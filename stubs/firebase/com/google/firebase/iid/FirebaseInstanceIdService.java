// Stand-in for Firebase Instance ID (firebase-iid), which no registry here serves: only the members the app calls.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * An intent started on the service with a "registration_id" extra delivers a new token:
 * FirebaseInstanceId then returns it, and onTokenRefresh is called.
 */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String token = intent != null ? intent.getStringExtra("registration_id") : null;
        if (token != null) {
            FirebaseInstanceId.getInstance().token = token;
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
