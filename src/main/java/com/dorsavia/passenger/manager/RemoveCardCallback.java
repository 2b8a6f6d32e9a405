/*
 * Finishes a RemoveCardTask once the server answers: a reply without error deletes the task's card
 * from local storage for its user and posts DELETED, while a server error, or a local delete that
 * returns false, posts ERROR for that card id. Every path ends with actionDone, called after the
 * event is posted.
 */
package com.dorsavia.passenger.manager;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ResponseCallback;
import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.event.ResponseEvent;

import de.greenrobot.event.EventBus;

class RemoveCardCallback extends ResponseCallback
{
    final RemoveCardTask task;

    RemoveCardCallback(RemoveCardTask task) {
        this.task = task;
    }

    @Override
    protected void onResponse(ResponseEvent responseEvent)
    {
        if(!responseEvent.hasError()) {
            // remove the card from local storage as well
            if (task.manager.deleteCard(task.cardId, task.account.getUserId()))
                EventBus.getDefault().post(
                        new CardEvent(CardEvent.TYPE.DELETED, task.cardId,
                                responseEvent.requestId, null));
            else {
                // The reply had no error but the local delete returned false, so the fixed
                // delete-failure text is used instead of a server message.
                EventBus.getDefault().post(new CardEvent(CardEvent.TYPE.ERROR,
                        task.cardId, responseEvent.requestId,
                        AppController.getInstance().getLocalizedString(R.string.card_error_failed_to_delete_card)));
            }
        } else {
            EventBus.getDefault().post(
                    new CardEvent(CardEvent.TYPE.ERROR, task.cardId,
                            responseEvent.requestId,
                            responseEvent.getErrorMessage(AppController.getInstance()
                                    .getLocalizedString(R.string.msg_unknown_error_body))));
        }

        DebugLog.log("SCS", "SCSI ...... CCM / Calling actionDone from requestRemoveCreditCard / 1");
        task.manager.actionDone();
    }
}
