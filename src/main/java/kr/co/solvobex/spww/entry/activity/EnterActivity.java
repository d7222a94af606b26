/*
 * Landing screen of the entry flow: one button opens phone entry, another opens the research
 * introduction, and the screen closes itself once phone verification reports success over the
 * event bus.
 */
package kr.co.solvobex.spww.entry.activity;

import android.os.Bundle;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.activity.ResearchIntroductionActivity;
import kr.co.solvobex.spww.common.util.Events;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EnterActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_enter);

    findViewById(R.id.start_button).setOnClickListener(view -> open(PhoneActivity.class));
    findViewById(R.id.research_introduction_button).setOnClickListener(view -> open(ResearchIntroductionActivity.class));

    initConsecutiveBackPressDetector();
  }

  /**
   * PhoneAuthActivity posts this after the code is verified and the token is saved, so the landing
   * screen leaves the back stack.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(Events.PhoneAuthDidFinish event) {
    finish();
  }
}
