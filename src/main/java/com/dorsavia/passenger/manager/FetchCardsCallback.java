/*
 * Turns a card-list reply into local storage updates and one CardEvent. Each card in the reply's
 * "cards" array is stored for the task's user while holding the manager's lock, and the ids of the
 * cards that stored are collected and posted as NEW_OR_UPDATED; an error reply posts ERROR
 * instead. actionDone is called on every path once the event is out.
 */
package com.dorsavia.passenger.manager;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ResponseCallback;
import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.event.ResponseEvent;
import com.dorsavia.passenger.model.CardModel;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import utilslib.Log2;

class FetchCardsCallback extends ResponseCallback
{
    final FetchCardsTask task;

    FetchCardsCallback(FetchCardsTask task) {
        this.task = task;
    }

    @Override
    protected void onResponse(ResponseEvent responseEvent)
    {
        if (!responseEvent.hasError()) {
            Set<String> cards = new HashSet<String>();

            final JSONArray cardsList =
                    responseEvent.body.optJSONArray("cards");
            // A missing, non-array or empty "cards" value skips storing but still posts
            // NEW_OR_UPDATED, with an empty set.
            if (cardsList != null && cardsList.length() > 0) {
                Log2.info("received "+cardsList.length()+" cards");
                // Holding the manager's monitor keeps the whole batch together against other code
                // synchronized on the same manager.
                synchronized (task.manager) {
                    for (int i = 0; i < cardsList.length(); i++) {
                        JSONObject card = cardsList.optJSONObject(i);
                        if (task.manager.storeCard(card, task.account.getUserId())) {
                            // Failed cards are logged and left out, so three cards with one
                            // failure give a set of two ids, fewer if ids repeat.
                            cards.add(CardModel.getIdFromJson(card));
                        } else {
                            Log2.warn("ignoring a failed card update for the card:\n"+card);
                        }
                    }
                }
            }
            EventBus.getDefault().post(new CardEvent(CardEvent.TYPE.NEW_OR_UPDATED, cards,
                            responseEvent.requestId, null));
        } else {
            EventBus.getDefault().post(
                    new CardEvent(CardEvent.TYPE.ERROR, (Set)null,
                            responseEvent.requestId,
                            responseEvent.getErrorMessage(AppController.getInstance()
                                    .getLocalizedString(R.string.msg_unknown_error_body))));
        }
        DebugLog.log("SCS", "SCSI ...... CCM / Calling actionDone from requestGetAllExistingCards / 1");
        task.manager.actionDone();
    }
}
