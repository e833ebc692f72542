/*
 * Static helpers shared by the app's screens: toasts, status-bar notifications, dialogs, EditText
 * input filters and background watchers, card brand artwork, barcode type mapping, network, GPS
 * and permission checks, and reverse geocoding. State is kept in static fields. There is one
 * reused system Toast and one reused custom Toast. A single CustomDialog in popup is shared by the
 * GPS and lost-connection dialogs and their click listeners. appContext must be set by the
 * constructor or by isGpsEnabled before the indicator builders or the GPS settings button use it.
 * handleServerError combines several pieces: it shows the custom toast and, for code 913, clears
 * saved login data, closes the Bluetooth link and opens the login screen. barcodeTypeOf and
 * toBarcodeFormat translate in opposite directions through the same integer codes.
 */
package com.melvirix.ecard.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.common.CustomDialog;
import com.melvirix.ecard.common.LoadingDialog;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.screen.LoginActivity;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.google.zxing.BarcodeFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 *  프로젝트에서 사용하는 유틸성 메소드
 */
public class EcardUtils {

    /**
     * The one Toast that showCustomToast reuses. It is created on the first call and its view is
     * replaced on every call, so a new message takes the place of the one on screen instead of
     * queuing behind it.
     */
    public static Toast customToast;
    /**
     * Written by the constructor and by isGpsEnabled. It is read by both indicator builders and by
     * settingsListener, so it stays null, and those paths fail, until one of the writers has run.
     */
    private static Context appContext;
    /**
     * The single dialog slot shared by showGpsDialog, showConnectionLostDialog, dismissListener,
     * settingsListener and closeListener. Each listener dismisses whatever dialog the slot holds
     * when it is clicked.
     */
    public static CustomDialog popup;
    /**
     * Created on the first showToast call with that call's context and reused afterwards, so
     * repeated calls only change its text.
     */
    private static Toast simpleToast;
    private static String tag = "Utils";
    /**
     * Rebound to the freshly inflated custom toast layout on every showCustomToast call.
     */
    private static TextView toastTitle;
    private static TextView toastMessage;
    private static ImageView toastImage;

    /**
     * Replaced with a new US-locale Geocoder on each getAddressFromLocation call.
     */
    private static Geocoder geocoder;
    /**
     * Holds the last address that was built. A later call that finds no network or no result
     * returns this earlier value, or null if no lookup has ever succeeded.
     */
    private static String address;

    /**
     * Sets only the shared static context. Creating an instance is what makes
     * createEllipseIndicator and createAddCardIndicator usable, because both inflate through
     * appContext.
     */
    public EcardUtils(Context context) {
        appContext = context;
    }

    /**
     * 시스템 토스트를 보여준다.
     *
     * @param context  context
     * @param msg 표시할 메세지
     */
    public static void showToast(Context context, String msg) {
        // 시스템 토스트
        if (simpleToast == null)
            simpleToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        else
            simpleToast.setText(msg);

        // Showing the reused toast while it is already visible replaces its text instead of
        // stacking a second toast.
        simpleToast.show();
    }

    /**
     * int to String
     *
     * @param integerNum int type number
     * @return String type number
     */
    public static String integerToText(Integer integerNum) {
        // A null value gives an empty string; any other value gives its decimal text, for example
        // 42 becomes "42".
        if (integerNum == null || integerNum.equals(null)) {
            return "";
        } else {
            return String.valueOf(integerNum);
        }
    }

    /**
     * 소프트 키보드를 내린다.
     *
     * @param context
     * @param input   포커스가 있는 EditText
     */
    public static void hideKeyboard(Context context, View input) {
        // Uses the window token of the given view, so any view attached to the same window works.
        // Flag 0 requests no special hide behaviour.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * 상태바 관련 Notification을 보여준다.
     *
     * @param  context  호출한 클래스의 context
     * @param  title    Notification title
     * @param  msg      Notification message
     * @param  dflag    단말기와의 연결 상태(true/false)
     * @param  icon     표시할 Notification's Icon
     */
    public static void showNotification(Context context, String title, String msg, boolean dflag, int icon) {

        // True posts the ongoing connection-state notification with id 100; false posts a
        // dismissable notice with id 200. Because the ids differ, the two notifications can be
        // shown side by side.
        if(dflag) {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            Resources res = context.getResources();

            Intent notificationIntent = new Intent("com.melvirix.ecard.CARD_CONNECTED_ACTION");
            // Tapping the notification sends a broadcast instead of opening a screen. Request code
            // 0 together with FLAG_UPDATE_CURRENT means every call reuses and updates the same
            // pending intent.
            PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // setOngoing keeps this notification in the status bar until it is replaced or
            // cancelled in code; the user cannot swipe it away.
            builder.setContentTitle(title).setContentText(msg).setTicker(msg)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(icon)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.applaunch))
                    .setOngoing(true)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis());

            // Resolves the identifier registered for the name bleoff. When the passed icon equals
            // that value the notification vibrates; any other icon only flashes the lights.
            int iconBle = context.getResources().getIdentifier("@mipmap/bleoff", "id", context.getPackageName());

            if (iconBle == icon) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            } else {
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
            }

            // Category, priority and visibility are only set from Lollipop upward, so older
            // devices get the builder defaults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory("msg")
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setVisibility(Notification.VISIBILITY_PUBLIC);
            }

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 100 means each connection update replaces the previous one instead of
            // adding another entry.
            nm.notify(100, builder.build());

        } else {
            // 단말기 연결 끊어짐 꺼진경우 메시지 전송
            if(!msg.toUpperCase().contains("LOST")) {
                // Any message that does not contain "LOST" in any letter case raises the
                // new-notice flag. For example, "Connection lost" leaves the flag unchanged, while
                // "New offer" sets it.
                MyApplication.hasNewNotice = true;
            }

            NotificationCompat.Builder builder;
            Resources res;

            builder = new NotificationCompat.Builder(context);
            res = context.getResources();

            builder.setContentTitle(title);
            builder.setContentText(msg);
            builder.setTicker(msg);
            builder.setWhen(System.currentTimeMillis());
            // The notice always uses the b_icon drawable; the icon argument is ignored on this
            // branch.
            builder.setSmallIcon(R.drawable.b_icon);

            builder.setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.applaunch));
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
            // Auto-cancel removes the notice once it is tapped, unlike the ongoing connection
            // notification.
            builder.setAutoCancel(true);
            Intent btIntent = new Intent("com.melvirix.ecard.CARD_NOTICE_ACTION");

            PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, btIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 200 means a newer notice overwrites the older one, so only the latest
            // is kept.
            notificationManager.notify(200, builder.build());
        }


    }

    /**
     * 네트워크 상태를 Check
     *
     * @param context 호출한 클래스의 context
     * @return 네트워크 연결 여부 (true : 연결상태 / false : 연결 안된상태)
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean mobile = false;
        boolean mobileConnected = false;
        boolean wifi = false;
        boolean wifiConnected = false;

        // Only the mobile and Wi-Fi network types are checked; other transports are never
        // examined.
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Either NetworkInfo may be null, for example on a device without a mobile radio. In that
        // case both flags stay false.
        NetworkInfo mobilNetInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobilNetInfo != null) {
            mobile = mobilNetInfo.isAvailable();
            mobileConnected = mobilNetInfo.isConnectedOrConnecting();
        }

        NetworkInfo wifiNetInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetInfo != null) {
            wifi = wifiNetInfo.isAvailable();
            wifiConnected = wifiNetInfo.isConnectedOrConnecting();
        }

        // True when Wi-Fi or mobile is both available and connected or connecting. A link that is
        // still connecting therefore already counts as online.
        return (wifi && wifiConnected) || (mobile && mobileConnected) ? true : false;
    }

    /**
     * Indicator Selected
     *
     * @param listDots Indicator Icon을 위한 ArrayList
     * @param position 현재 선택한 Indicator 포지션 번호
     */
    public void selectEllipseIndicator(ArrayList<ImageView> listDots, int position, boolean plusOne) {
        // Every dot is reset to the normal image first, so exactly one dot ends up selected
        // whatever was selected before.
        for (ImageView dot : listDots) {
            dot.setImageResource(R.drawable.btn_ellips_nor);
        }

        // position must be within the list's size; otherwise get throws IndexOutOfBoundsException
        // after all dots have already been reset.
        listDots.get(position).setImageResource(R.drawable.btn_ellips_sel);
    }

    /**
     * Indicator Selected
     *
     * @param listDots Indicator Icon을 위한 ArrayList
     * @param position 현재 선택한 Indicator 포지션 번호
     */
    public void selectBulletIndicator(ArrayList<ImageView> listDots, int position, boolean plusOne) {
        // Same reset-then-select pattern as selectEllipseIndicator, using the bullet images.
        for (ImageView dot : listDots) {
            dot.setImageResource(R.drawable.bullet_blank);
        }

        listDots.get(position).setImageResource(R.drawable.bullet_full);
    }

    /**
     * Indicator Icon 반환
     *
     * @param layout Indicator Icon을 추가할 FrameLayout
     * @param size   Indicator Size
     */
    public ArrayList<ImageView> createEllipseIndicator(FrameLayout layout, int size) {
        // Old indicator views are removed first, so calling this again rebuilds the row instead of
        // appending to it.
        layout.removeAllViews();
        ArrayList<ImageView> resultArray = new ArrayList<>();
        // Depends on appContext having been set by the constructor or by isGpsEnabled.
        LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The first layout already contains the first indicator image. It becomes element 0 of the
        // returned list.
        LinearLayout frstInsertLayout = (LinearLayout) inflater.inflate(R.layout.indicator_frst_view, null);
        ImageView ivIndicator = (ImageView) frstInsertLayout.findViewById(R.id.img_ellips_sel);
        resultArray.add(ivIndicator);
        // Adds size − 1 more indicators into the first layout's inner row, so the list holds size
        // entries in display order; size 3 gives three images. A size of 0 or 1 still yields
        // exactly the one built-in image.
        for (int i = 0; i < size - 1; i++) {
            View view = inflater.inflate(R.layout.indicator_img_view, null);
            LinearLayout li = (LinearLayout) frstInsertLayout.findViewById(R.id.linear_indication);
            ivIndicator = (ImageView) view.findViewById(R.id.img_indicator_icon);
            resultArray.add(ivIndicator);
            li.addView(view);
        }
        // The whole row is attached only after all indicators have been added to it.
        layout.addView(frstInsertLayout);
        return resultArray;
    }

    /**
     * 카드등록 액티비티의 Indicator Icon 반환
     *
     * @param layout Indicator Icon을 추가할 FrameLayout
     * @param size   Indicator Size
     */
    public ArrayList<ImageView> createAddCardIndicator(FrameLayout layout, int size) {
        // Same construction as createEllipseIndicator, but uses the add-card layouts and ids,
        // whose names end in s.
        layout.removeAllViews();
        ArrayList<ImageView> resultArray = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout frstInsertLayout = (LinearLayout) inflater.inflate(R.layout.indicator_add_card_frst_view, null);
        ImageView ivIndicator = (ImageView) frstInsertLayout.findViewById(R.id.img_ellips_sels);
        resultArray.add(ivIndicator);
        for (int i = 0; i < size - 1; i++) {
            View view = inflater.inflate(R.layout.indicator_add_card_img_view, null);
            LinearLayout li = (LinearLayout) frstInsertLayout.findViewById(R.id.linear_indications);
            ivIndicator = (ImageView) view.findViewById(R.id.img_indicator_icons);
            resultArray.add(ivIndicator);
            li.addView(view);
        }
        layout.addView(frstInsertLayout);
        return resultArray;
    }

    /**
     * 이메일 형식 체크
     *
     * @param email 사용자가 작성한 이메일 텍스트
     * @return 이메일 형식의 validation 여부 (true : validation 통과 / false : 실패)
     */
    public static boolean isValidEmail(CharSequence email) {
        // Delegates to the platform's EMAIL_ADDRESS pattern and requires the whole text to match,
        // not just a part of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    /**
     * 글자 입력 여부에 따라 EditText Background 변경
     *
     * @param context
     * @param editText
     */
    public static void watchTextBackground(final Context context, final EditText editText) {
        // Works with attachFocusValidator. That validator paints the failed background when the
        // field loses focus, and typing here puts the normal look back.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters inserted, so deletions, where count is 0,
                // leave the background as it is.
                if (count != 0) {
                    // The first- and last-name fields have their background removed instead of
                    // getting edittext_bg, matching what attachFocusValidator gives them when they
                    // are valid.
                    if (editText.getId() == R.id.signup_first || editText.getId() == R.id.signup_last) {
                        editText.setBackground(null);
                    } else {
                        editText.setBackground(context.getResources().getDrawable(R.drawable.edittext_bg));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 커스텀 토스트
     *
     * @param context  context
     * @param title    title
     * @param msg      message
     * @param drawable 표시할 drawable
     */
    public static void showCustomToast(Context context, String title, String msg, Drawable drawable) {
        // Any exception, including the cast below when context is not an Activity, is caught and
        // printed, and in that case no toast appears.
        try {


            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // A fresh layout is inflated on every call, so the title, message and image never
            // carry over from an earlier toast.
            View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) ((Activity) context).findViewById(R.id.toast_layout_root));

            toastImage = (ImageView) layout.findViewById(R.id.toast_img);
            toastTitle = (TextView) layout.findViewById(R.id.toast_title);
            toastMessage = (TextView) layout.findViewById(R.id.toast_msg);

            toastTitle.setText(title);
            toastMessage.setText(msg);
            toastImage.setImageDrawable(drawable);

            // Centre gravity and short duration are only set when the shared toast is first
            // created. Later calls only swap in the new view.
            if (customToast == null) {
                customToast = new Toast(context);
                customToast.setGravity(Gravity.CENTER, 0, 0);
                customToast.setDuration(Toast.LENGTH_SHORT);


                customToast.setView(layout);
            } else {
                customToast.setView(layout);
            }

            customToast.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 로고 thumbnail
     *
     * @param brandLogo brand logo text
     * @param imageView Logo를 적용할 ImageView
     */
    public static void setCardBrandThumb(String brandLogo, ImageView imageView) {

        // Matching is exact and case-sensitive: "Visa" or "MASTER" fall to the default image.
        // Switching on a null string throws NullPointerException.
        switch (brandLogo) {
            case "VISA":
                imageView.setImageResource(R.drawable.visa);
                break;
            case "Master":
                imageView.setImageResource(R.drawable.mastercard);
                break;
            case "AMEX":
                imageView.setImageResource(R.drawable.amex);
                break;
            case "Diners":
                imageView.setImageResource(R.drawable.diners_club);
                break;
            case "DISCOVER":
                imageView.setImageResource(R.drawable.discover);
                break;
            case "JCB":
                imageView.setImageResource(R.drawable.jcb);
                break;
            case "Maestro":
                imageView.setImageResource(R.drawable.maestro);
                break;
            case "UnionPay":
                imageView.setImageResource(R.drawable.unionpay);
                break;
            case "Dankort":
                imageView.setImageResource(R.drawable.dankort);
                break;
            case "SOLO":
                imageView.setImageResource(R.drawable.solo);
                break;
            case "LASER":
                imageView.setImageResource(R.drawable.laser);
                break;

            // Unknown brands get the generic logo, and the unmatched value is logged so it can be
            // traced.
            default:
                imageView.setImageResource(R.drawable.bpaylogo_list);
                Logger.debug(tag, "setBrandLogoImg : " + brandLogo);
                break;
        }
    }

    /**
     * 로고 하단
     *
     * @param brandLogo brand logo text
     * @param imageView Logo를 적용할 ImageView
     */
    public static void setCardBrandLogo(String brandLogo, ImageView imageView) {

        // Uses the same brand keys as setCardBrandThumb but sets the larger logo drawables.
        // Unknown or differently cased names get the generic logo.
        switch (brandLogo) {
            case "VISA":
                imageView.setImageResource(R.drawable.img_visalogo);
                break;
            case "Master":
                imageView.setImageResource(R.drawable.img_mastercard);
                break;
            case "AMEX":
                imageView.setImageResource(R.drawable.img_amex);
                break;
            case "Diners":
                imageView.setImageResource(R.drawable.img_diners_club);
                break;
            case "DISCOVER":
                imageView.setImageResource(R.drawable.img_discover);
                break;
            case "JCB":
                imageView.setImageResource(R.drawable.img_jcb);
                break;
            case "Maestro":
                imageView.setImageResource(R.drawable.img_maestro);
                break;
            case "UnionPay":
                imageView.setImageResource(R.drawable.img_unionpay);
                break;
            case "Dankort":
                imageView.setImageResource(R.drawable.img_dankort);
                break;
            case "SOLO":
                imageView.setImageResource(R.drawable.img_solo);
                break;
            case "LASER":
                imageView.setImageResource(R.drawable.img_laserlogo);
                break;
            default:
                imageView.setImageResource(R.drawable.img_bpaylogo);
                Logger.debug(tag, "setBrandLogoImg : " + brandLogo);
                break;
        }
    }

    /**
     * 카드 back 부분 background 변경
     *
     * @param brandLogo brand logo text
     * @param img       logo가 들어갈 ImageView
     */
    public static void setCardBackBackground(String brandLogo, View img) {

        // Brands are grouped into blue or red card backs; any other brand, including a null-free
        // unknown string, gets grey.
        switch (brandLogo) {
            case "VISA":
            case "Diners":
            case "Maestro":
            case "AMEX":
                img.setBackgroundResource(R.drawable.img_back_card_blue);
                break;
            case "Master":
            case "UnionPay":
            case "JCB":
            case "DISCOVER":
                img.setBackgroundResource(R.drawable.img_back_card_red);
                break;
            default:
                img.setBackgroundResource(R.drawable.img_back_card_grey);
                break;
        }
    }

    /**
     * 카드 front 부분 background 변경
     *
     * @param brandLogo brand logo text
     * @param img       logo가 들어갈 ImageView
     */
    public static void setCardFrontBackground(String brandLogo, View img) {

        // Same grouping as the card back, except that DISCOVER is not listed here and therefore
        // gets the grey front.
        switch (brandLogo) {
            case "VISA":
            case "Diners":
            case "Maestro":
            case "AMEX":
                img.setBackgroundResource(R.drawable.img_card_blue);
                break;
            case "Master":
            case "UnionPay":
            case "JCB":
                img.setBackgroundResource(R.drawable.img_card_red);
                break;
            default:
                img.setBackgroundResource(R.drawable.img_card_grey);
                break;
        }
    }

    /**
     * 에러코드 Check후 에러 처리
     *
     * @param context context
     * @param code    exception code
     * @param msg     exception message
     */
    public static void handleServerError(Context context, String code, String msg) {
        // The error toast is shown for every code before any code-specific handling runs.
        showCustomToast(context, context.getString(R.string.str_wrong), msg, context.getResources().getDrawable(R.drawable.img_errorscopy_2));

        // Code 913 logs the user out. It clears the remembered Bluetooth address and saved
        // credentials, shuts down the Bluetooth link, and opens the login screen.
        if ("913".equals(code)) {
            MainActivity.strBTAddress = null;

            // Each removal is committed synchronously, so the saved password, id, service token,
            // device address and BLE mode are already gone before the login screen starts.
            MyApplication.prefs.edit().remove(MyApplication.KEY_LOGIN_PW).commit();
            MyApplication.prefs.edit().remove(MyApplication.KEY_LOGIN_ID).commit();
            MyApplication.prefs.edit().remove(MyApplication.KEY_SERVICE_TOKEN).commit();
            MyApplication.prefs.edit().remove("My_DeviceAddress").commit();
            MyApplication.prefs.edit().remove("BLE_MODE_SAVE").commit();

            // Runs only when the service exists. It cancels the link before closing the GATT
            // connection.
            if (MainActivity.mBluetoothLeService != null) {
                BluetoothLeService.disconnectAndCancel();
                MainActivity.mBluetoothLeService.closeGatt();
            }

            // Starts LoginActivity with a plain intent; the current screen is not finished here.
            context.startActivity(new Intent(context, LoginActivity.class));
        }
    }

    /**
     * 현재위치 구하기
     *
     * @param context   context
     * @param latitude  위도
     * @param longitude 경도
     * @return 현재위치 주소
     */
    public static String getAddressFromLocation(Context context, double latitude, double longitude) {
        // The text is built from non-empty address parts, each followed by a space except the last
        // part.
        StringBuffer aBuffer = new StringBuffer();
        geocoder = new Geocoder(context, Locale.US);

        try {
            // Without network access no lookup is attempted and the previously stored address is
            // returned.
            if (isNetworkAvailable(context)) {
                if (geocoder != null) {
                    // Asks for at most one result for the coordinates; an IOException from the
                    // lookup is caught below.
                    List<Address> mAddress = geocoder.getFromLocation(latitude, longitude, 1);

                    if (mAddress != null && mAddress.size() > 0) {
                        // Each part is skipped when it is null or empty. For example, country "X",
                        // region "Y" and locality "Z" with no street or feature give "X Y Z " with
                        // a trailing space.
                        if (!"".equals(mAddress.get(0).getCountryName()) && mAddress.get(0).getCountryName() != null) {
                            aBuffer.append(mAddress.get(0).getCountryName());
                            aBuffer.append(" ");
                        }
                        if (!"".equals(mAddress.get(0).getAdminArea()) && mAddress.get(0).getAdminArea() != null) {
                            aBuffer.append(mAddress.get(0).getAdminArea());
                            aBuffer.append(" ");
                        }
                        if (!"".equals(mAddress.get(0).getLocality()) && mAddress.get(0).getLocality() != null) {
                            aBuffer.append(mAddress.get(0).getLocality());
                            aBuffer.append(" ");
                        }
                        if (!"".equals(mAddress.get(0).getThoroughfare()) && mAddress.get(0).getThoroughfare() != null) {
                            aBuffer.append(mAddress.get(0).getThoroughfare());
                            aBuffer.append(" ");
                        }
                        if (!"".equals(mAddress.get(0).getFeatureName()) && mAddress.get(0).getFeatureName() != null) {
                            aBuffer.append(mAddress.get(0).getFeatureName());
                        }

                        // Only a successful lookup updates the stored address that this method
                        // returns.
                        address = aBuffer.toString();
                        Logger.debug(tag, "현재 주소 : " + address);
                    }
                }
            }
        } catch (IOException e) {
            Logger.debug(tag, "주소 취득 실패");
            e.printStackTrace();
        }
        // Returns the stored address, which may be from an earlier call or null when nothing has
        // succeeded yet.
        return address;
    }


    /**
     * 로딩 다이얼로그
     *
     * @param context
     * @param cancelable 로딩다이얼로그 중지 가능(true)
     */
    public static Dialog createLoadingDialog(Context context, boolean cancelable) {
        // The dialog is only configured, not shown; the caller decides when to show and dismiss
        // it.
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setCancelable(cancelable);
        return dialog;
    }


    public static boolean isGpsEnabled(Context context) {
        // Stores this context so that settingsListener can later start the location settings
        // screen with it.
        appContext = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; network-based location is not considered.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
            Logger.debug(tag, "GPS TRUE");
            return true;
        }
        return false;
    }

    /**
     * 설정 팝업 다이얼로그
     */
    public static void showGpsDialog(Context context) {

        // The shared popup is checked, so a GPS or lost-connection dialog already on screen is
        // kept and no second one is stacked over it.
        if (popup == null) {
            // A placeholder dialog is created only so that isShowing can be called on the first
            // use.
            popup = new CustomDialog(context);
        }
        if (!popup.isShowing()) {
            // Whatever non-visible dialog is in the slot is dismissed before it is replaced with
            // the GPS prompt and its two listeners.
            popup.dismiss();
            popup = new CustomDialog(context, "GPS is settings", "GPS is not enabled. Do you want to go to settings menu?", dismissListener, settingsListener);
            popup.show();
        }
    }

    /**
     * Closes whichever dialog popup holds at the moment of the click.
     */
    private static View.OnClickListener dismissListener = new View.OnClickListener() {
        public void onClick(View v) {
            popup.dismiss();
        }
    };

    private static View.OnClickListener settingsListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Opens the system location settings using appContext, which is set by isGpsEnabled or
            // the constructor, and then closes the prompt.
            appContext.startActivity(intent);
            popup.dismiss();
        }
    };

    /**
     * 입력값 체크(영문대소문자, 숫자, 특수기호)
     */
    public static InputFilter printableFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned
                dest, int dstart, int dend) {
            // The whole inserted text is checked, not just the range from start to end. If any
            // character falls outside space, ASCII letters, digits and the listed punctuation, the
            // entire insertion is dropped.
            Pattern ps = Pattern.compile("^[ a-zA-Z0-9~\\`!@#$%^&*()\\-\\_=\\+\\[\\]\\{\\}:;,.?/<>\\'\"]+$");
            if (!ps.matcher(source).matches()) {
                // Returning an empty string discards the insertion. A deletion, whose source is
                // empty, fails the one-or-more match too, but replacing it with an empty string
                // still deletes.
                return "";
            }
            // Null tells the framework to accept the source unchanged.
            return null;
        }
    };

    /**
     * 입력값 체크(숫자, 영문대소문자)
     */
    public static InputFilter alphanumericFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned
                dest, int dstart, int dend) {
            // For example, typing "a1" is kept, while pasting "a1!" is dropped as a whole because
            // the entire inserted text must be letters and digits.
            Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
            if (!ps.matcher(source).matches()) {
                return "";
            }
            return null;
        }
    };

    /**
     * 입력값 체크(한글)
     */
    public static InputFilter hangulFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned
                dest, int dstart, int dend) {
            // An insertion made only of Hangul jamo or syllables, or an empty one, is replaced
            // with nothing. Any text containing another character is accepted unchanged.
            Pattern ps = Pattern.compile("^[ㄱ-ㅣ가-힣]*$");
            if (ps.matcher(source).matches()) {
                return "";
            }
            return null;
        }
    };

    /**
     * 앞에서부터 지정한 길이만큼 보여주고 나머지는 *로 변경
     *
     * @param target  target 문자열
     * @param options 보여줄 문자열 길이
     * @return 수정된 문자열
     */
    public static String maskString(String target, int options) {
        String print = "";
        // Each character before index options is kept and every later one becomes "*", for example
        // ("123456", 2) gives "12****". An options value of 0 or less masks everything, and a
        // value at or above the length returns the text unchanged.
        for (int i = 0; i < target.length(); i++) {
            if (i < options) {
                print += target.substring(i, i + 1);
            } else {
                print += "*";
            }
        }
        return print;
    }

    /**
     * 결제 entry mode 정보
     *
     * @param mode    entry mode type
     * @param imgView entry mode icon을 나타낼 ImageView
     */
    public static void setEntryModeIcon(int mode, ImageView imgView) {
        // Codes 1, 2 and 3 select the swipe, barcode and manual icons. Any other code also shows
        // the barcode icon and logs the unexpected value.
        switch (mode) {
            case 1:
                imgView.setImageResource(R.drawable.e_mem_swipe);
                break;
            case 2:
                imgView.setImageResource(R.drawable.e_mem_barc);
                break;
            case 3:
                imgView.setImageResource(R.drawable.e_mem_manual);
                break;
            default:
                imgView.setImageResource(R.drawable.e_mem_barc);
                Logger.debug(tag, "setBrandLogoImg : " + mode);
                break;
        }
    }

    /**
     * 바코드 타입별 zxing 바코드 타입 매칭
     *
     * @param type    바코드 타입 resultType
     * @param codeLen 바코드 길이
     * @return zxing 바코드 타입
     */
    public static BarcodeFormat toBarcodeFormat(int type, int codeLen) {
        // CODE_128 is the default, so types that are not listed below, such as 9 from
        // barcodeTypeOf, are drawn as CODE_128.
        BarcodeFormat result = BarcodeFormat.CODE_128;

        switch (type) {
            case 5:
                result = BarcodeFormat.CODABAR;
                break;

            case 6:
                // The code length chooses between the short and full forms: length 8 gives UPC_E,
                // and any other length, such as 12, gives UPC_A.
                if (codeLen == 8) {
                    result = BarcodeFormat.UPC_E;
                } else {
                    result = BarcodeFormat.UPC_A;
                }
                break;

            case 7:
                result = BarcodeFormat.CODE_39;
                break;
            case 8:
                result = BarcodeFormat.CODE_93;
                break;
            case 2:
                result = BarcodeFormat.CODE_128;
                break;
            case 4:
                // Likewise, length 8 gives EAN_8 and any other length, such as 13, gives EAN_13.
                // For example, barcodeTypeOf("EAN_13") returns 4, which maps back here.
                if (codeLen == 8) {
                    result = BarcodeFormat.EAN_8;
                } else {
                    result = BarcodeFormat.EAN_13;
                }
                break;
        }

        return result;
    }

    /**
     * 바코드 타입별 resultType 매칭
     *
     * @param type 바코드 타입
     * @return resultType
     */
    public static int barcodeTypeOf(String type) {
        // Unknown names fall back to 2, the same code used for CODE_128.
        int result = 2;

        // Substring tests are applied in this order and the first hit wins, so "EAN_8" and
        // "EAN_13" both give 4, and "UPC_A" and "UPC_E" both give 6.
        if (type.contains("CODE_128")) {
            result = 2;
        } else if (type.contains("EAN")) {
            result = 4;
        } else if (type.contains("CODABAR")) {
            result = 5;
        } else if (type.contains("UPC")) {
            result = 6;
        } else if (type.contains("CODE_39")) {
            result = 7;
        } else if (type.contains("CODE_93")) {
            result = 8;
        } else if (type.contains("ITF")) {
            result = 9;
        }
        return result;
    }

    /**
     * 팝업을 닫는다.
     */
    public static View.OnClickListener closeListener = new View.OnClickListener() {
        // Public so that showConnectionLostDialog can pass it. It closes whatever dialog popup
        // holds when it is clicked.
        public void onClick(View view) {
            popup.dismiss();
        }
    };

    /**
     * 연결 끊김 팝업을 보여준다. 이미 팝업이 보이는 중이면 다시 띄우지 않는다.
     */
    public static void showConnectionLostDialog(Context context) {
        // Any dialog already on screen in the shared slot, including the GPS prompt, blocks this
        // one from appearing.
        if (popup != null && popup.isShowing()) {
            return;
        }

        // The new dialog replaces the reference in popup, so closeListener will dismiss this
        // dialog.
        popup = new CustomDialog(context, context.getString(R.string.str_lost_connection_popup_title), context.getString(R.string.str_lost_connection_popup_msg), closeListener, true);
        popup.show();
    }

    /**
     * String 리소스가 숫자형인지 여부 판별
     *
     * @param num
     */
    public static boolean isNumeric(String num) {
        try {
            // Accepts anything Double.parseDouble accepts, such as "12.5", "1e3", "NaN" or " 7 "
            // with surrounding whitespace. "abc" returns false, and a null argument throws
            // NullPointerException because it is not caught here.
            Double.parseDouble(num);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }


    /**
     * 권한이 거절되었는지 확인하고 권한 설정이 안되어있다면 다시 permission 요청
     *
     * @param context
     * @param permission 요청한 permission
     * @return permission 거부 상태면 true, 허용되었다면 false
     */
    public static boolean checkPermissionDenied(final Context context, String permission) {
        Logger.debug(tag, "PermissionDeniedCheck permission : " + permission);
        Logger.debug(tag, "PermissionDeniedCheck permission : " + permission);

        // A granted permission returns false straight away. Every denied case returns true,
        // whether a new request is made or the user is sent to settings.
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
            // Permission 거절상태
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)
                    || !MyApplication.prefs.getBoolean("PERMISSION_REQUESTED_" + permission, false)) {

                Logger.debug(tag, "PermissionDeniedCheck 거절만 누른경우 : " + permission);
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after "don't ask again", so the first request made here is remembered: only a
                // permission already requested takes the settings path below.
                MyApplication.prefs.edit().putBoolean("PERMISSION_REQUESTED_" + permission, true).commit();
                // The result arrives in the calling Activity's onRequestPermissionsResult with
                // request code 1000.
                ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, 1000);
            } else {
                // 권한요청시 다시보지 않기를 체크하여 permission 요청창이 띄워지지 않는경우
                Logger.debug(tag, "PermissionDeniedCheck 다시 보지 않기에 체크를 했을 경우 : " + permission);
                showCustomToast(context, context.getString(R.string.str_wrong), context.getString(R.string.str_permissions_check_msg), context.getResources().getDrawable(R.drawable.img_errorscopy_2));

                // 2초후에 앱 설정화면으로 이동
                Handler handler = new Handler();
                // The Handler is tied to the calling thread's looper, so this must be called on a
                // thread that has one, such as the main thread. The 2000 ms delay lets the toast
                // be read before settings open.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package URI opens this app's own details page in the system
                        // settings.
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                    }
                }, 2000);
            }
            return true;
        }
        return false;
    }


    /**
     * EditText에 Focus가 갔을 경우 테투리 Background 처리
     *
     * @param context
     * @param editText
     */
    public static void attachFocusValidator(final Context context, final EditText editText) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // Validation runs only when a field loses focus; gaining focus changes nothing.
                if (!hasFocus) {

                    switch (view.getId()) {
                        case R.id.login_email:  // 아이디
                            // The field fails when it is empty, contains only whitespace, or is
                            // not a valid email. For example, "  " and "a@" both get the failed
                            // background.
                            if (editText.getText().length() == 0 || "".equals(editText.getText().toString().trim()) || !EcardUtils.isValidEmail(editText.getText())) {
                                editText.setBackground(context.getResources().getDrawable(R.drawable.edittext_failed_bg));
                            } else {
                                editText.setBackground(context.getResources().getDrawable(R.drawable.edittext_bg));
                            }
                            break;

                        case R.id.login_pw:     // 패스워드
                            if (editText.getText().length() == 0 || "".equals(editText.getText().toString().trim())) {
                                editText.setBackground(context.getResources().getDrawable(R.drawable.edittext_failed_bg));
                            } else {
                                editText.setBackground(context.getResources().getDrawable(R.drawable.edittext_bg));
                            }
                            break;

                        case R.id.signup_email:  // 이메일
                            if (editText.getText().length() == 0 || "".equals(editText.getText().toString().trim()) || !EcardUtils.isValidEmail(editText.getText())) {
                                editText.setBackground(context.getResources().getDrawable(R.drawable.edittext_failed_bg));
                            } else {
                                editText.setBackground(context.getResources().getDrawable(R.drawable.edittext_bg));
                            }
                            break;

                        case R.id.signup_first: // FIRST NAME
                            if (editText.getText().length() == 0 || "".equals(editText.getText().toString().trim())) {
                                editText.setBackground(context.getResources().getDrawable(R.drawable.edittext_failed_bg));
                            } else {
                                // On success the name fields get no background at all, matching
                                // what watchTextBackground gives them.
                                editText.setBackground(null);
                            }
                            break;

                        case R.id.signup_last:  // LAST NAME
                            if (editText.getText().length() == 0 || "".equals(editText.getText().toString().trim())) {
                                editText.setBackground(context.getResources().getDrawable(R.drawable.edittext_failed_bg));
                            } else {
                                editText.setBackground(null);
                            }
                            break;

                        case R.id.signup_number2:   // 휴대폰번호
                            if (editText.getText().length() == 0 || "".equals(editText.getText().toString().trim())) {
                                editText.setBackground(context.getResources().getDrawable(R.drawable.edittext_failed_bg));
                            } else {
                                editText.setBackground(context.getResources().getDrawable(R.drawable.edittext_bg));
                            }
                            break;

                        case R.id.signup_pw:    // 비밀번호
                            // The password fails at 4 characters or fewer, so "abcd" fails and
                            // "abcde" passes. Five spaces also fail because the trimmed text is
                            // empty.
                            if (editText.getText().length() <= 4 || "".equals(editText.getText().toString().trim())) {
                                editText.setBackground(context.getResources().getDrawable(R.drawable.edittext_failed_bg));
                            } else {
                                editText.setBackground(context.getResources().getDrawable(R.drawable.edittext_bg));
                            }
                            break;

                        // Fields whose id is not listed in this switch are left untouched.
                        case R.id.signup_spinner_hint:
                            if (editText.getText().length() == 0 || "".equals(editText.getText().toString().trim())) {
                                editText.setBackground(context.getResources().getDrawable(R.drawable.edittext_failed_bg));
                            } else {
                                editText.setBackground(context.getResources().getDrawable(R.drawable.edittext_bg));
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * 현재 top activity 확인
     */
    public static boolean isTopActivity(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first task returned is inspected; an empty list would make get(0) throw.
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        // Compares the package of that task's top activity with the given package name, exactly
        // and case-sensitively.
        boolean isRunning = taskInfo.get(0).topActivity.getPackageName().equals(packageName);

        Logger.debug(tag, "isRunningProcess isRunning: " + isRunning);

        return isRunning;
    }
}
