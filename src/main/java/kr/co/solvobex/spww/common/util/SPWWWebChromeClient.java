package kr.co.solvobex.spww.common.util;

import android.content.Context;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.view.BellDialog;

public class SPWWWebChromeClient extends WebChromeClient {

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Context context = view.getContext();
        if (context instanceof BaseActivity) {
            BellDialog bellDialog = new BellDialog((BaseActivity) context, "워킹예비맘 임신관리", message, d -> {
                d.dismiss();
                result.confirm();
            });
            bellDialog.show();
            // Returning true claims the alert, so the dialog's button must confirm the JsResult or
            // the page's script stays blocked. A dialog that could not be shown (e.g. the activity
            // is finishing) leaves the alert to the WebView.
            return bellDialog.isShowing();
        }
        // Outside a BaseActivity, returning false leaves the WebView to show its default dialog.
        return false;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        Context context = view.getContext();
        if (context instanceof BaseActivity) {
            // Yes confirms and No cancels, so the page's confirm() returns true or false
            // accordingly.
            BellDialog bellDialog = new BellDialog((BaseActivity) context, "워킹예비맘 임신관리", message, new BellDialog.DoubleButtonClickListener() {
                @Override
                public void onYesClick(BellDialog dialog) {
                    dialog.dismiss();
                    result.confirm();
                }

                @Override
                public void onNoClick(BellDialog dialog) {
                    dialog.dismiss();
                    result.cancel();
                }
            });
            bellDialog.show();
            return bellDialog.isShowing();
        }
        return false;
    }

}
