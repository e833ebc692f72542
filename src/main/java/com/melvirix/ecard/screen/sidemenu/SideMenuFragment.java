/*
 * Side navigation drawer for MainActivity. It inflates the drawer layout, publishes many of its
 * views through static fields, and handles taps in two ways: some open other screens, and others
 * send settings to the connected Bluetooth LE card. Device writes go through MainActivity's shared
 * static state: mBluetoothSandData, mWriteHandler, the flags isTapCodeEnable and
 * isDataProtectorEnable, and mCardDeviceData.intBleMode. A security-mode change takes two steps.
 * The level button stores the wanted mode in intSecurityMode and opens a confirm dialog, and the
 * dialog's right button applies it and repaints the level bar. onCreate must run before
 * onCreateView, because initUI and every listener use mContext, mCustomDialog and mMainActivity.
 */
package com.melvirix.ecard.screen.sidemenu;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.util.PrefsHelper;
import com.melvirix.ecard.common.CustomDialog;
import com.melvirix.ecard.common.PrefKeys;
import com.melvirix.ecard.common.ScreenTracker;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.screen.PasswordActivity;
import com.melvirix.ecard.screen.WebViewActivity;
import com.melvirix.ecard.screen.addMembership.CardTypeCustomDialog;
import com.melvirix.ecard.screen.addPayment.AddPaymentCardActivity;
import com.melvirix.ecard.screen.membership_list.MembershipScanTypeActivity;
import com.melvirix.ecard.sdk.core.BluetoothLeService;

public class SideMenuFragment extends Fragment implements View.OnClickListener {

    private String TAG = getClass().getSimpleName();

    private ImageView image_back = null;

    private TextView text_mail_address = null;
    /**
     * Assigned in initUI from the most recently inflated view. These statics are null until then
     * and can be reached without a fragment reference.
     */
    public static TextView text_name = null;
    public static ImageView image_indicator_connected = null;
    private Context mContext;
    private CustomDialog mCustomDialog;
    private CustomDialog mBlemodeLowCustomDialog;
    /**
     * Security mode picked by a level button and awaiting confirmation. -1 means nothing is
     * pending, and rightListener then skips the mode write and repaint.
     */
    public static int intSecurityMode = -1;

    /**
     * Compared with MainActivity.mCardDeviceData.intBleMode and passed to setBleModeChange, so
     * they must keep the same numbering as the device's mode values.
     */
    private final static int LOW_MODE = 1;
    private final static int MEDIUM_MODE = 2;
    private final static int HIGH_MODE = 3;

    public static ImageView image_battery_icon = null;
    private CardTypeCustomDialog mMemeberShipAddTypeDialog;
    private ImageView profile_edit_icon;
    private LinearLayout text_name_layout;
    public static ImageView toglebtn_tabcode;
    public static ImageView layout_notice_img;
    private ImageView image_levelbar;
    private ImageView imagebtn_low;
    private ImageView imagebtn_standard;
    private ImageView imagebtn_high;
    private ImageView imagebtn_help;
    SharedPreferences prefs;

    private boolean Check_tap_code = false;

    private NotificationManager notificationManager;

    private MainActivity mMainActivity;

    public static ImageView passcode_image;
    public static TextView passcode_text;
    public static LinearLayout passcode_layout;

    public static ImageView data_protector_image;
    public static TextView data_protector_text;
    public static LinearLayout data_protector_layout;

    public static TextView levelbar_text_1;
    public static TextView levelbar_text_2;
    public static TextView levelbar_text_3;

    public static View levelbar_standard;
    public static View levelbar_high;

    public static TextView secure_payment_title;
    public static TextView secure_payment_msg;
    public static TextView lost_trackingt_title;
    public static TextView lost_alert_title;

    /**
     * When true and the tap code is off, a toggle tap opens PasswordActivity instead of writing to
     * the device.
     */
    private boolean isTapCodeSkip = true;

    /**
     * Position is ignored; every call returns a fresh fragment with no arguments.
     */
    public static SideMenuFragment newInstance(int Position) {
        return new SideMenuFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException here.
        mMainActivity = parent();
        mContext = getActivity();
        mCustomDialog = new CustomDialog(mContext);
        // Replaces the application-wide prefs and editor with the ones from PrefsHelper for this
        // context.
        MyApplication.prefs = PrefsHelper.getPreferences(mContext);
        MyApplication.editor = MyApplication.prefs.edit();
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // A missing key reads as true, so on a fresh install enabling the tap code goes through
        // PasswordActivity.
        isTapCodeSkip = MyApplication.prefs.getBoolean(PrefKeys.KEY_IS_TAPCODE_ENABLE, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so no layout params from the container are applied to the
        // root.
        View view = inflater.inflate(R.layout.fragment_side_menu, null);
        Logger.info(TAG, "000000 : onCreateView ");
        initUI(view);

        // 리스너 등록
        view.setFocusableInTouchMode(true);
        // The root must hold focus for the key listener to receive events. Back closes the drawer
        // and is consumed by returning true, while any other key returns false and is passed on.
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    parent().drawer_layout.closeDrawers();
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    MainActivity parent() {
        return (MainActivity) getActivity();
    }

    /**
     * Must run before setBleModelevelbarChange or setDataProtectorImageChange, since both
     * dereference the views found here.
     */
    private void initUI(View v) {

        image_back = (ImageView) v.findViewById(R.id.image_back);
        image_back.setOnClickListener(this);

        text_mail_address = (TextView) v.findViewById(R.id.text_mail_address);
        text_name_layout = (LinearLayout) v.findViewById(R.id.text_name_layout);
        text_name_layout.setOnClickListener(this);
        profile_edit_icon = (ImageView) v.findViewById(R.id.profile_edit_icon);
        profile_edit_icon.setOnClickListener(this);

        text_name = (TextView) v.findViewById(R.id.text_name);
        text_name.setOnClickListener(this);

        image_indicator_connected = (ImageView) v.findViewById(R.id.image_indicator_connected);
        image_indicator_connected.setOnClickListener(this);

        image_battery_icon = (ImageView) v.findViewById(R.id.image_battery_icon);

        imagebtn_low = (ImageView) v.findViewById(R.id.imagebtn_low);
        imagebtn_low.setOnClickListener(this);
        imagebtn_standard = (ImageView) v.findViewById(R.id.imagebtn_standard);
        imagebtn_standard.setOnClickListener(this);
        imagebtn_high = (ImageView) v.findViewById(R.id.imagebtn_high);
        imagebtn_high.setOnClickListener(this);

        image_levelbar = (ImageView) v.findViewById(R.id.image_levelbar);
        image_levelbar.setOnClickListener(this);
        imagebtn_help = (ImageView) v.findViewById(R.id.imagebtn_help);
        imagebtn_help.setOnClickListener(this);

        // 메인창 공지사항 받았을때 알림
        layout_notice_img = (ImageView) v.findViewById(R.id.layout_notice_img);

        toglebtn_tabcode = (ImageView) v.findViewById(R.id.image_tabcode);
        toglebtn_tabcode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "MainActivity.isTapCodeEnable : " + MainActivity.isTapCodeEnable);
                // A write needs the adapter in STATE_ON and a live GATT connection. If either is
                // missing, the user gets the connection-lost dialog and no flag changes.
                if (BluetoothLeService.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON
                        && MainActivity.mBluetoothLeService.isConnected()) {
                    // Turning the tap code on while isTapCodeSkip is set goes through
                    // PasswordActivity instead. The early return leaves isTapCodeEnable unchanged,
                    // so nothing is written here.
                    if(isTapCodeSkip && !MainActivity.isTapCodeEnable) {
                        parent().drawer_layout.closeDrawers();
                        Intent intent = new Intent(mContext.getApplicationContext(),
                                PasswordActivity.class);
                        intent.putExtra("SEND_CLASS", PrefsHelper.encodeString("MainActivity"));
                        startActivity(intent);
                        return;
                    }
                    // The shared flag is flipped before the write, so requestPasswordSet always receives
                    // the new target state, not the current one.
                    MainActivity.isTapCodeEnable = !MainActivity.isTapCodeEnable;
                    // The write handler is set again before each request, so the device's reply to
                    // this write reaches MainActivity.mWriteHandler.
                    MainActivity.mBluetoothSandData.setWriteHandler(MainActivity.mWriteHandler);
                    MainActivity.mBluetoothSandData.requestPasswordSet(MainActivity.isTapCodeEnable, "");

                } else {
                    EcardUtils.showConnectionLostDialog(mContext);
                }
            }
        });

        passcode_image = (ImageView) v.findViewById(R.id.passcode_image);
        passcode_text = (TextView) v.findViewById(R.id.passcode_text);
        passcode_layout = (LinearLayout) v.findViewById(R.id.passcode_layout);
        // Same flow as the tab-code toggle above, except that the loading dialog is shown before
        // the write. Changes to one handler usually belong in the other as well.
        passcode_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "MainActivity.isTapCodeEnable : " + MainActivity.isTapCodeEnable);
                if (BluetoothLeService.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON
                        && MainActivity.mBluetoothLeService.isConnected()) {
                    if(isTapCodeSkip && !MainActivity.isTapCodeEnable) {
                        parent().drawer_layout.closeDrawers();
                        Intent intent = new Intent(mContext.getApplicationContext(),
                                PasswordActivity.class);
                        intent.putExtra("SEND_CLASS", PrefsHelper.encodeString("MainActivity"));
                        startActivity(intent);
                        return;
                    }
                    // Shown only if it exists and is not already visible, which avoids a second
                    // show() while a write is in flight.
                    if (MainActivity.mLoadingDialg != null && !MainActivity.mLoadingDialg.isShowing()) {
                        MainActivity.mLoadingDialg.show();
                    }
                    MainActivity.isTapCodeEnable = !MainActivity.isTapCodeEnable;
                    MainActivity.mBluetoothSandData.setWriteHandler(MainActivity.mWriteHandler);
                    MainActivity.mBluetoothSandData.requestPasswordSet(MainActivity.isTapCodeEnable, "");

                } else {
                    EcardUtils.showConnectionLostDialog(mContext);
                }
            }
        });

        data_protector_image = (ImageView) v.findViewById(R.id.data_protector_image);
        data_protector_text = (TextView) v.findViewById(R.id.data_protector_text);
        data_protector_layout = (LinearLayout) v.findViewById(R.id.data_protector_layout);
        data_protector_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "MainActivity.isDataProtectorEnable : " + MainActivity.isDataProtectorEnable);
                if (BluetoothLeService.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON
                        && MainActivity.mBluetoothLeService.isConnected()) {
                    // Turning protection on first asks for confirmation, and mRightListener does
                    // the write. Turning it off writes at once.
                    if (!MainActivity.isDataProtectorEnable) {
                        ScreenTracker.track("3.1.8 Datablind popup");
                        DataProtectorDialg(getString(R.string.str_data_protector_title),
                                getString(R.string.str_data_protector_msg));
                    } else {
                        if (MainActivity.mLoadingDialg != null && !MainActivity.mLoadingDialg.isShowing()) {
                            MainActivity.mLoadingDialg.show();
                        }
                        // Flipped before the write so requestCardNumberHide gets the target state.
                        MainActivity.isDataProtectorEnable = !MainActivity.isDataProtectorEnable;

                        MainActivity.mBluetoothSandData.setWriteHandler(MainActivity.mWriteHandler);
                        MainActivity.mBluetoothSandData.requestCardNumberHide(MainActivity.isDataProtectorEnable);
                    }
                } else {
                    EcardUtils.showConnectionLostDialog(mContext);
                }
            }
        });

        levelbar_text_1 = (TextView) v.findViewById(R.id.levelbar_text_1);
        levelbar_text_2 = (TextView) v.findViewById(R.id.levelbar_text_2);
        levelbar_text_3 = (TextView) v.findViewById(R.id.levelbar_text_3);

        secure_payment_title = (TextView) v.findViewById(R.id.secure_payment_title);
        secure_payment_msg = (TextView) v.findViewById(R.id.secure_payment_msg);
        lost_trackingt_title = (TextView) v.findViewById(R.id.lost_trackingt_title);
        lost_alert_title = (TextView) v.findViewById(R.id.lost_alert_title);
        levelbar_standard = v.findViewById(R.id.levelbar_standard);
        levelbar_high = v.findViewById(R.id.levelbar_high);
        v.findViewById(R.id.layout_add_payment).setOnClickListener(this);
        v.findViewById(R.id.layout_add_membership).setOnClickListener(this);
        v.findViewById(R.id.layout_notice).setOnClickListener(this);
        v.findViewById(R.id.layout_setting).setOnClickListener(this);
        v.findViewById(R.id.layout_help).setOnClickListener(this);
        v.findViewById(R.id.layout_lost_report).setOnClickListener(this);

        // 로그인 한 유저의 이메일 주소
        Logger.debug(TAG, "text_mail_address.setText(MyApplication.email); " + MyApplication.email);
        text_mail_address.setText(MyApplication.email);

        // Paints the data-protector row from the current shared flag when the view is created.
        setDataProtectorImageChange(MainActivity.isDataProtectorEnable);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Only a disconnected indicator triggers a reconnect; tapping it while connected does
            // nothing.
            case R.id.image_indicator_connected:
                if (!MainActivity.mBluetoothLeService.isConnected()) {
                    mMainActivity.setConnectedBLE();
                }
                break;
            case R.id.profile_edit_icon:
                // The profile screen opens only with network access; otherwise an error toast is
                // shown.
                if (EcardUtils.isNetworkAvailable(mContext)) {
                    intent = new Intent(mContext.getApplicationContext(), ProfileActivity.class);
                    startActivity(intent);
                } else {
                    EcardUtils.showCustomToast(mContext, getString(R.string.str_wrong),
                            getResources().getString(R.string.str_network_check_msg),
                            getResources().getDrawable(R.drawable.img_errorscopy_2));
                }
                break;
            case R.id.image_back:
                parent().drawer_layout.closeDrawers();
                break;
            case R.id.imagebtn_help:
                intent = new Intent(mContext.getApplicationContext(), WebViewActivity.class);
                // Every WebViewActivity launch in this method passes url, title and TryBpay
                // through the PrefsHelper encode helpers instead of as raw extras.
                intent.putExtra("url", PrefsHelper.encodeString("https://wallet.example/page/mode_intro.html"));
                intent.putExtra("title",
                        PrefsHelper.encodeString(getResources().getString(R.string.str_security_explanation)));
                intent.putExtra("TryBpay", PrefsHelper.encodeBoolean(true));
                startActivity(intent);
                break;
            case R.id.imagebtn_low:
                if (MainActivity.mBluetoothLeService.isConnected()) {

                    // Ignores the tap while a dialog is on screen, so a second confirm dialog
                    // cannot be stacked over the first.
                    if (mCustomDialog != null && mCustomDialog.isShowing()) {
                        return;
                    }
                    // If the device already reports this mode, only a success toast is shown and
                    // nothing is written.
                    if (MainActivity.mCardDeviceData.intBleMode != LOW_MODE) {
                        ScreenTracker.track("3.1.5. security lv.1 popup");

                        // Called before the dialog opens; the mode itself is sent only later, from
                        // rightListener, after the user confirms.
                        mMainActivity.setBluetoothSandData();

                        // Remembered for rightListener. Cancelling the dialog leaves the value in
                        // place.
                        intSecurityMode = LOW_MODE;
                        securityModeChangeDialg(getString(R.string.low_security_mode_title),
                                getString(R.string.low_security_mode_popup_msg));
                    } else {
                        EcardUtils.showCustomToast(mContext, getString(R.string.str_success),
                                getString(R.string.str_current_security_mode), getResources()
                                        .getDrawable(R.drawable.img_sucess));
                    }
                } else {
                    EcardUtils.showConnectionLostDialog(mContext);
                }
                break;
            case R.id.imagebtn_standard:
                if (MainActivity.mBluetoothLeService.isConnected()) {

                    // 현재 보여지는 커스텀다이얼로그가 있으면 무시
                    if (mCustomDialog != null && mCustomDialog.isShowing()) {
                        return;
                    }
                    if (MainActivity.mCardDeviceData.intBleMode != MEDIUM_MODE) {
                        ScreenTracker.track("3.1.6 security lv.2 popup");
                        mMainActivity.setBluetoothSandData();

                        intSecurityMode = MEDIUM_MODE;
                        securityModeChangeDialg(getString(R.string.medium_security_mode_title),
                                getString(R.string.medium_security_mode_msg));

                    } else {
                        EcardUtils.showCustomToast(mContext, getString(R.string.str_success),
                                getString(R.string.str_current_security_mode), getResources()
                                        .getDrawable(R.drawable.img_sucess));
                    }
                } else {
                    EcardUtils.showConnectionLostDialog(mContext);
                }
                break;
            case R.id.imagebtn_high:
                if (MainActivity.mBluetoothLeService.isConnected()) {
                    // Uses the one-button dialog, whose onClickListener only dismisses it, so this
                    // path never calls setBleModeChange. intSecurityMode still holds HIGH_MODE
                    // until a low or standard tap replaces it.
                    if (mCustomDialog != null
                            && (mCustomDialog != null && mCustomDialog.isShowing())) {
                        return;
                    }
                    if (MainActivity.mCardDeviceData.intBleMode != HIGH_MODE) {
                        mMainActivity.setBluetoothSandData();
                        intSecurityMode = HIGH_MODE;
                        ScreenTracker.track("3.1.7 security lv.3 popup");
                        mCustomDialog = new CustomDialog(mContext,
                                getResources().getDrawable(R.drawable.e_popup_secu_b),
                                getString(R.string.str_high_security_mode_title),
                                getString(R.string.str_high_security_mode_temp_msg),
                                onClickListener);
                        mCustomDialog.show();
                    } else {
                        EcardUtils.showCustomToast(mContext, getString(R.string.str_success),
                                getString(R.string.str_current_security_mode), getResources()
                                        .getDrawable(R.drawable.img_sucess));
                    }
                } else {
                    EcardUtils.showConnectionLostDialog(mContext);
                }
                break;
            case R.id.layout_add_membership:
                if (MainActivity.isBLEConnectCheck) {
                    // Membership cards are capped at 30. With 29 stored the scan screen opens, and
                    // with 30 or more an error toast is shown.
                    if (MainActivity.mMemberShipData.size() >= 30) {
                        EcardUtils.showCustomToast(
                                mContext,
                                getString(R.string.str_wrong),
                                getString(R.string.str_you_can_add_membership_cards),
                                getResources().getDrawable(R.drawable.img_errorscopy_2));
                    } else {
                        parent().drawer_layout.closeDrawers();

                        Intent i = new Intent(mContext.getApplicationContext(),
                                MembershipScanTypeActivity.class);
                        startActivity(i);
                    }

                } else {
                    EcardUtils.showConnectionLostDialog(mContext);
                }

                break;
            case R.id.layout_add_payment:
                if (MainActivity.isBLEConnectCheck) {
                    // Adding a payment card needs RECORD_AUDIO not to be denied. When
                    // checkPermissionDenied returns true, this branch does nothing more here.
                    if (!EcardUtils.checkPermissionDenied(mContext,
                            android.Manifest.permission.RECORD_AUDIO)) {
                        // Payment cards are capped at 15. The drawer is closed before the activity
                        // starts, as in the other launches.
                        if (MainActivity.mCreditCardData.size() >= 15) {
                            EcardUtils.showCustomToast(
                                    mContext,
                                    getString(R.string.str_wrong),
                                    getString(R.string.str_you_can_add_payment_cards),
                                    getResources().getDrawable(R.drawable.img_errorscopy_2));
                        } else {
                            parent().drawer_layout.closeDrawers();
                            startActivity(new Intent(mContext.getApplicationContext(),
                                    AddPaymentCardActivity.class));
                        }
                    }
                } else {
                    EcardUtils.showConnectionLostDialog(mContext);
                }
                // Logged on every path through this case, including the disconnected one.
                Logger.debug(TAG, "layout_add_payment : ");
                break;
            case R.id.layout_lost_report:
                parent().drawer_layout.closeDrawers();
                startActivity(new Intent(mContext.getApplicationContext(), ReportLostActivity.class));
                break;
            case R.id.layout_notice:
                parent().drawer_layout.closeDrawers();
                ScreenTracker.track("3.1.2.Notice");
                intent = new Intent(mContext.getApplicationContext(), WebViewActivity.class);
                intent.putExtra("url", PrefsHelper.encodeString("https://www.wallet.example/app/board/notice"));
                intent.putExtra("title",
                        PrefsHelper.encodeString(getResources().getString(R.string.str_notice_title)));
                intent.putExtra("TryBpay", PrefsHelper.encodeBoolean(true));
                startActivity(intent);
                // Clears the new-notice flag and cancels notification 200 once the notice page has
                // been opened.
                MyApplication.hasNewNotice = false;
                NotificationManager notificationmanager = (NotificationManager) mContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationmanager.cancel(200);
                break;
            case R.id.layout_setting:
                parent().drawer_layout.closeDrawers();
                startActivity(new Intent(mContext.getApplicationContext(), SettingActivity.class));
                break;
            case R.id.layout_help:
                parent().drawer_layout.closeDrawers();
                intent = new Intent(mContext.getApplicationContext(), WebViewActivity.class);
                intent.putExtra("url", PrefsHelper.encodeString("https://wallet.example/page/help.html"));
                intent.putExtra("title", PrefsHelper.encodeString(getResources().getString(R.string.help)));
                intent.putExtra("TryBpay", PrefsHelper.encodeBoolean(true));
                startActivity(intent);
                break;
        }
    }

    // 하단 세부 모드 레벨바 변경해 줄 메소드
    public void setBleModelevelbarChange(int BleResult) {

        // Reloads the prefs field from MyApplication.PREFS_NAME; the MEDIUM and HIGH branches read
        // it again before editing.
        prefs = mContext.getSharedPreferences(MyApplication.PREFS_NAME, Context.MODE_PRIVATE);

        // Trailing compound drawable that marks a feature row as active in the MEDIUM and HIGH
        // branches.
        Drawable icon = getContext().getResources().getDrawable(R.drawable.e_secu_on_bk);

        switch (BleResult) {
            case LOW_MODE:
                imagebtn_low.setImageResource(R.drawable.e_icon_secu_l);
                imagebtn_standard.setImageResource(R.drawable.e_icon_secu_g_c);
                imagebtn_high.setImageResource(R.drawable.e_icon_secu_g_r);

                image_levelbar.setImageResource(R.drawable.img_levelbar);

                levelbar_text_1.setTextColor(getResources().getColor(R.color.color_AA2A2F));
                levelbar_text_2.setTextColor(getResources().getColor(R.color.color_c6c6c6));
                levelbar_text_3.setTextColor(getResources().getColor(R.color.color_c6c6c6));

                secure_payment_title.setTextColor(getResources().getColor(R.color.color_c6c6c6));
                secure_payment_msg.setTextColor(getResources().getColor(R.color.color_c6c6c6));

                lost_trackingt_title.setTextColor(getResources().getColor(R.color.color_c6c6c6));
                lost_alert_title.setTextColor(getResources().getColor(R.color.color_c6c6c6));

                levelbar_standard.setBackgroundColor(getResources().getColor(R.color.color_c6c6c6));
                levelbar_high.setBackgroundColor(getResources().getColor(R.color.color_c6c6c6));

                // Low mode removes the trailing icon from all three feature titles, so none shows
                // as active.
                secure_payment_title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                lost_trackingt_title
                        .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                lost_alert_title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
            case MEDIUM_MODE:

                prefs = mContext.getSharedPreferences(MyApplication.PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor1 = prefs.edit();
                // MEDIUM and HIGH store the connected device's address under My_DeviceAddress and
                // LOW does not. getBluetoothDevice must be non-null here, and commit() writes
                // synchronously before the repaint below.
                editor1.putString("My_DeviceAddress", MainActivity.mBluetoothLeService.getBluetoothDevice()
                        .getAddress());
                editor1.commit();

                imagebtn_low.setImageResource(R.drawable.e_icon_secu_l);
                imagebtn_standard.setImageResource(R.drawable.e_icon_secu_c);
                imagebtn_high.setImageResource(R.drawable.e_icon_secu_g_r);

                image_levelbar.setImageResource(R.drawable.img_levelbar);

                levelbar_text_1.setTextColor(getResources().getColor(R.color.color_AA2A2F));
                levelbar_text_2.setTextColor(getResources().getColor(R.color.color_AA2A2F));
                levelbar_text_3.setTextColor(getResources().getColor(R.color.color_c6c6c6));

                secure_payment_title.setTextColor(getResources().getColor(R.color.color_000000));
                secure_payment_msg.setTextColor(getResources().getColor(R.color.color_000000));

                lost_trackingt_title.setTextColor(getResources().getColor(R.color.color_000000));
                lost_alert_title.setTextColor(getResources().getColor(R.color.color_c6c6c6));

                levelbar_standard.setBackgroundColor(getResources().getColor(R.color.color_AA2A2F));
                levelbar_high.setBackgroundColor(getResources().getColor(R.color.color_c6c6c6));

                // In MEDIUM, secure payment and lost tracking get the icon, while lost alert stays
                // grey with no icon.
                secure_payment_title.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                lost_trackingt_title
                        .setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                lost_alert_title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
            case HIGH_MODE:

                prefs = mContext.getSharedPreferences(MyApplication.PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor2 = prefs.edit();
                // Same address save as in MEDIUM, so switching to HIGH also records the current
                // device.
                editor2.putString("My_DeviceAddress", MainActivity.mBluetoothLeService.getBluetoothDevice()
                        .getAddress());
                editor2.commit();
                imagebtn_low.setImageResource(R.drawable.e_icon_secu_l);
                imagebtn_standard.setImageResource(R.drawable.e_icon_secu_c);
                imagebtn_high.setImageResource(R.drawable.e_icon_secu_r_r);

                image_levelbar.setImageResource(R.drawable.img_levelbar);

                levelbar_text_1.setTextColor(getResources().getColor(R.color.color_AA2A2F));
                levelbar_text_2.setTextColor(getResources().getColor(R.color.color_AA2A2F));
                levelbar_text_3.setTextColor(getResources().getColor(R.color.color_AA2A2F));

                secure_payment_title.setTextColor(getResources().getColor(R.color.color_000000));
                secure_payment_msg.setTextColor(getResources().getColor(R.color.color_000000));

                lost_trackingt_title.setTextColor(getResources().getColor(R.color.color_c6c6c6));
                lost_alert_title.setTextColor(getResources().getColor(R.color.color_000000));

                levelbar_standard.setBackgroundColor(getResources().getColor(R.color.color_AA2A2F));
                levelbar_high.setBackgroundColor(getResources().getColor(R.color.color_AA2A2F));

                secure_payment_title.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                // In HIGH, lost tracking loses its icon and turns grey while lost alert gains it;
                // this reverses the MEDIUM layout for those two rows.
                lost_trackingt_title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                lost_alert_title.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                break;
            default:

                break;
        }
    }

    /**
     * Cancel button of the two-button dialogs. It only dismisses, so no flag or mode changes.
     */
    private View.OnClickListener leftListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            mCustomDialog.dismiss();
        }

    };

    /**
     * Confirms the pending security mode. It shows the loading dialog, sends the mode through
     * setBleModeChange, and repaints the level bar right away without waiting for the device's
     * reply.
     */
    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (intSecurityMode != -1) {
                if (MainActivity.mLoadingDialg != null && !MainActivity.mLoadingDialg.isShowing())
                    MainActivity.mLoadingDialg.show();

                mMainActivity.setBleModeChange(intSecurityMode);
                setBleModelevelbarChange(intSecurityMode);

                // LOW cancels every notification of the app. MEDIUM and HIGH post a notification
                // whose icon resource is looked up by name at runtime.
                if (intSecurityMode == LOW_MODE) {
                    // 낮음 모드: 노티피케이션 캔슬
                    notificationManager.cancelAll();
                } else {
                    // 중간 or 높음 모드: 노티피케이션 생성
                    EcardUtils.showNotification(mContext, getString(R.string.str_bpay),
                            getString(R.string.str_test_connect_title), true,
                            getResources().getIdentifier("@mipmap/bleon", "id", mContext.getPackageName()));
                }

            }

            // Dismissed even when intSecurityMode is -1, so the dialog always closes.
            mCustomDialog.dismiss();
        }

    };

    /**
     * Confirms enabling the data protector. Because this dialog opens only when the flag is false,
     * the flip makes it true before requestCardNumberHide is sent.
     */
    private View.OnClickListener mRightListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (MainActivity.mLoadingDialg != null && !MainActivity.mLoadingDialg.isShowing())
                MainActivity.mLoadingDialg.show();

            MainActivity.isDataProtectorEnable = !MainActivity.isDataProtectorEnable;

            MainActivity.mBluetoothSandData.setWriteHandler(MainActivity.mWriteHandler);
            MainActivity.mBluetoothSandData.requestCardNumberHide(MainActivity.isDataProtectorEnable);

            mCustomDialog.dismiss();
        }

    };

    /**
     * Replaces mCustomDialog on each call. The isShowing() guards and the listeners that call
     * mCustomDialog.dismiss() therefore act on the newest dialog.
     */
    private void securityModeChangeDialg(String title, String msg) {
        mCustomDialog = new CustomDialog(mContext,
                getResources().getDrawable(R.drawable.e_popup_secu_b), title, msg, leftListener,
                rightListener);
        mCustomDialog.show();
    }

    /**
     * Same dialog shell as the security prompt, but the right button is mRightListener, so
     * confirming writes the card-number-hide setting.
     */
    private void DataProtectorDialg(String title, String msg) {
        mCustomDialog = new CustomDialog(mContext,
                getResources().getDrawable(R.drawable.e_popup_secu_b), title, msg, leftListener,
                mRightListener);
        mCustomDialog.show();
    }

    private void membershpAddTypeDialg() {
        mMemeberShipAddTypeDialog = new CardTypeCustomDialog(mContext, onClickListener);
        mMemeberShipAddTypeDialog.show();
    }

    /**
     * Single-button handler used by the high-mode dialog; it only dismisses mCustomDialog.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            mCustomDialog.dismiss();
        }
    };

    /**
     * true shows the red icon with #aa2a2f text, and false shows the grey icon with #c6c6c6 text.
     * The data_protector views must already be set by initUI.
     */
    public void setDataProtectorImageChange(boolean isEnable) {
        if (isEnable) {
            data_protector_image.setImageResource(R.drawable.e_icon_dp_r);
            data_protector_text.setTextColor(Color.parseColor("#aa2a2f"));
        } else {
            data_protector_image.setImageResource(R.drawable.e_icon_dp_g);
            data_protector_text.setTextColor(Color.parseColor("#c6c6c6"));
        }
    }

}
