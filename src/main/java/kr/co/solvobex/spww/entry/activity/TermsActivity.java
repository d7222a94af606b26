/*
 * Shows the legal terms page in a WebView, loading a fixed address through the app's own
 * WebViewClient, with a back button that closes the screen.
 */
package kr.co.solvobex.spww.entry.activity;

import android.os.Bundle;
import android.webkit.WebView;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.util.SPWWWebViewClient;

public class TermsActivity extends BaseActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        findViewById(R.id.nav_back_button).setOnClickListener((v) -> finish());

        WebView webView = findViewById(R.id.web_view);
        // Set before loadUrl so that the first page load already goes through this client.
        webView.setWebViewClient(new SPWWWebViewClient());
        webView.loadUrl("https://pilot.app.example/legal");
    }
}
