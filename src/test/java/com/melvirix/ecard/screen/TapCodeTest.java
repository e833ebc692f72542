/*
 * Tests the tap-code tutorial and the tap-code entry screen with MainActivity's static card link
 * replaced. Before each test, a CardManager subclass that records requestPasswordSet calls and a
 * BluetoothLeService that always reports connected are installed; after each test, both statics
 * are cleared. tap presses one of three buttons per digit. Tests enter a code, confirm it, post a
 * message to the card's write handler, idle the main looper, then check prefs, MainActivity's flag
 * and the started screen.
 */
package com.melvirix.ecard.screen;

import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.common.PrefKeys;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.data.CardManager;

import pl.droidsonroids.gif.GifDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static com.melvirix.ecard.screen.Screens.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tap-code tutorial and the tap-code entry, with the card link held by MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TapCodeTest {

    /** The card manager as MainActivity holds it, keeping what the screen hands on instead of sending it over BLE. */
    static class Card extends CardManager {
        /**
         * Stays null until requestPasswordSet is called, so a null code proves nothing reached the
         * card.
         */
        String code;

        Card(Context c) {
            super(c);
        }

        @Override
        public void requestPasswordSet(boolean isPasswordExist, String password) {
            // Records the call as "exists:code", for example "true:123123" after a confirmed
            // six-tap code.
            code = isPasswordExist + ":" + password;
        }
    }

    private Card card;

    @Before
    public void linkCard() {
        card = new Card(RuntimeEnvironment.getApplication());
        // These are static fields shared by every test, which is why unlinkCard resets them.
        MainActivity.mBluetoothSandData = card;
        // isConnected always returns true, so any connection check the screen makes sees a linked
        // card.
        MainActivity.mBluetoothLeService = new BluetoothLeService() {
            @Override
            public boolean isConnected() {
                return true;
            }
        };
    }

    @After
    public void unlinkCard() {
        MainActivity.mBluetoothSandData = null;
        MainActivity.mBluetoothLeService = null;
    }

    private static void tap(PasswordActivity a, String code) {
        for (char c : code.toCharArray()) {
            // Any character other than '1' or '2' presses the three button.
            a.findViewById(c == '1' ? R.id.password_one_btn : c == '2' ? R.id.password_two_btn : R.id.password_three_btn).performClick();
        }
    }

    @Test
    public void tutorialLetsGoOnAfterFiveSeconds() {
        PasswordGIFActivity g = Robolectric.buildActivity(PasswordGIFActivity.class).setup().get();
        assertTrue(((ImageView) g.findViewById(R.id.gif_image_view)).getDrawable() instanceof GifDrawable);
        Button ok = g.findViewById(R.id.ok_i_got_it_btn);
        assertFalse(ok.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertEquals(PasswordActivity.class.getName(), screen(Screens.started()));
    }

    @Test
    public void confirmedCodeGoesToTheCardAndSuccessOpensMain() {
        PasswordActivity a = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        tap(a, "12312");
        // After five taps the OK button is still disabled; the sixth tap comes before the click.
        assertFalse(a.findViewById(R.id.password_ok_btn).isEnabled());
        tap(a, "3");
        a.findViewById(R.id.password_ok_btn).performClick();
        assertEquals(a.getString(R.string.str_confirm_your_tap_code), ((TextView) a.findViewById(R.id.password_title)).getText().toString());
        tap(a, "123123");
        a.findViewById(R.id.password_ok_btn).performClick();
        assertEquals("true:123123", card.code);
        assertTrue(MyApplication.prefs.getBoolean(MyApplication.KEY_IS_EMBEDED_SE, false));

        // Posts message 1118 to the card's write handler, and idle runs it. The test then expects
        // the main screen to start and the tap-code pref to be set.
        card.getWriteHandler().obtainMessage(1118).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), screen(Screens.started()));
        assertTrue(MyApplication.prefs.getBoolean(PrefKeys.KEY_IS_TAPCODE_ENABLE, false));
    }

    @Test
    public void codeTheCardRefusesIsNotKeptAsSet() {
        PasswordActivity a = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        tap(a, "123123");
        a.findViewById(R.id.password_ok_btn).performClick();
        tap(a, "123123");
        a.findViewById(R.id.password_ok_btn).performClick();
        // Posts message 1119 instead. The test expects neither pref nor flag to be set and no
        // screen to start.
        card.getWriteHandler().obtainMessage(1119).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        // The default passed here is true, so this passes only if false was actually stored.
        assertFalse(MyApplication.prefs.getBoolean(MyApplication.KEY_IS_EMBEDED_SE, true));
        assertFalse(MainActivity.isTapCodeEnable);
        assertNull(Screens.started());
    }

    @Test
    public void unequalConfirmationStartsOver() {
        PasswordActivity a = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        tap(a, "111222");
        a.findViewById(R.id.password_ok_btn).performClick();
        // The last digit differs from the first entry, so the confirmation does not match.
        tap(a, "111223");
        a.findViewById(R.id.password_ok_btn).performClick();
        assertEquals(a.getString(R.string.str_tap_code_match_fail), Screens.toast());
        assertNull(card.code);
        // The title returns to the create prompt, so entry starts over from the first step.
        assertEquals(a.getString(R.string.str_create_tap_code), ((TextView) a.findViewById(R.id.password_title)).getText().toString());
    }

    @Test
    public void skipOpensMainWithoutCardCode() {
        PasswordActivity a = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        a.findViewById(R.id.next_pw).performClick();
        assertEquals(MainActivity.class.getName(), screen(Screens.started()));
        assertTrue(MyApplication.prefs.getBoolean(PrefKeys.KEY_IS_TAPCODE_ENABLE, false));
        // As above, the default of true means the skip must store false for the embedded-SE key.
        assertFalse(MyApplication.prefs.getBoolean(MyApplication.KEY_IS_EMBEDED_SE, true));
    }
}
