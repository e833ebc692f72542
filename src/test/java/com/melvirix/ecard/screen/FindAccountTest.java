/*
 * Exercises the account-recovery screens against the backend rule: finding the ID from name and
 * phone, mailing a password reset, resetting by hint answer, and the logged-in change-password
 * path, including the 913 result. Each test builds the real activity, fills its fields through
 * set, clicks a button and checks the intent that next or started returns. Many tests then log in
 * directly against the backend to see whether the password changed. member signs up the account
 * before every test. unbind clears the static service field that one test sets, since statics
 * outlive the activity.
 */
package com.melvirix.ecard.screen;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.sdk.core.BluetoothLeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.melvirix.ecard.screen.Screens.ID;
import static com.melvirix.ecard.screen.Screens.PWD;
import static com.melvirix.ecard.screen.Screens.next;
import static com.melvirix.ecard.screen.Screens.screen;
import static com.melvirix.ecard.screen.Screens.shown;
import static com.melvirix.ecard.screen.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Find my ID, forgot password (reset mail), find / change password (the change itself: sidemenu.ProfileTest) and the 913 path. */
@RunWith(RobolectricTestRunner.class)
public class FindAccountTest {

    @Rule
    public final Screens.Backend backend = new Screens.Backend();

    @Before
    public void member() {
        // Every test needs the account to exist on the backend before the screens look it up.
        Screens.member(ID, PWD);
    }

    @After
    public void unbind() {
        // This field is static and would otherwise carry the service set by one test into the
        // next.
        MainActivity.mBluetoothLeService = null;
    }

    private static void set(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Logs in straight against the backend and returns its result code, so a test can tell whether
     * a password still works without the login screen.
     */
    private static String resultOfLogin(String pwd) throws Exception {
        return Screens.login(ID, pwd).getString("result");
    }

    private static Intent changePassword() {
        // The intent used when a logged-in user changes the password: it carries the user's ID and
        // Reg_Info as the string true.
        return new Intent(RuntimeEnvironment.getApplication(), FindMyPasswordActivity.class).putExtra("id", ID).putExtra("Reg_Info", "true");
    }

    @Test
    public void findMyIdShowsTheIdAndFillsItInAtLogin() {
        // Clicking the ID search only records a started intent; FindMyIDActivity is then built
        // from that intent.
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.id_search).performClick();
        FindMyIDActivity a = Robolectric.buildActivity(FindMyIDActivity.class, Screens.started()).setup().get();
        set(a, R.id.signup_first, "Ann");
        set(a, R.id.signup_last, "Lee");
        set(a, R.id.signup_number2, "1012345678");
        // The phone-prefix picker is an AlertDialog list. Choosing item 0 completes the form,
        // after which the find button is enabled.
        a.findViewById(R.id.spinner_number_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertTrue(a.findViewById(R.id.find_id_btn).isEnabled());
        a.findViewById(R.id.find_id_btn).performClick();
        // The lookup answers asynchronously, so the looper runs until the result layout shows, and
        // that layout holds the member's ID.
        assertTrue(Screens.until(() -> shown(a, R.id.activity_create_id)));
        assertEquals(ID, text(a, R.id.find_user_id));

        a.findViewById(R.id.find_id_login_btn).performClick();
        // The login screen is built from the intent the result screen started, and its email field
        // comes prefilled from it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next()).setup().get();
        assertEquals(ID, text(login, R.id.login_email));
    }

    @Test
    public void forgotPasswordMailsTheTypedIdAndLeadsBackToLogin() throws Exception {
        ForgotPasswordActivity a = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        assertTrue(shown(a, R.id.activity_password_assistance));
        set(a, R.id.password_assistance_check, ID);
        a.findViewById(R.id.password_assistance_next_btn).performClick();
        // The reset mail is confirmed with a toast. After it, the old password gives result 902
        // instead of success.
        assertEquals(a.getString(R.string.str_resend_msg), Screens.toast());
        assertEquals("902", resultOfLogin(PWD)); // the mail carried a new temporary password

        a.findViewById(R.id.forgot_password_login_btn).performClick();
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), screen(login));
        // The typed ID travels back with the intent so login can fill it in.
        assertEquals(ID, login.getStringExtra("Find_user_ID"));
    }

    @Test
    public void hintAnswerLetsSetANewPassword() throws Exception {
        FindMyPasswordActivity a = Robolectric.buildActivity(FindMyPasswordActivity.class).setup().get();
        Spinner hints = a.findViewById(R.id.signup_spinner);
        // The hint questions load from the backend, so the test waits for all three entries before
        // selecting one.
        assertTrue(Screens.until(() -> hints.getCount() == 3));
        set(a, R.id.signup_email, ID);
        set(a, R.id.signup_first, "Ann");
        set(a, R.id.signup_last, "Lee");
        set(a, R.id.signup_number2, "1012345678");
        // Index 1 and the answer cat must match the member's stored hint, or the create-password
        // layout never shows.
        hints.setSelection(1);
        set(a, R.id.signup_spinner_hint, "cat");
        a.findViewById(R.id.find_my_pw_btn).performClick();
        assertTrue(Screens.until(() -> shown(a, R.id.activity_create_password)));

        set(a, R.id.signup_pw, "newpass1");
        set(a, R.id.signup_pw_check, "newpass1");
        a.findViewById(R.id.create_my_pw_btn).performClick();
        assertEquals(LoginActivity.class.getName(), screen(next()));
        // The backend now accepts the new password with result 200.
        assertEquals("200", resultOfLogin("newpass1"));
    }

    @Test
    public void forgottenCurrentPasswordMailsAResetAndLogsOut() throws Exception {
        Screens.loggedIn(ID, PWD);
        // Sets the static service field as it is while a card is in use; unbind clears it after
        // the test.
        MainActivity.mBluetoothLeService = Robolectric.setupService(BluetoothLeService.class);
        FindMyPasswordActivity a = Robolectric.buildActivity(FindMyPasswordActivity.class, changePassword()).setup().get();
        a.findViewById(R.id.forget_pw).performClick();
        ForgotPasswordActivity f = Robolectric.buildActivity(ForgotPasswordActivity.class, next()).setup().get();
        assertEquals(f.getString(R.string.str_resend_msg), Screens.toast());

        f.findViewById(R.id.forgot_password_login_btn).performClick();
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), screen(login));
        assertEquals(ID, login.getStringExtra("Find_user_ID"));
        // An empty stored service token shows that the reset also logged the user out.
        assertEquals("", MyApplication.prefs.getString(MyApplication.KEY_SERVICE_TOKEN, ""));
    }

    @Test
    public void endedSession913ClearsTheLoginAndOpensLogin() throws Exception {
        Screens.loggedIn(ID, PWD);
        // Logs out on the backend first, so the stored token is no longer valid and the screen's
        // next call meets the ended session.
        Screens.post("logout", "{\"serviceToken\":\"" + MyApplication.serviceToken + "\"}");
        ForgotPasswordActivity f = Robolectric.buildActivity(ForgotPasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ForgotPasswordActivity.class).putExtra("Reg_Info", "true")).setup().get();
        f.findViewById(R.id.forgot_password_login_btn).performClick();
        assertEquals(LoginActivity.class.getName(), screen(next()));
        // Both the saved ID and the token are cleared, so no automatic login follows.
        assertEquals("", MyApplication.prefs.getString(MyApplication.KEY_LOGIN_ID, ""));
        assertEquals("", MyApplication.prefs.getString(MyApplication.KEY_SERVICE_TOKEN, ""));
    }
}
