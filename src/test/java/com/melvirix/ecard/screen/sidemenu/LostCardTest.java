/*
 * Robolectric tests for the lost-card features: a card disconnect seen by BluetoothLeService
 * records the phone's last GPS fix on the backend, and RightSideMenuFragment lists those positions
 * with their time. Each test runs inside the Session rule, which signs up and logs in a member
 * first, so Screens.post reaches the backend as that member. openRightMenu hosts the fragment in a
 * bare FragmentActivity, so the menu can be checked without MainActivity. The other tests cover
 * the report-lost button's page, the fragment dropping its GPS listener when its host is
 * destroyed, and the message shown when there are no positions.
 */
package com.melvirix.ecard.screen.sidemenu;

import android.Manifest;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.screen.Screens;
import com.melvirix.ecard.screen.WebViewActivity;
import com.melvirix.ecard.util.PrefsHelper;
import com.melvirix.ecard.screen.sidemenu.rightmenu.RightSideMenuFragment;
import com.melvirix.ecard.sdk.core.BluetoothLeService;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.melvirix.ecard.screen.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LostCardTest {

    @Rule
    public final Session s = new Session();

    /** Opens the right side menu the way MainActivity adds it. */
    private View openRightMenu() {
        // setup takes the host through create, start and resume, so a fragment added to it is
        // created and its view inflated at once.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RightSideMenuFragment menu = new RightSideMenuFragment();
        // commitNow runs the transaction before returning, so getView below already holds the
        // inflated menu.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, menu).commitNow();
        return menu.getView();
    }

    @Test
    public void cardLossReportsPositionShownInRightMenu() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.978);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager hands back this fix as the last known GPS position, so the
        // report below can be checked against exact coordinates.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The mode is saved before the service is built and the disconnect is driven, so the
        // service sees mode 2 from its first event.
        MyApplication.prefs.edit().putInt("BLE_MODE_SAVE", 2).commit();

        // In a standard or high security mode, losing the card reports the phone's position.
        BluetoothLeService ble = Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1).get();
        // The callback is called by hand with a null gatt and status 0, so only the new state,
        // STATE_DISCONNECTED, carries information into it.
        ble.gattCallback.onConnectionStateChange(null, 0, BluetoothProfile.STATE_DISCONNECTED);
        JSONObject[] list = new JSONObject[1];
        // The report is posted asynchronously, so until polls and fetches the list again on every
        // check. The latest reply is kept in list[0] because a lambda can only capture effectively
        // final locals.
        assertTrue(until(() -> "1".equals((list[0] = Screens.post("positionlist", null)).optString("count"))));
        JSONObject item = list[0].getJSONArray("items").getJSONObject(0);
        // Coordinates come back as strings; the 1e-9 tolerance allows for rounding in the round
        // trip through text.
        assertEquals(37.5665, Double.parseDouble(item.getString("lat")), 1e-9);
        assertEquals(126.978, Double.parseDouble(item.getString("lng")), 1e-9);

        View menu = openRightMenu();
        RecyclerView rows = menu.findViewById(R.id.location_list);
        // The fragment loads its list asynchronously, so the test waits for an adapter and exactly
        // one row, the position reported above.
        assertTrue(until(() -> rows.getAdapter() != null && rows.getChildCount() == 1));
        assertEquals(item.getString("time"), ((TextView) rows.getChildAt(0).findViewById(R.id.location_date_time)).getText().toString());
        assertTrue(item.getString("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // With one position listed, the empty-list message stays hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.position_data_msg).getVisibility());
    }

    @Test
    public void lostReportOpensLostCardPage() {
        Robolectric.buildActivity(ReportLostActivity.class).setup().get().findViewById(R.id.lost_btn).performClick();
        // The click handler runs synchronously, so the intent it launched is already recorded.
        Intent next = Screens.started();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // Extras are written in PrefsHelper's encoding and decoded before comparing;
        // decodeBoolean's false default makes a missing TryBpay extra fail the check.
        assertEquals("https://www.service.example/web/login?lost_card=lostcard", PrefsHelper.decodeString(next.getStringExtra("url")));
        assertTrue(PrefsHelper.decodeBoolean(next.getStringExtra("TryBpay"), false));
    }

    @Test
    public void rightMenuGoneStopsFollowingTheGps() {
        // Fine location is granted first so that starting the fragment registers its GPS listener.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The controller is kept so the host's lifecycle can later be driven to destroy.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RightSideMenuFragment()).commitNow();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        // Pausing, stopping and destroying the host must leave no location listener behind.
        host.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void noPositionsShowsEmptyMessage() throws Exception {
        View menu = openRightMenu();
        // No position was reported here, so once the fragment's load finishes, the message shows
        // and the list is hidden.
        assertTrue(until(() -> menu.findViewById(R.id.position_data_msg).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, menu.findViewById(R.id.location_list).getVisibility());
    }
}
