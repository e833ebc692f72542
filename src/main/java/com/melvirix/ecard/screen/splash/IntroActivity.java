/*
 * Runs a four-page intro in a ViewPager with one button. The button steps forward a page at a time
 * and, on the last page, records in shared preferences that the intro was seen and opens the login
 * screen. The page-change listener keeps the selected index in mIntroPagerPoint, which the button
 * reads to decide between stepping and finishing. The same listener swaps the button label and
 * shows a second view only on the last page. That second view opens a web view screen with
 * PrefsHelper-encoded extras and leaves this screen on the back stack.
 */
package com.melvirix.ecard.screen.splash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.util.PrefsHelper;
import com.melvirix.ecard.screen.LoginActivity;
import com.melvirix.ecard.screen.WebViewActivity;

public class IntroActivity extends AppCompatActivity {

    private static final String TAG = "IntroActivity";

    private ViewPager intro_pager;
    /**
     * Stays -1 until onPageSelected fires, which doesn't happen for the first page shown, so any
     * value other than 3 makes the button step forward.
     */
    private int mIntroPagerPoint = -1;
    private Button bpay_start_btn;
    private TextView bpay_experience_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        intro_pager = (ViewPager) findViewById(R.id.intro_pager);
        intro_pager.setAdapter(new PagerAdapterClass(getApplicationContext()));
        bpay_start_btn = (Button) findViewById(R.id.bpay_start_btn);
        bpay_experience_btn = (TextView) findViewById(R.id.bpay_experience_btn);

        bpay_start_btn.setOnClickListener(mPagerListener);
        bpay_experience_btn.setOnClickListener(mExperienceListener);

        // With four pages, a limit of 3 keeps every page alive once created, since all the others
        // are within three of any current page.
        intro_pager.setOffscreenPageLimit(3);
        intro_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                mIntroPagerPoint = position;

                // Index 3 is the last page because getCount returns 4; the label and the second
                // view depend on this check.
                if(position == 3) {
                    bpay_experience_btn.setVisibility(View.VISIBLE);
                    bpay_start_btn.setText(R.string.intro_lets_start);
                } else {
                    bpay_experience_btn.setVisibility(View.INVISIBLE);
                    bpay_start_btn.setText(R.string.btn_next);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });


    }

    private class PagerAdapterClass extends PagerAdapter {

        private LayoutInflater mInflater;
        public PagerAdapterClass(Context c) {
            super();

            mInflater = LayoutInflater.from(c);

        }

        @Override
        public int getCount() {

            return 4;

        }

        @Override
        public Object instantiateItem(View pager, int position) {

            View v = null;

            if(position == 0) {
                v = mInflater.inflate(R.layout.intro_viewpager_one, null);
                bpay_start_btn.setText(R.string.btn_next);
            } else if(position == 1)    {
                v = mInflater.inflate(R.layout.intro_viewpager_two, null);
                bpay_start_btn.setText(R.string.btn_next);
            }  else if(position == 2)   {
                v = mInflater.inflate(R.layout.intro_viewpager_three, null);
                bpay_start_btn.setText(R.string.btn_next);
            } else {
                v = mInflater.inflate(R.layout.intro_viewpager_four, null);
            }
            ((ViewPager) pager).addView(v, 0);

            return v;
        }

        @Override
        public void destroyItem(View pager, int position, Object view) {
            ((ViewPager) pager).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View pager, Object obj) {
            return pager == obj;
        }



        @Override
        public void startUpdate(View container) {}

        @Override
        public void finishUpdate(View container) {}
        @Override
        public Parcelable saveState() {
            // Returning null means the adapter keeps no state of its own across saves.
            return null;
        }
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}
    }



    private View.OnClickListener mPagerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if(mIntroPagerPoint == 3) {
                MyApplication.editor = MyApplication.prefs.edit();
                // Writes the IntroSkip flag that SplashActivity reads on later launches, after
                // which startup goes to login or auto-login instead of here.
                MyApplication.editor.putBoolean("IntroSkip", true).commit();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                // Finishing keeps the intro off the back stack behind the login screen.
                finish();
            } else {
                // setCurrentItem triggers onPageSelected, which updates mIntroPagerPoint and the
                // label before the next click.
                intro_pager.setCurrentItem(intro_pager.getCurrentItem() + 1);
            }

        }
    };

    private View.OnClickListener mExperienceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            intent.putExtra("url", PrefsHelper.encodeString("https://intro.example"));
            intent.putExtra("title", PrefsHelper.encodeString(getResources().getString(R.string.intro_try_bpay)));
            intent.putExtra("TryBpay", PrefsHelper.encodeBoolean(true));
            // This activity isn't finished, so Back from the web view returns to the intro.
            startActivity(intent);
        }
    };

}
