/*
 * Handles the reply to a fare request for a ConfirmBookingActivity. On success it reads the "fare"
 * object and logs it. It parses the object's formatted_total_cost text with the default locale
 * and, when that gives a number, stores it with the locale's currency code as the activity's
 * fareEstimate. It then passes the formatted text to the footer. On an error reply it queues an
 * error notification and posts a BookingEvent of type ERROR that carries the request id. After
 * either branch the progress indicator is hidden and the confirm button is enabled again.
 */
package com.dorsavia.passenger;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.api.ResponseCallback;
import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.event.ResponseEvent;
import com.dorsavia.passenger.model.NotificationMessage;
import com.dorsavia.passenger.model.Fare;

import de.greenrobot.event.EventBus;

import java.util.Currency;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import utilslib.Log2;

class FareResponseListener extends ResponseCallback
{
    final ConfirmBookingActivity activity;

    FareResponseListener(ConfirmBookingActivity activity)
    {
        this.activity = activity;
    }

    @Override
    protected void onResponse(final ResponseEvent res)
    {
        Log2.debug("Received AppEvent: " + res.type);

        if (!res.hasError())
        {
            // A successful body without "fare" leaves fareEstimate and the footer untouched.
            if (res.body.has("fare"))
            {
                final JSONObject fare = res.body.optJSONObject("fare");
                // toString(4) can throw JSONException, so a logging failure is caught here and
                // does not stop the price update.
                try
                {
                    DebugLog.log("SCS", "SCSI ...... ConfirmBookinkActivity / requestFare Response " + (fare != null ? fare.toString(4) : null));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // Stays null when "fare" is not an object, so updateFooterForPrice is then called
                // with null.
                String formattedPrice = null;
                if (fare != null)
                {
                    formattedPrice = fare.optString("formatted_total_cost");
                    final Double priceDouble = DebugLog.parseLocalizedDouble(Locale.getDefault(), formattedPrice);
                    // If the text cannot be parsed, fareEstimate keeps its previous value, but the
                    // footer still gets the raw text.
                    if (priceDouble != null)
                    {
                        String currency = null;
                        try
                        {
                            // Currency.getInstance throws for a locale without a supported
                            // country; the catch leaves currency null, and the Fare is still built
                            // with it.
                            final Currency localeCurrency = Currency.getInstance(Locale.getDefault());
                            if (localeCurrency != null)
                            {
                                currency = localeCurrency.getCurrencyCode();
                            }
                        }
                        catch (Exception e)
                        {
                            final String message = "error in getting currency for locale " + Locale.getDefault();
                            Log2.error(message);
                            DebugLog.logException(e, message);
                        }

                        activity.fareEstimate = new Fare(priceDouble, currency);
                    }
                }
                activity.updateFooterForPrice(formattedPrice);
            }
        }
        else
        {
            Log2.warn("Error with request of type PAPI_LOCATIONS_FARE, requestId =" + res.requestId);
            AppController.getInstance().enqueueNotification(new NotificationMessage(
                            activity.getLocalizedString(R.string.dialog_error_title),
                            res.getErrorMessage(activity.getLocalizedString(R.string.msg_unknown_error_body)),
                            true,
                            3500, res.requestId
            ));

            EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.ERROR, null, res.requestId));
        }

        // Runs on both the success and error paths.
        activity.hideProgress();
        activity.confirmButton.setEnabled(true);
    }
}
