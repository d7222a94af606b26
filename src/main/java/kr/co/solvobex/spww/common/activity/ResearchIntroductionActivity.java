/*
 * Displays the research introduction web page in a WebView driven by the app's own WebViewClient,
 * with a back button that closes the screen.
 */
package kr.co.solvobex.spww.common.activity;

import android.os.Bundle;
import android.webkit.WebView;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.util.SPWWWebViewClient;

/**
 * 연구 소개를 보여주는 액티비티 클래스입니다.
 */
public class ResearchIntroductionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_research_introduction);

        findViewById(R.id.nav_back_button).setOnClickListener(view -> finish());

        WebView researchView = findViewById(R.id.web_view);
        researchView.setWebViewClient(new SPWWWebViewClient());
        researchView.loadUrl("https://pilot.app.example/research/introduce");
    }
}
