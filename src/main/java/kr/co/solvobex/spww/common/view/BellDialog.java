/*
 * Builds a modal alert dialog with a title bar and icon styled by DialogType, a title, a message,
 * and either one button or a yes/no pair. Constructors only store values. Views are inflated and
 * filled in onCreate, which Dialog runs when the dialog is first shown. onCreate picks the layout
 * from the stored listeners: a non-null single-button listener selects the one-button form, and
 * otherwise the double-button listener is wired to yes and no. Clicks pass the dialog to the
 * listener without dismissing it, so each listener must dismiss the dialog itself.
 */
package kr.co.solvobex.spww.common.view;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;

public class BellDialog extends Dialog {

    /**
     * Selects the title background and icon in onCreate. INFO shares the default branch, so it is
     * also the fallback styling.
     */
    public enum DialogType {
        INFO,
        WARN,
        ERROR
    }

    public interface SingleButtonClickListener {
        void onClick(BellDialog dialog);
    }

    public interface DoubleButtonClickListener {
        void onYesClick(BellDialog dialog);
        void onNoClick(BellDialog dialog);
    }

    /**
     * Held so show() can skip showing once this activity is finishing.
     */
    private BaseActivity activity;
    private DialogType type;
    private String title;
    private String message;
    private String singleButtonTitle;
    /**
     * Non-null only through the single-button constructors. Its presence is what makes onCreate
     * choose the one-button layout.
     */
    private SingleButtonClickListener singleButtonClickListener;
    private String yesButtonTitle;
    private String noButtonTitle;
    /**
     * Used only when singleButtonClickListener is null. onCreate calls it without a null check.
     */
    private DoubleButtonClickListener doubleButtonClickListener;

    public BellDialog(BaseActivity activity, String title, String message, SingleButtonClickListener singleButtonClickListener) {
        this(activity, DialogType.INFO, title, message, singleButtonClickListener);
    }

    public BellDialog(BaseActivity activity, DialogType type, String title, String message, SingleButtonClickListener singleButtonClickListener) {
        // An empty button title makes onCreate fall back to the label "확인".
        this(activity, type, title, message, "", singleButtonClickListener);
    }

    public BellDialog(BaseActivity activity, DialogType type, String title, String message, String singleButtonTitle, SingleButtonClickListener singleButtonClickListener) {
        super(activity, R.style.AppTheme_Dialog_Transparent_NoTouchOutside);
        this.activity = activity;
        this.type = type;
        this.title = title;
        this.message = message;
        this.singleButtonTitle = singleButtonTitle;
        this.singleButtonClickListener = singleButtonClickListener;
    }

    public BellDialog(BaseActivity activity, String title, String message, DoubleButtonClickListener doubleButtonClickListener) {
        this(activity, DialogType.INFO, title, message, doubleButtonClickListener);
    }

    public BellDialog(BaseActivity activity, DialogType type, String title, String message, DoubleButtonClickListener doubleButtonClickListener) {
        // Empty yes and no titles make onCreate use the labels "확인" and "취소".
        this(activity, type, title, message, "", "", doubleButtonClickListener);
    }

    /**
     * Leaves singleButtonClickListener null, which routes onCreate to the yes/no layout.
     */
    public BellDialog(BaseActivity activity, DialogType type, String title, String message, String yesButtonTitle, String noButtonTitle, DoubleButtonClickListener doubleButtonClickListener) {
        super(activity, R.style.AppTheme_Dialog_Transparent_NoTouchOutside);
        this.activity = activity;
        this.type = type;
        this.title = title;
        this.message = message;
        this.yesButtonTitle = yesButtonTitle;
        this.noButtonTitle = noButtonTitle;
        this.doubleButtonClickListener = doubleButtonClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            // A fresh LayoutParams replaces the window's attributes wholesale. The only change
            // made here is dimming the content behind the dialog to 0.8.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = 0.8f;
            window.setAttributes(params);
        }

        setContentView(R.layout.dialog_bell);

        View titleContainer = findViewById(R.id.title_container);
        ImageView iconImage = findViewById(R.id.icon_image);
        switch (type) {
            case WARN:
                titleContainer.setBackgroundResource(R.drawable.bg_bell_dialog_warn);
                iconImage.setImageResource(R.drawable.ic_bell_warn);
                break;
            case ERROR:
                titleContainer.setBackgroundResource(R.drawable.bg_bell_dialog_error);
                iconImage.setImageResource(R.drawable.ic_bell_error);
                break;
            default:
                titleContainer.setBackgroundResource(R.drawable.bg_bell_dialog_info);
                iconImage.setImageResource(R.drawable.ic_bell_info);
                break;
        }
        TextView titleText = findViewById(R.id.title_text);
        titleText.setText(title);
        TextView messageText = findViewById(R.id.message_text);
        messageText.setText(message);

        Button singleButton = findViewById(R.id.single_button);
        View doubleButtonContainer = findViewById(R.id.double_button_container);
        // Both button layouts live in one layout file. The branch hides whichever one is not used.
        if (singleButtonClickListener != null) {
            singleButton.setVisibility(View.VISIBLE);
            doubleButtonContainer.setVisibility(View.GONE);
            // TextUtils.isEmpty treats null and "" alike, so either value gives the default label.
            if (!TextUtils.isEmpty(singleButtonTitle)) {
                singleButton.setText(singleButtonTitle);
            } else {
                singleButton.setText("확인");
            }
            // The click only forwards to the listener; the dialog stays open until the listener
            // dismisses it.
            singleButton.setOnClickListener(v -> {
                singleButtonClickListener.onClick(this);
            });

        } else {
            singleButton.setVisibility(View.GONE);
            doubleButtonContainer.setVisibility(View.VISIBLE);
            Button yesButton = findViewById(R.id.yes_button);
            if (!TextUtils.isEmpty(yesButtonTitle)) {
                yesButton.setText(yesButtonTitle);
            } else {
                yesButton.setText("확인");
            }
            Button noButton = findViewById(R.id.no_button);
            if (!TextUtils.isEmpty(noButtonTitle)) {
                noButton.setText(noButtonTitle);
            } else {
                noButton.setText("취소");
            }
            // The views are looked up again by id here. They are the same yes and no buttons whose
            // labels were set above.
            findViewById(R.id.yes_button).setOnClickListener(v -> {
                doubleButtonClickListener.onYesClick(this);
            });
            findViewById(R.id.no_button).setOnClickListener(v -> {
                doubleButtonClickListener.onNoClick(this);
            });
        }
    }

    /*
     * Shows only while the activity is alive; errors while showing are logged instead of thrown.
     */
    @Override
    public void show() {
        if (activity != null && !activity.isFinishing()) {
            try {
                super.show();
            } catch (Exception e) {
                Log.e("BellDialog", "BellDialog show error", e);
            }
        }
    }

    /**
     * Skipping super ignores the back key. A listener that never dismisses the dialog therefore
     * leaves it on screen.
     */
    @Override
    public void onBackPressed() {
        // do nothing.
    }
}
