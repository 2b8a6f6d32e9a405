package com.dorsavia.passenger.manager;

import android.os.AsyncTask;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.CardRequests;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.util.DebugLog;

import de.greenrobot.event.EventBus;

import java.util.Set;

import org.json.JSONObject;

/**
 * Background task that sends a new card to the server, or reports failure at once if the manager
 * stopped or the passenger changed since the task was queued.
 */
class AddCardTask extends AsyncTask<Void, Void, Void>
{
    final CreditCardManager manager;
    final JSONObject card;
    /**
     * This is the account the card was queued for, compared with the manager's current user before
     * sending.
     */
    final UserAccount account;
    final FleetParams server;

    AddCardTask(CreditCardManager manager, JSONObject card,
                UserAccount account, FleetParams server)
    {
        this.manager = manager;
        this.card = card;
        this.account = account;
        this.server = server;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        AddCardCallback callback = new AddCardCallback(manager, account);
        // Ends in exactly one actionDone: here directly, otherwise from the callback.
        if(manager.isStopped() || manager.isAccountChanged(account.getUserId())) {
            // Request id -1 means no request was sent, so no listener can match this error to one.
            EventBus.getDefault().post(new CardEvent(CardEvent.TYPE.ERROR, (Set)null,
                    -1, AppController.getInstance().getLocalizedString(R.string.payment_message_creating_card_failed)));
            DebugLog.log("SCS", "SCSI ...... CCM / Calling actionDone from createPaymentMethod / 2");
            manager.actionDone();
        } else {
            // The callback calls actionDone when the answer comes.
            CardRequests.addCard(server, account, card, callback);
        }
        return null;
    }
}
