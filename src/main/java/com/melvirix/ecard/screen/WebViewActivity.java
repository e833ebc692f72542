/*
 * Shows a web page in a WebView under a title, both taken from intent extras encoded by
 * PrefsHelper. A built-in default page is used when the url extra decodes to null or an empty
 * string. JavaScript, overview layout with a wide viewport, and pinch zoom without on-screen
 * controls are enabled, and pages come from the cache when present. Any SSL certificate error
 * cancels the load. The agree button row is hidden when TryBpay decodes to true, and both that
 * button and the back arrow simply finish the activity.
 */
package com.melvirix.ecard.screen;

import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvirix.ecard.R;
import com.melvirix.ecard.util.PrefsHelper;

public class WebViewActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = getClass().getSimpleName();

    private ImageView act_back_btn;
    private TextView act_title;
    private WebSettings web_view_setting;
    private WebView web_view;

    private String WebViewURL;
    private String WebViewTitle;

    // 약관 동의하기 버튼
    private Button agree_btn;
    // 약관 동의하기 버튼 감싸고 있는 layout
    private LinearLayout agree_btn_layout;

    /**
     * Set from the TryBpay extra; when true, the agree button row is hidden.
     */
    private boolean Try_check = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        act_title = (TextView) findViewById(R.id.act_title);

        act_back_btn = (ImageView) findViewById(R.id.act_back_btn);

        // 약관 동의하기 버튼
        agree_btn_layout = (LinearLayout) findViewById(R.id.agree_btn_layout);
        agree_btn = (Button) findViewById(R.id.agree_btn);

        web_view = (WebView) findViewById(R.id.web_view);

        // SSL 에러 핸들러: 인증서 오류 시 연결 취소
        web_view.setWebViewClient(new WebViewClient() {
            // Cancelling stops the page load whenever the certificate fails validation, instead of
            // proceeding.
            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                sslErrorHandler.cancel();
            }
        });
        web_view.setWebChromeClient(new WebChromeClient());
        // Called on the WebView's settings before web_view_setting is assigned; both calls act on
        // the same settings.
        web_view.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        web_view_setting = web_view.getSettings();
        web_view_setting.setJavaScriptEnabled(true);
        web_view_setting.setLoadWithOverviewMode(true);
        web_view_setting.setUseWideViewPort(true);
        web_view_setting.setBuiltInZoomControls(true);
        web_view_setting.setSupportZoom(true);
        web_view_setting.setDisplayZoomControls(false);

        // 약관 동의하기 리스너 붙이기
        agree_btn.setOnClickListener(this);
        // 뒤로 가기 버튼 ( ActionBar 왼쪽에 있는 Button )
        act_back_btn.setOnClickListener(this);

        // Intent 값 받기 : 띄울 웹페이지 URL
        WebViewURL = PrefsHelper.decodeString(getIntent().getStringExtra("url"));
        WebViewTitle = PrefsHelper.decodeString(getIntent().getStringExtra("title"));

        // The false fallback keeps the agree row visible whenever decodeBoolean falls back.
        Try_check = PrefsHelper.decodeBoolean(getIntent().getStringExtra("TryBpay"),false);
        act_title.setText(WebViewTitle);

        if (Try_check){
            agree_btn_layout.setVisibility(View.GONE);
        }else {
            agree_btn_layout.setVisibility(View.VISIBLE);
        }


        // WebView 가 표시할 URL 설정
        // 설정되어 있지 않으면 default URL로 설정
        if ( (WebViewURL==null) || "".equals(WebViewURL)){
            // Covers both a null and an empty decoded url.
            WebViewURL = "http://company.example/home/index.html";
        }

        // LOAD_CACHE_ELSE_NETWORK uses cached content even if it has expired, and goes to the
        // network only when nothing is cached.
        web_view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        web_view.loadUrl(WebViewURL);
    }

    @Override
    public void onClick(View view) {

        switch(view.getId()){
            // ActionBar 좌측 상단의 Back Button ( <--- )
            case R.id.act_back_btn:
                finish();
                break;
            // 약관 동의하기
            case R.id.agree_btn:
                // Agreeing only finishes the activity; no result is set for the caller.
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // 뒤로 가기 버튼 눌러도 화면 종료
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
