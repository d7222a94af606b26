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
            new BellDialog((BaseActivity) context, "워킹예비맘 임신관리", message, d -> {
                d.dismiss();
                result.confirm();
            }).show();
            // Returning true claims the alert, so the dialog's button must confirm the JsResult or
            // the page's script stays blocked.
            return true;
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
            new BellDialog((BaseActivity) context, "워킹예비맘 임신관리", message, new BellDialog.DoubleButtonClickListener() {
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
            }).show();
            return true;
        }
        return false;
    }

}
