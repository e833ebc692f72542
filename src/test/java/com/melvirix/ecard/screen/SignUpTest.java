/*
 * Drives the sign-up flow under Robolectric against the backend that Screens.Backend starts.
 * signUp opens the form from the login screen, fills each field in the order the form unlocks
 * them, and submits it. The success test checks the stored member through the backend's own API,
 * follows the verification screen to the main screen, and inspects the saved login. The refusal
 * test registers the same ID first, so the submitted form meets an existing member and no screen
 * opens.
 */
package com.melvirix.ecard.screen;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.util.PrefsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.melvirix.ecard.screen.Screens.ID;
import static com.melvirix.ecard.screen.Screens.PWD;
import static com.melvirix.ecard.screen.Screens.next;
import static com.melvirix.ecard.screen.Screens.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sign-up and the verification screen it leads to. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * The rule starts the backend before each test and stops it after. It points the app at the
     * backend's port through the ecard.server system property.
     */
    @Rule
    public final Screens.Backend backend = new Screens.Backend();

    /** Each field is typed once the previous one let it open, as the form is filled in order. */
    private static void type(SignUpActivity a, int id, String text) {
        EditText e = a.findViewById(id);
        // The assertion fails if the previous field's NEXT action did not enable this one, so the
        // type calls in signUp must follow the form's order.
        assertTrue(e.isEnabled());
        e.setText(text);
        // Sending IME_ACTION_NEXT runs the field's editor-action handling, and that handling is
        // what enables the next field.
        e.onEditorAction(EditorInfo.IME_ACTION_NEXT);
    }

    /** Fills the form: Australia (+61) from the country list, the second hint question. */
    private static SignUpActivity signUp() {
        // Signing up starts from the login screen's button, so the SignUpActivity below is built
        // from the intent the app actually started rather than a bare one.
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.signup_btn).performClick();
        SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class, Screens.started()).setup().get();
        Spinner hints = a.findViewById(R.id.signup_spinner);
        // The hint spinner is not full right after setup. until runs the main looper for up to 300
        // rounds of 100 ms on its clock until 3 entries are present.
        assertTrue(Screens.until(() -> hints.getCount() == 3));
        type(a, R.id.signup_email, ID);
        type(a, R.id.signup_pw, PWD);
        type(a, R.id.signup_pw_check, PWD);
        type(a, R.id.signup_first, "Ann");
        type(a, R.id.signup_last, "Lee");
        a.findViewById(R.id.spinner_number_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        type(a, R.id.signup_number2, "1012345678");
        // Position 1 is the second question, so the member should be stored with hint "2"
        // (position + 1), as the first test checks.
        hints.setSelection(1);
        type(a, R.id.signup_spinner_hint, "cat");
        assertTrue(a.findViewById(R.id.signup_btn).isEnabled());
        a.findViewById(R.id.signup_btn).performClick();
        return a;
    }

    @Test
    public void signUpThenVerificationLogsIn() {
        signUp();
        Intent done = next();
        assertEquals(RegisterationSuccessfulActivity.class.getName(), screen(done));
        // the member is stored as sent: digits of the country code, hint number = position + 1
        assertTrue(Screens.post("findmyid", "{\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"nation_num\":\"61\","
                + "\"phone_num\":\"1012345678\"}").toString().contains(ID));
        // Only the reply's JSON text is searched, for the quoted string "200".
        assertTrue(Screens.post("checkhint", "{\"id\":\"" + ID + "\",\"first_name\":\"Ann\",\"last_name\":\"Lee\","
                + "\"phone_num\":\"1012345678\",\"hint\":\"2\",\"hint_answer\":\"cat\"}").toString().contains("\"200\""));

        // The verification screen is built from the same intent the app started, so it carries
        // whatever extras sign-up put there.
        RegisterationSuccessfulActivity r = Robolectric.buildActivity(RegisterationSuccessfulActivity.class, done).setup().get();
        r.findViewById(R.id.verification_btn).performClick();
        Intent main = next();
        assertEquals(MainActivity.class.getName(), screen(main));
        assertEquals("true", main.getStringExtra("MainSkip"));
        assertEquals(ID, MyApplication.prefs.getString(MyApplication.KEY_LOGIN_ID, ""));
        String kept = MyApplication.prefs.getString(MyApplication.KEY_LOGIN_PW, "");
        // The saved password must not contain the plain text, yet it must still decode back to it.
        assertFalse(kept.contains(PWD));   // sealed, not plain text
        assertEquals(PWD, PrefsHelper.decodePassword(kept));
    }

    @Test
    public void takenIdIsRefused() {
        // Registers the ID first with a different password, so the form's ID is already taken.
        Screens.member(ID, "other-pwd");
        signUp();
        assertEquals("This ID is already registered.", Screens.toast());
        assertNull(Screens.started());
    }
}
