/*
 * Shows the result of a self-care attempt as a dialog, choosing a success or failure variant of
 * the title background, title text and image from the flag given at construction. onCreate dims
 * the window behind the dialog, inflates the layout, applies the chosen variant and connects the
 * OK button to the caller's listener. The listener receives the dialog so it can dismiss it.
 * show() is skipped while the owning activity is finishing.
 */
package kr.co.solvobex.spww.main.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;

public class SelfCareResultDialog extends Dialog {

    public interface ButtonClickListener {
        void onClick(SelfCareResultDialog dialog);
    }

    private BaseActivity activity;
    private boolean isSucceed;
    private ButtonClickListener buttonClickListener;

    public SelfCareResultDialog(BaseActivity activity, boolean isSucceed, ButtonClickListener buttonClickListener) {
        super(activity, R.style.AppTheme_Dialog_Transparent_NoTouchOutside);
        this.activity = activity;
        this.isSucceed = isSucceed;
        this.buttonClickListener = buttonClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            // A fresh LayoutParams replaces the window's attributes, keeping only the dim flag
            // with dimAmount 0.8, which darkens the content behind to 80% of full dimming.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            layoutParams.dimAmount = 0.8f;
            window.setAttributes(layoutParams);
        }

        setContentView(R.layout.dialog_self_care_result);

        View titleContainerLayout = findViewById(R.id.title_container);
        TextView titleTextView = findViewById(R.id.title_text);
        ImageView iconImageView = findViewById(R.id.icon_image);

        if (isSucceed) {
            titleContainerLayout.setBackgroundResource(R.drawable.bg_self_care_result_dialog_succeed);
            titleTextView.setText("휼륭해요!");
            iconImageView.setImageResource(R.drawable.img_self_care_result_succeed_baby);
        } else {
            titleContainerLayout.setBackgroundResource(R.drawable.bg_self_care_result_dialog_failure);
            titleTextView.setText("다음에는 꼭!");
            iconImageView.setImageResource(R.drawable.img_self_care_result_failure_baby);
        }

        // The button does not dismiss the dialog; closing it is left to the listener.
        findViewById(R.id.ok_button).setOnClickListener(view -> {
            buttonClickListener.onClick(this);
        });
    }

    @Override
    public void show() {
        // Showing a dialog on an activity that is finishing can fail with a window-token error, so
        // the call is skipped in that case.
        if (!activity.isFinishing()) {
            super.show();
        }
    }
}
