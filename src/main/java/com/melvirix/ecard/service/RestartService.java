/*
 * Broadcast receiver that reacts to three actions, each tested in its own if. For the card notice
 * action, it brings up SplashActivity when this package is not on top; otherwise it cancels
 * notification 200. The restart action and boot completion both start BluetoothLeService. At boot
 * the start comes only after a 3-second pause.
 */
package com.melvirix.ecard.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.screen.splash.SplashActivity;
import com.melvirix.ecard.sdk.core.BluetoothLeService;

public class RestartService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("000 RestartService", "RestartService called : " + intent.getAction());

        // contains, not equals, so any action string that includes this text matches.
        if (intent.getAction().contains("com.melvirix.ecard.CARD_NOTICE_ACTION")) {
            // 액티비티 redirect
            if (!EcardUtils.isTopActivity(context, context.getPackageName())) {
                Intent i = new Intent(context, SplashActivity.class);
                // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP with
                // SINGLE_TOP reuses a SplashActivity already in the task instead of stacking
                // another one.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
            else {
                // 노티 제거
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Id 200 must match the id the notification was posted with for this cancel to
                // remove it.
                notificationManager.cancel(200);
            }
        }

        if(intent.getAction().equals("ACTION.RESTART.RestartService")) {
            Logger.debug("000 RestartService", "ACTION.RESTART.RestartService ");
            Intent i = new Intent(context, BluetoothLeService.class);
            context.startService(i);
        }

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Logger.debug("RestartService","ACTION_BOOT_COMPLETED");
            // Blocks the thread running onReceive for 3000 ms before the service is started.
            SystemClock.sleep(3000);
            Intent i = new Intent(context, BluetoothLeService.class);
            context.startService(i);
        }

    }
}
