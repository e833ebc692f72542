/*
 * Checks WebViewActivity as two screens open it. open asserts that the started intent targets
 * WebViewActivity and builds the activity from that intent. loaded reads, through the Robolectric
 * shadow, the last URL the WebView was asked to load. Opened from the intro, the page shows
 * without the agree bar; opened from sign-up's terms button, the agree bar shows and closing
 * through it finishes the screen.
 */
package com.melvirix.ecard.screen;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvirix.ecard.R;
import com.melvirix.ecard.screen.splash.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-app browser as the intro and the sign-up screen open it. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static WebViewActivity open(Intent i) {
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
    }

    private static String loaded(WebViewActivity w) {
        // The shadow records the requested URL, so the test needs no network.
        return shadowOf((WebView) w.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void introTryLinkShowsThePageWithoutAgreeButton() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The start button is clicked three times before the try button becomes visible, as the
        // next assertion checks.
        for (int i = 0; i < 3; i++) intro.findViewById(R.id.bpay_start_btn).performClick();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.bpay_experience_btn).getVisibility());
        intro.findViewById(R.id.bpay_experience_btn).performClick();
        WebViewActivity w = open(Screens.started());
        assertEquals("https://intro.example", loaded(w));
        assertEquals(intro.getString(R.string.intro_try_bpay), ((TextView) w.findViewById(R.id.act_title)).getText().toString());
        assertEquals(View.GONE, w.findViewById(R.id.agree_btn_layout).getVisibility());
    }

    @Test
    public void signUpTermsShowAgreeButtonThatCloses() {
        SignUpActivity s = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        s.findViewById(R.id.terms_btn).performClick();
        WebViewActivity w = open(Screens.started());
        assertEquals("https://service.example/page/rule_agree.html", loaded(w));
        assertEquals(View.VISIBLE, w.findViewById(R.id.agree_btn_layout).getVisibility());
        w.findViewById(R.id.agree_btn).performClick();
        // isFinishing being true shows that the agree button finished the activity.
        assertTrue(w.isFinishing());
    }
}
