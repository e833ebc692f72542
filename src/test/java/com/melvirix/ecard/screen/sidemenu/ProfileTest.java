/*
 * Robolectric tests for the profile screens: ProfileActivity shows the member and renames the
 * card, RegisteredInfoActivity changes the phone number, FindMyPasswordActivity changes the
 * password, and logout or an ended session leads back to LoginActivity. The Session rule supplies
 * a logged-in member and a CardLink that records every frame the screens write, so card commands
 * are checked as strings from s.link.sent(). Screens' helpers read each screen's text, toast and
 * started intent, while login and post query the backend directly to confirm that a change reached
 * the server. A screen opened from another is built from the intent that screen started, so it
 * receives the same extras.
 */
package com.melvirix.ecard.screen.sidemenu;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.screen.FindMyPasswordActivity;
import com.melvirix.ecard.screen.LoginActivity;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.util.PrefsHelper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import static com.melvirix.ecard.screen.Screens.ID;
import static com.melvirix.ecard.screen.Screens.PWD;
import static com.melvirix.ecard.screen.Screens.login;
import static com.melvirix.ecard.screen.Screens.next;
import static com.melvirix.ecard.screen.Screens.post;
import static com.melvirix.ecard.screen.Screens.screen;
import static com.melvirix.ecard.screen.Screens.server;
import static com.melvirix.ecard.screen.Screens.shown;
import static com.melvirix.ecard.screen.Screens.started;
import static com.melvirix.ecard.screen.Screens.string;
import static com.melvirix.ecard.screen.Screens.text;
import static com.melvirix.ecard.screen.Screens.toast;
import static com.melvirix.ecard.screen.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Rule
    public final Session s = new Session();

    private Activity openProfile() throws Exception {
        Activity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // ProfileActivity loads the member asynchronously; once the mail address equals ID, the
        // member data has arrived and the other fields can be read.
        assertTrue(until(() -> ID.equals(text(a, R.id.text_mail_address))));
        return a;
    }

    private Activity launch(Class<? extends Activity> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void profileShowsMemberAndRenamesCard() throws Exception {
        Activity a = openProfile();
        assertEquals("Ann", text(a, R.id.text_first_name));
        assertEquals("Lee", text(a, R.id.text_last_name));
        assertEquals("MyCard", text(a, R.id.text_card_name));
        // Loading the profile also saves the member's country code to prefs; the phone change test
        // later checks that this value is replaced.
        assertEquals("61", MyApplication.prefs.getString("nation_num", ""));

        EditText name = a.findViewById(R.id.edit_card_name);
        a.findViewById(R.id.image_edit_btn).performClick();
        name.setText("   ");
        a.findViewById(R.id.image_complete_btn).performClick();
        // A name made only of spaces is refused as blank: the toast appears and no frame reaches
        // the card.
        assertEquals("Enter name.", toast());
        assertTrue(s.link.sent().isEmpty());

        name.setText("Alice");
        a.findViewById(R.id.image_complete_btn).performClick();
        // The accepted name goes to the card as one B9 frame; sent() shows the command byte in hex
        // and the payload as ASCII.
        assertEquals(Collections.singletonList("B9:05Alice"), s.link.sent());
        // The card accepts the name: the server gets it as the nickname.
        MainActivity.mBluetoothSandData.getWriteHandler().sendEmptyMessage(900);
        // The write handler's message is handled on the looper, so the toast is awaited before the
        // screen label, the side menu's label set up by Session, and the server's nickName are
        // checked.
        assertTrue(until(() -> string(R.string.str_nickname_changed_successfully).equals(toast())));
        assertEquals("Alice", text(a, R.id.text_card_name));
        assertEquals("Alice", SideMenuFragment.text_name.getText().toString());
        assertEquals("Alice", login(ID, PWD).getString("nickName"));
    }

    @Test
    public void phoneNumberChangeReachesServer() throws Exception {
        openProfile().findViewById(R.id.layout_registered_information_item).performClick();
        // The click only starts RegisteredInfoActivity, so the test builds it from that intent to
        // give it the same extras.
        Activity a = launch(RegisteredInfoActivity.class, started());
        assertEquals(ID, text(a, R.id.text_mail_address));
        assertEquals("+61", text(a, R.id.text_nation_number));

        a.findViewById(R.id.image_edit_btn).performClick();
        a.findViewById(R.id.spinner_number_button).performClick();
        // The country code list is the most recently shown dialog; clicking position 1 picks its
        // second entry.
        AlertDialog codes = (AlertDialog) ShadowDialog.getLatestDialog();
        codes.getListView().performItemClick(null, 1, 1);   // Canada (+1)
        assertEquals("+1", text(a, R.id.spinner_number_button));
        ((EditText) a.findViewById(R.id.edit_phone_number)).setText("4165550000");
        a.findViewById(R.id.image_complete_btn).performClick();

        // The change is confirmed only after the server answers, so the toast is awaited; then
        // both the saved nation_num and the server's memberinfo must hold the new code and number.
        assertTrue(until(() -> string(R.string.str_phone_number_changed).equals(toast())));
        assertEquals("1", MyApplication.prefs.getString("nation_num", ""));
        JSONObject info = post("memberinfo", null);
        assertEquals(Arrays.asList("1", "4165550000"), Arrays.asList(info.getString("nation_num"), info.getString("phone_num")));
    }

    @Test
    public void phoneNumberTheServerNeverGotIsTakenBack() throws Exception {
        openProfile().findViewById(R.id.layout_registered_information_item).performClick();
        Activity a = launch(RegisteredInfoActivity.class, started());
        String saved = text(a, R.id.text_phone_number);
        a.findViewById(R.id.image_edit_btn).performClick();
        ((EditText) a.findViewById(R.id.edit_phone_number)).setText("4165550000");
        // Stopping the server makes the update fail, so the screen must show the network message
        // and put back the number shown before editing.
        server.stop();
        a.findViewById(R.id.image_complete_btn).performClick();
        assertEquals(string(R.string.str_network_check_msg), toast());
        assertEquals(saved, text(a, R.id.text_phone_number));
    }

    @Test
    public void passwordChangeNeedsCurrentPasswordThenLogsOut() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RegisteredInfoActivity.class);
        // The id extra is encoded as the screen reads it, so this test opens
        // RegisteredInfoActivity without passing through the profile screen.
        i.putExtra("id", PrefsHelper.encodeString(ID));
        launch(RegisteredInfoActivity.class, i).findViewById(R.id.layout_password_item).performClick();
        Activity a = launch(FindMyPasswordActivity.class, started());

        ((EditText) a.findViewById(R.id.current_pw_check)).setText("wrong");
        a.findViewById(R.id.create_my_pw_btn).performClick();
        assertEquals(string(R.string.str_current_password_toast), toast());
        // A wrong current password shows a toast and keeps the new-password section hidden.
        assertFalse(shown(a, R.id.create_new_pw_layout));

        ((EditText) a.findViewById(R.id.current_pw_check)).setText(PWD);
        a.findViewById(R.id.create_my_pw_btn).performClick();
        assertTrue(shown(a, R.id.create_new_pw_layout));
        ((EditText) a.findViewById(R.id.signup_pw)).setText("newpass99");
        ((EditText) a.findViewById(R.id.signup_pw_check)).setText("newpass99");
        // Saving the new password sends the user to LoginActivity with the stored password
        // cleared, and the server then accepts the new password with result 200.
        a.findViewById(R.id.create_my_pw_btn).performClick();

        assertEquals(LoginActivity.class.getName(), screen(next()));
        assertEquals("", MyApplication.prefs.getString(MyApplication.KEY_LOGIN_PW, ""));
        assertEquals("200", login(ID, "newpass99").getString("result"));
    }

    @Test
    public void logoutEndsSession() throws Exception {
        // The token is kept so that, after logout, the ended session can still be tried against
        // the server.
        String token = MyApplication.serviceToken;
        openProfile().findViewById(R.id.log_out_btn).performClick();
        assertEquals(LoginActivity.class.getName(), screen(next()));
        assertEquals("", MyApplication.prefs.getString(MyApplication.KEY_LOGIN_ID, ""));
        MyApplication.serviceToken = token;   // the ended session's token
        // The server must no longer serve memberinfo for the ended session's token.
        assertEquals("913", post("memberinfo", null).getString("result"));
    }

    @Test
    public void endedSessionSendsUserToLogin() throws Exception {
        MyApplication.serviceToken = "expired";
        // An unknown token makes the profile's load fail, and the screen sends the user to login
        // and clears the saved id.
        Robolectric.buildActivity(ProfileActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), screen(next()));
        assertEquals("", MyApplication.prefs.getString(MyApplication.KEY_LOGIN_ID, ""));
    }
}
