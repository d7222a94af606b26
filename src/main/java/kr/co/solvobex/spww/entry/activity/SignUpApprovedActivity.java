/*
 * Screen for approved users who have not finished the first survey. Its button opens survey type
 * 1, the button's label and color show whether the survey has started, and the screen closes when
 * survey completion is announced.
 */
package kr.co.solvobex.spww.entry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.activity.SurveyActivity;
import kr.co.solvobex.spww.common.model.User;
import kr.co.solvobex.spww.common.util.Events;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignUpApprovedActivity extends BaseActivity {

  private Button surveyButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_sign_up_approved);

    surveyButton = findViewById(R.id.survey_button);

    surveyButton.setOnClickListener(view -> {
      openSurveyActivity();
    });

    initConsecutiveBackPressDetector();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Refreshing in onResume picks up status changes made while SurveyActivity was in front.
    updateSurveyButtonUI();
  }

  private void updateSurveyButtonUI() {
    if (User.getInstance().survey1Status.equalsIgnoreCase("TODO")) {
      surveyButton.setText("설문 시작하기");
      surveyButton.setBackgroundResource(R.drawable.round_corner_rect_31b589);
    } else {
      surveyButton.setText("설문 이어서하기");
      surveyButton.setBackgroundResource(R.drawable.round_corner_rect_3e5c89);
    }
  }

  private void openSurveyActivity() {
    Intent intent = new Intent(this, SurveyActivity.class);
    intent.putExtra("survey_type", 1);
    startActivity(intent);
  }

  /**
   * Finishing on completion keeps this screen off the back stack once the survey is done.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(Events.Survey1DidFinish event) {
    finish();
  }
}
