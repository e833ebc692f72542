/*
 * Shows the report-lost screen, whose button opens the lost-card web page in WebViewActivity,
 * while the back button closes it.
 */
package com.melvirix.ecard.screen.sidemenu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvirix.ecard.R;
import com.melvirix.ecard.common.ScreenTracker;
import com.melvirix.ecard.screen.WebViewActivity;
import com.melvirix.ecard.util.PrefsHelper;

public class ReportLostActivity extends AppCompatActivity implements View.OnClickListener{

    private String TAG = getClass().getSimpleName();

    /* 상단 === Start */
    //타이틀 바 백버튼(좌)
    private ImageView act_back_btn;
    //타이틀 바 텍스트
    private TextView act_title;
    /* 상단 === End */

    /* 하단 === Start */
    private Button lost_btn;
    /* 하단 === End */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_lost);

        /* 상단 === Start */
        //타이틀 바 백버튼(좌)
        act_back_btn = (ImageView) findViewById(R.id.act_back_btn);
        act_back_btn.setOnClickListener(this);
        //타이틀 바 텍스트
        act_title = (TextView) findViewById(R.id.act_title);
        // Sets the title bar text from the report_lost_title resource.
        act_title.setText(this.getResources().getString(R.string.report_lost_title));
        /* 상단 === End */

        /* 하단 === Start */
        lost_btn = (Button) findViewById(R.id.lost_btn);
        lost_btn.setOnClickListener(this);
        /* 하단 === End */

        ScreenTracker.track("3.1.3.Lost report");
    }

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.act_back_btn :

			onBackPressed();
		
            break;
        case R.id.lost_btn :

            // Each extra is encoded with PrefsHelper, as other screens in this package do for
            // intent extras: the page URL, the title taken from the button's label string, and a
            // TryBpay flag of true.
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", PrefsHelper.encodeString("https://www.service.example/web/login?lost_card=lostcard"));
            intent.putExtra("title", PrefsHelper.encodeString(getResources().getString(R.string.str_report_lost_btn)));
            intent.putExtra("TryBpay", PrefsHelper.encodeBoolean(true));
            startActivity(intent);

            break;

		default :
			break;
		}
	}
	
	/**
	 * This and the three lifecycle overrides below only call the superclass.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
