/*
 * Ties a WebView's page loads to the hosting activity's loading dialog. It shows the dialog when a
 * page starts and dismisses it when the page finishes. It acts only when the WebView's context is
 * a BaseActivity; any other context gets just the default WebViewClient behaviour.
 */
package kr.co.solvobex.spww.common.util;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.solvobex.spww.common.activity.BaseActivity;

public class SPWWWebViewClient extends WebViewClient {

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The superclass runs first, so default handling is kept before the loading dialog is
        // shown.
        super.onPageStarted(view, url, favicon);
        if (view.getContext() instanceof BaseActivity) {
            BaseActivity context = (BaseActivity) view.getContext();
            if (context != null) {
                context.showLoadingDialog();
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Pairs with onPageStarted, closing the loading dialog that the page start opened on the
        // same activity.
        super.onPageFinished(view, url);
        if (view.getContext() instanceof BaseActivity) {
            BaseActivity context = (BaseActivity) view.getContext();
            if (context != null) {
                context.dismissLoadingDialog();
            }
        }
    }

}
