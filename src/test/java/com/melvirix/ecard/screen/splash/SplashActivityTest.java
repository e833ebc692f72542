/*
 * Robolectric tests for the paths SplashActivity can take at start-up: the access rights dialog on
 * a first start, LoginActivity when intro and permissions are skipped and no one is logged in, the
 * update and restart dialogs from the version check, and the network dialog when there is no
 * active network. The Screens.Backend rule serves the version check, and the backend.appVersion
 * system property changes the version it reports. runUntilNextScreen waits until either a screen
 * has started or any dialog has appeared, because each path ends in one or the other.
 */
package com.melvirix.ecard.screen.splash;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.common.CustomDialog;
import com.melvirix.ecard.screen.LoginActivity;
import com.melvirix.ecard.screen.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Rule
    public final Screens.Backend backend = new Screens.Backend();

    /** Runs the main looper in real time, so that the backend's answers arrive, until the app starts a screen or a dialog. */
    private static Intent runUntilNextScreen() {
        // The array lets the lambda store the started intent; null is returned when a dialog came
        // first.
        Intent[] next = {null};
        Screens.until(() -> (next[0] = Screens.started()) != null || ShadowDialog.getLatestDialog() != null);
        return next[0];
    }

    @Test
    public void freshStartShowsAccessRightsDialog() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        runUntilNextScreen();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AccessPermissionDialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void acceptedStartWithoutLoginGoesToLogin() throws Exception {
        // Both skip flags are set the way a returning user would have them, so the splash screen
        // goes straight to its login check.
        MyApplication.prefs.edit().putBoolean("AccessPermissionSkip", true).putBoolean("IntroSkip", true).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = runUntilNextScreen();
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void newerAppVersionShowsUpdateDialog() {
        // The property is cleared in finally, so later tests see the backend's normal version even
        // if an assertion fails.
        System.setProperty("backend.appVersion", "9.9.9");
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            runUntilNextScreen();
            assertEquals(Screens.string(R.string.str_update_title), Screens.dialogTitle());
        } finally {
            System.clearProperty("backend.appVersion");
        }
    }

    @Test
    public void versionCheckThatCannotReachTheServerAsksToRestart() {
        // With the server stopped, the version request fails, and the splash screen asks to
        // restart.
        Screens.server.stop();
        Robolectric.buildActivity(SplashActivity.class).setup();
        runUntilNextScreen();
        assertEquals(Screens.string(R.string.str_re_start_title), Screens.dialogTitle());
    }

    @Test
    public void noNetworkShowsNetworkDialog() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // With no active network, the dialog already shows during setup, so no waiting is needed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialog);
        assertTrue(dialog.isShowing());
        ArrayList<View> found = new ArrayList<>();
        // The dialog's views are searched for the network check text to confirm which CustomDialog
        // was shown.
        dialog.getWindow().getDecorView().findViewsWithText(found,
                RuntimeEnvironment.getApplication().getString(R.string.str_network_check), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
    }
}
