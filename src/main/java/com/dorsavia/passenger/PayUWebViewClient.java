/*
 * Watches page loads in the payment web view and maps their URLs to activity actions. A URL
 * containing action=cancel cancels the payment, action=return returns from it, and PayUReference
 * shows progress. Every finished page hides progress again. The checks run in that order, so a URL
 * matching several patterns triggers only the first one.
 */
package com.dorsavia.passenger;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorsavia.passenger.util.DebugLog;

/**
 * Redirect payment result back to the host app
 *
 */
class PayUWebViewClient extends WebViewClient {
    final PayUNGAActivity activity;

    PayUWebViewClient(PayUNGAActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        DebugLog.log("SCS", "SCSI ...... PayUNGAActivity / URL starting " + url);
        if (url.contains("action=cancel")) {
            activity.cancelPayment();
        } else if (url.contains("action=return")) {
            activity.returnFromPayment();
        } else if (url.contains("PayUReference")) {
            DebugLog.log("SCS", "SCSI ...... WebView started");
            activity.showProgress();
        }
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        DebugLog.log("SCS", "SCSI ...... WebView finished");
        activity.hideProgress();
    }
}
