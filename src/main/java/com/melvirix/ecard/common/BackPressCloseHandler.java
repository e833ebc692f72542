/*
 * Holds one piece of state, the time of the last press that showed the notice, and the owning
 * activity forwards every back press to it.
 */
package com.melvirix.ecard.common;

import android.app.Activity;

import com.melvirix.ecard.R;
import com.melvirix.ecard.util.EcardUtils;

/** Back pressed twice within 2 seconds closes the app; the first press shows a notice. */
public class BackPressCloseHandler {

    private final Activity activity;
    private long backKeyPressedTime = 0;

    public BackPressCloseHandler(Activity activity) {
        this.activity = activity;
    }

    public void onBackPressed() {
        // The test is strictly greater: after a notice at t=10000 ms, presses up to exactly 12000
        // close the app, while one at 12001 shows the notice again and restarts the window.
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis();
            EcardUtils.showCustomToast(activity, activity.getString(R.string.str_exit_popup_title),
                    activity.getString(R.string.str_back_button_once_more_to_exit),
                    activity.getResources().getDrawable(R.drawable.img_sucess));
            return;
        }
        // The notice toast is cancelled first so it is not left on screen after finishAffinity
        // closes the task's activities.
        if (EcardUtils.customToast != null) EcardUtils.customToast.cancel();
        activity.finishAffinity();
    }
}
