/*
 * Handles incoming Firebase messages by turning them into system notifications through
 * EcardUtils.showNotification and, for loss messages, into a local broadcast. The data payload is
 * checked first: it needs both "title" and "message" to show a notification, and a "message"
 * containing "LOST" in any letter case fires the LOST_CARD_INIT_ACTION intent. The notification
 * payload is then checked on its own and needs both a title and a body. A message that carries
 * both payloads can therefore show two notifications.
 */
package com.melvirix.ecard.fcm;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.melvirix.ecard.common.PrefKeys;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.util.EcardUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onCreate() {
        // Adds nothing beyond the base class setup.
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.debug("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger.debug("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
            try {
                if((remoteMessage.getData().get("title") != null && remoteMessage.getData().get("message") != null)) {
                    EcardUtils.showNotification(getApplicationContext(), remoteMessage.getData().get("title"), remoteMessage.getData().get("message"), false, -1);
                }

                // The text is upper-cased before the check, so "lost", "Lost" and "card LOST" all
                // match. If the data has no "message" entry, toUpperCase throws here and the catch
                // below takes it.
                if((remoteMessage.getData().get("message")).toUpperCase().contains("LOST")) { // 분실 메시지가 왔을 경우,
                    // The action name is built from PrefKeys.PACKAGE_NAME, so receivers must
                    // register the same prefixed string, with the app's LocalBroadcastManager.
                    Intent intent = new Intent(PrefKeys.PACKAGE_NAME+".LOST_CARD_INIT_ACTION");
                    // LocalBroadcastManager delivers only to receivers registered in this app's
                    // process, not to other apps.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            } catch (Exception e) {
                // The exception is printed and then dropped, so the notification payload check
                // below still runs after a failed data payload.
                e.printStackTrace();
            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Logger.debug("MyFirebaseMsgService", "Message Notification getTitle: " + remoteMessage.getNotification().getTitle());
            Logger.debug("MyFirebaseMsgService", "Message Notification getBody: " + remoteMessage.getNotification().getBody());

            if(remoteMessage.getNotification().getTitle() != null && remoteMessage.getNotification().getBody() != null) {
                EcardUtils.showNotification(getApplicationContext(), remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), false, -1);
            }
        }
    }
}
