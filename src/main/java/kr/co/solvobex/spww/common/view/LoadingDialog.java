package kr.co.solvobex.spww.common.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import kr.co.solvobex.spww.R;

/**
 * A progress indicator over the screen that neither back nor a touch outside dismisses; only the
 * owner's dismiss closes it.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.AppTheme_Dialog_Transparent_NoTouchOutside);
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }
}
