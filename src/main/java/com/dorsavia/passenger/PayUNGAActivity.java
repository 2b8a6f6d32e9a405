/*
 * Shows a payment checkout page in a WebView, loaded from the "payment_url" intent extra, and
 * reports the outcome to the calling activity only through the result code. The back button and
 * the system back key both cancel with RESULT_CANCELED, while returnFromPayment finishes with
 * RESULT_OK.
 */
package com.dorsavia.passenger;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.util.DebugLog;

/**
 * This activity is used to create an env. where a payment checkout page can be viewed.
 */
public class PayUNGAActivity extends BaseActivity {

    private final String cancelMarker = "action=cancel";
    private final String returnMarker = "action=return";
    private final String referenceKey = "PayUReference";
    
    private String paymentUrl = null;
    private String returnUrl = null;
    private String cancelUrl = null;
    
    private Button backButton;
    private WebView paymentWebView;

    /**
     * Built when the activity is constructed, but attached to the WebView only when a payment URL
     * is present.
     */
    private WebViewClient webViewClient = new PayUWebViewClient(this);

    View.OnClickListener clickListener = new PayUCancelClickListener(this);
    
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_payunga;
    }

    @Override
    protected int getRootViewId() {
        return R.id.root_layout_payunga_activity;
    }

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState);
        
        backButton = (Button) findViewById(R.id.bt_payunga_button_back);
        // The activity is its own listener, and its onClick cancels whatever view was clicked, so
        // this button always cancels.
        backButton.setOnClickListener(this);

        // Get URLs from the intent
        paymentUrl = getIntent().getStringExtra("payment_url");
        cancelUrl = getIntent().getStringExtra("cancel_url");
        returnUrl = getIntent().getStringExtra("return_url");
        
        // Update web view
        paymentWebView = (WebView) findViewById(R.id.wv_payunga);
        // With a missing or empty payment_url the WebView stays blank and gets no client, and
        // leaving the screen still works through back or cancel.
        if(!TextUtils.isEmpty(paymentUrl)){
            paymentWebView.loadUrl(paymentUrl);
            paymentWebView.getSettings().setJavaScriptEnabled(true);
            paymentWebView.setWebViewClient(webViewClient);
        }
        
        DebugLog.log("SCS", "SCSI ...... PayUNGAActivity / payment_url " + paymentUrl);
        DebugLog.log("SCS", "SCSI ...... PayUNGAActivity / cancel_url " + cancelUrl);
        DebugLog.log("SCS", "SCSI ...... PayUNGAActivity / return_url " + returnUrl);
    }

    //-------------------------------------------------------------------
    // Button handlers
    //-------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // Cancels without checking which view was clicked.
        cancelPayment();
    }

    @Override
    public void onBackPressed() {
        cancelPayment();
    }

    /**
     * Go back to the previous activity by using the cancelResults
     */
    public void cancelPayment() {
        DebugLog.log("SCS", "SCSI ...... PayUNGAActivity / cancelToPreviousActivity");
        onLeaveScreen();
        // The result is set before finish() so that the caller receives it.
        setResult(Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Go back to the previous activity by using the returnResults. 
     */
    public void returnFromPayment() {
        DebugLog.log("SCS", "SCSI ...... PayUNGAActivity / returnToPreviousActivity");
        onLeaveScreen();
        // RESULT_OK is sent with no data Intent, so the caller gets only the code.
        setResult(Activity.RESULT_OK);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
