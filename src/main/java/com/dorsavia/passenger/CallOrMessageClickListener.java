package com.dorsavia.passenger;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.cabmeapp.android.passenger.R;

/**
 * Implement the click listener of call / message
 *
 */
class CallOrMessageClickListener implements View.OnClickListener {

    final MainActivity activity;

    CallOrMessageClickListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Both actions read the driver phone from trackedBooking, which must have a driver.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_contact_driver_call:
                Intent dial = new Intent(Intent.ACTION_DIAL);
                dial.setData(Uri.parse("tel:" + activity.trackedBooking.getDriver().getPhone()));
                try {
                    // Starting the dialer is guarded because no app may handle ACTION_DIAL.
                    activity.startActivity(dial);
                } catch (Exception e) {
                    utilslib.Log2.logException("[LEFT MENU FRAGMENT] error calling support", e);
                }
                break;
            case R.id.tv_contact_driver_message:
                // create intent for showing sms alert asking which app to be used
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setData(Uri.parse("sms:"));
                sendIntent.putExtra("address", activity.trackedBooking.getDriver().getPhone());
                // setType after setData clears the data Uri in Intent, so the number travels only
                // in the "address" extra.
                sendIntent.setType("vnd.android-dir/mms-sms");
                try {
                    // guarded like the dialer: no app may handle this type
                    activity.startActivity(sendIntent);
                } catch (Exception e) {
                    utilslib.Log2.logException("[LEFT MENU FRAGMENT] error sending a message", e);
                }
                break;
            default:
                break;
        }
        // The contact dialog is cancelled whichever view was clicked.
        if (activity.contactDialog != null)
            activity.contactDialog.cancel();
    }

}
