/*
 * Drives push-message handling through the real messaging service and checks what follows for the
 * user and the paired card. The `deliver` helper starts `MyFirebaseMessagingService` with a
 * messaging intent, and `topTaskIn` sets which package the activity manager reports in front. Each
 * tap test reads the notification posted under id 200 and sends its content intent. The lost-card
 * tests check the commands the paired card recorded and the stored login id. A last pair covers
 * token refresh at login and the restart and boot broadcasts that start `BluetoothLeService`.
 */
package com.melvirix.ecard.fcm;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.screen.LoginActivity;
import com.melvirix.ecard.screen.PairedCard;
import com.melvirix.ecard.screen.Screens;
import com.melvirix.ecard.screen.splash.SplashActivity;
import com.melvirix.ecard.sdk.core.BluetoothLeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Supplies the card peripheral and the `main`, `await` and `awaitScreen` helpers that the
     * lost-card tests use.
     */
    @Rule
    public final PairedCard p = new PairedCard();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager keeps posted notifications, so tests can read them back
     * by id.
     */
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        // `hasNewNotice` is static and outlives a test, so each test starts with it cleared before
        // asserting on it.
        MyApplication.hasNewNotice = false;
    }

    @After
    public void tearDown() {
        // Resets the static connecting flag that a test with a live card link can leave set, so
        // the next test's connection is not affected.
        BluetoothLeService.isConnecting = false;
    }

    /** Delivers an FCM message the way Firebase does: an intent started on the messaging service (see the stand-in). */
    private void deliver(String... keyValues) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender");
        // Extras come in key, value pairs; an odd count makes `keyValues[i + 1]` throw
        // `ArrayIndexOutOfBoundsException`.
        for (int i = 0; i < keyValues.length; i += 2) message.putExtra(keyValues[i], keyValues[i + 1]);
        // `startCommand(0, 1)` passes no flags and start id 1, handing the intent to the service's
        // `onStartCommand` on the test thread.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        // Runs whatever the service posted to the main looper, so the notification and any screen
        // change exist before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void topTaskIn(String packageName) {
        // Only `topActivity`'s package is set; the class name "Top" is a placeholder that no
        // assertion reads.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(packageName, "Top");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void noticeMessageShowsNoticeWhoseTapOpensApp() throws Exception {
        deliver("title", "Notice", "message", "New terms apply");
        // Both kinds of message must post under id 200; a payload that used another id would make
        // this return null.
        Notification notice = shadowOf(nm).getNotification(200);
        assertEquals("Notice", title(notice));
        assertTrue(MyApplication.hasNewNotice);

        // A tap while another app is in front starts the app from its splash screen.
        topTaskIn("com.other.app");
        notice.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the next activity started from the app, or null when none was.
        Intent next = Screens.started();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // The tap comes from a notification and not from an activity, so the start needs
        // `FLAG_ACTIVITY_NEW_TASK`.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A notification payload gives the same notice; a tap while the app is in front only removes it.
        nm.cancelAll();
        // The `gcm.notification.*` keys are the ones Firebase uses for a notification payload, as
        // against the plain `title`/`message` data keys above.
        deliver("gcm.notification.title", "Event", "gcm.notification.body", "Starts today");
        assertEquals("Event", title(shadowOf(nm).getNotification(200)));
        topTaskIn(app.getPackageName());
        shadowOf(nm).getNotification(200).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // A tap while the app's own package is in front removes notice 200 and starts no screen.
        assertNull(shadowOf(nm).getNotification(200));
        assertNull(Screens.started());
    }

    @Test
    public void lostMessageWipesAndLocksTheConnectedCardAndLogsOut() throws Exception {
        // Opens the main screen with the card linked, so a lost-card message has a connected card
        // to act on.
        p.main();
        deliver("title", "Card", "message", "Your card was reported lost");
        p.awaitScreen(LoginActivity.class);
        // Checks only the last two commands the card recorded, in the order they were sent.
        assertEquals("[C6, C4 1]", p.card.commands.subList(p.card.commands.size() - 2, p.card.commands.size()).toString());
        assertTrue(p.card.locked && p.card.credit.isEmpty() && p.card.membership.isEmpty());
        assertNull(MyApplication.prefs.getString(MyApplication.KEY_LOGIN_ID, null));
        // The logout path clears the notice flag, even though the message first showed a notice.
        assertFalse(MyApplication.hasNewNotice);
    }

    @Test
    public void lostCardActionBroadcastToAllAppsLeavesTheCard() throws Exception {
        p.main();
        // The intent has no package set, unlike the package-scoped broadcasts in
        // `restartAndBootStartBleService`; the card must record no C6 and the login id must stay
        // stored.
        app.sendBroadcast(new Intent(BluetoothLeService.lostCardInitAction));
        // Gives a second of main-looper time so a wipe, if one were triggered, would have reached
        // the card.
        Screens.run(1000);
        assertFalse(p.card.commands.toString(), p.card.commands.contains("C6"));
        assertNotNull(MyApplication.prefs.getString(MyApplication.KEY_LOGIN_ID, null));
    }

    @Test
    public void refreshedTokenIsSentAtLogin() {
        // Cleared first, so a token left over from another test cannot make the assertion pass.
        MyApplication.fcmToken = null;
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent().putExtra("registration_id", "token-1"))
                .create().startCommand(0, 1);
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The token received by the instance-ID service before the login screen existed must be
        // the one the login screen picks up.
        assertEquals("token-1", MyApplication.fcmToken);
    }

    @Test
    public void restartAndBootStartBleService() {
        for (String action : new String[]{"ACTION.RESTART.RestartService", Intent.ACTION_BOOT_COMPLETED}) {
            // Scoped to the app's own package so the broadcast reaches only its receivers.
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            // The action is the assertion message, so a failure names which of the two broadcasts
            // failed to start the service.
            assertEquals(action, BluetoothLeService.class.getName(), started.getComponent().getClassName());
        }
    }
}
