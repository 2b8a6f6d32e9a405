/*
 * Finishes a CreatePaymentMethodTask: on a reply without error it deletes the task's card from
 * local storage for the task's user and posts DELETED, otherwise, or if that delete fails, it
 * posts an error for that card id. It reads manager, cardId and account through the task
 * reference, and calls actionDone on every path, after the event is posted.
 */
package com.dorsavia.passenger.manager;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ResponseCallback;
import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.event.ResponseEvent;

import de.greenrobot.event.EventBus;

class CreatePaymentMethodTaskCallback extends ResponseCallback
{
    final CreatePaymentMethodTask task;

    CreatePaymentMethodTaskCallback(CreatePaymentMethodTask task) {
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
                // The reply had no error but the local delete returned false, so the error carries
                // the delete-failure text rather than a server message.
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
