/*
 * Shows the bundled licenses.html asset in a WebView using SPWWWebViewClient, and the back button
 * closes the screen.
 */
package kr.co.solvobex.spww.main.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.util.SPWWWebViewClient;

/**
 * 라이선스 화면
 */

public class LicenseActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        findViewById(R.id.nav_back_button).setOnClickListener(v -> finish());

        WebView webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new SPWWWebViewClient());
        webView.loadUrl("file:///android_asset/licenses.html");
    }

}
