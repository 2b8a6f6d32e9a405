/*
 * Background task that starts a fetch of a user's saved cards, choosing the request by what the
 * current fleet settings allow. It first checks that the manager is still running and the account
 * unchanged; if not, or if the fleet allows neither card nor payment-method requests, it posts an
 * ERROR with request id -1 and calls actionDone itself. Otherwise the chosen request gets a
 * FetchCardsCallback for this task, which stores the results and ends the action.
 */
package com.dorsavia.passenger.manager;

import android.os.AsyncTask;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.api.CardRequests;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.model.UserAccount;

import de.greenrobot.event.EventBus;

import java.util.Set;

class FetchCardsTask extends AsyncTask<Void, Void, Void>
{
    final CreditCardManager manager;
    final UserAccount account;

    FetchCardsTask(CreditCardManager manager, UserAccount account)
    {
        this.manager = manager;
        this.account = account;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        final FetchCardsCallback callback = new FetchCardsCallback(this);
        DebugLog.log("SCS",
                "SCSI ...... CCM - CreditCardManager / requestGetAllExistingCards / doInBackground");

        final String passengerId = this.account.getUserId();
        // If the manager is stopped or reports the account changed for this user id, nothing is
        // sent.
        if(manager.isStopped() || manager.isAccountChanged(passengerId)) {
            EventBus.getDefault().post(new CardEvent(CardEvent.TYPE.ERROR,
                    (Set)null, -1,
                    AppController.getInstance().getLocalizedString(R.string.payment_message_fetching_cards_failed)));
            DebugLog.log("SCS", "SCSI ...... CCM / Calling actionDone from requestGetAllExistingCards / 2");
            manager.actionDone();
        } else {
            // Both flags are read up front from the FleetManager instance for the manager's
            // context, though the second only matters when the first is false.
            final boolean cardRequestsSupported = FleetManager.getInstance(manager.context)
                    .getFleetParams().isCreditCardPaymentEnabled();
            final boolean paymentRequestsSupported = FleetManager.getInstance(manager.context)
                    .getFleetParams().getMobileParams().paymentMethods.getPayuLamMethod().isPayuLam();

            // Card support wins over payment options; when neither is on, no request is sent and
            // the action ends here with an error.
            if(cardRequestsSupported) {
                CardRequests.fetchCards(FleetManager.getInstance(manager.context).getFleetParams(), account, callback);
            } else if(paymentRequestsSupported) {
                  manager.requestPaymentMethods(FleetManager
                        .getInstance(manager.context).getFleetParams(), account, callback);
            } else {
                EventBus.getDefault().post(new CardEvent(CardEvent.TYPE.ERROR,
                        (Set)null, -1,
                        AppController.getInstance().getLocalizedString(R.string.payment_message_fetching_cards_failed)));
                // This branch must end the action itself because no request was sent and no
                // callback will run.
                manager.actionDone();
            }
        }

        return null;
    }
}
