/*
 * Background task that asks the server to remove one card for a user account through
 * CardRequests.removeCard, handing over a RemoveCardCallback built on this task so the reply can
 * reach the card id, account and manager.
 */
package com.dorsavia.passenger.manager;

import android.os.AsyncTask;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.CardRequests;
import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.model.UserAccount;

import de.greenrobot.event.EventBus;

class RemoveCardTask extends AsyncTask<Void, Void, Void>
{
    final CreditCardManager manager;
    final String cardId;
    final UserAccount account;
    final FleetParams server;

    RemoveCardTask(CreditCardManager manager, String cardId,
                   UserAccount account, FleetParams server)
    {
        this.manager = manager;
        this.cardId = cardId;
        this.account = account;
        this.server = server;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        RemoveCardCallback callback = new RemoveCardCallback(this);
        // A stopped manager or a changed account ends the action here with a delete-failure ERROR
        // and request id -1, since no request was sent and no callback will call actionDone.
        if(manager.isStopped() || manager.isAccountChanged(account.getUserId())) {
            EventBus.getDefault().post(new CardEvent(CardEvent.TYPE.ERROR, cardId,
                    -1, AppController.getInstance().getLocalizedString(R.string.card_error_failed_to_delete_card)));
            DebugLog.log("SCS", "SCSI ...... CCM / Calling actionDone from requestRemoveCreditCard / 2");
            manager.actionDone();
        } else {
            CardRequests.removeCard(server, account, cardId, callback);
        }
        return null;
    }
}
