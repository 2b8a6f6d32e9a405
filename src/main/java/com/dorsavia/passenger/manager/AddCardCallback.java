/*
 * Handles the server reply to a card add request: on success it stores the returned card for the
 * account's user and announces it, otherwise it announces an error, and in every case it then
 * tells the manager the action is finished. Results reach listeners only as CardEvent posts on the
 * default EventBus, tagged with the reply's request id.
 */
package com.dorsavia.passenger.manager;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ResponseCallback;
import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.event.ResponseEvent;
import com.dorsavia.passenger.model.CardModel;
import com.dorsavia.passenger.model.UserAccount;

import de.greenrobot.event.EventBus;

import java.util.Set;

import org.json.JSONObject;

class AddCardCallback extends ResponseCallback
{
    final CreditCardManager manager;
    final UserAccount account;

    AddCardCallback(CreditCardManager manager, UserAccount account)
    {
        this.manager = manager;
        this.account = account;
    }

    @Override
    protected void onResponse(ResponseEvent responseEvent)
    {
        final JSONObject cardJson = manager.extractCard(responseEvent.body);
        if (!responseEvent.hasError()) {
            // A reply without error can still fail locally if storeCard returns false; that case
            // gets the generic unknown-error text because the server supplied no message.
            if (manager.storeCard(cardJson, account.getUserId())) {
                final String cardId = CardModel.getIdFromJson(cardJson);
                EventBus.getDefault().post(
                        new CardEvent(CardEvent.TYPE.NEW_OR_UPDATED, cardId,
                                responseEvent.requestId, null));
            } else {
                    EventBus.getDefault().post(new CardEvent(CardEvent.TYPE.ERROR, (Set)null,
                            responseEvent.requestId,  AppController.getInstance().getLocalizedString(R.string.msg_unknown_error_body)));
            }
        } else {
            EventBus.getDefault().post(new CardEvent(CardEvent.TYPE.ERROR, (Set)null,
                            responseEvent.requestId,
                            responseEvent.getErrorMessage(AppController.getInstance()
                                    .getLocalizedString(R.string.msg_unknown_error_body))));
        }
        DebugLog.log("SCS", "SCSI ...... CCM / Calling actionDone from createPaymentMethod");
        // Reached on every branch, after the outcome event has been posted.
        manager.actionDone();
    }
}
