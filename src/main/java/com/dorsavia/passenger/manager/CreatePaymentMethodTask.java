/*
 * Background task that issues a payment-method request for one method id on behalf of a user
 * account, after checking that the manager is still running and the account has not changed. When
 * the check fails it posts an error event and ends the action itself; otherwise the request is
 * sent, and CreatePaymentMethodTaskCallback, which holds this task, reads cardId, account and
 * manager from it to finish the action.
 */
package com.dorsavia.passenger.manager;

import android.os.AsyncTask;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.RequestSender;
import com.dorsavia.passenger.constant.CNetwork;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_FORMAT;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_TYPE;
import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.model.UserAccount;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;


class CreatePaymentMethodTask extends AsyncTask<Void, Void, Void>
{
    final CreditCardManager manager;
    final String cardId;
    final UserAccount account;
    final FleetParams server;
    final String methodId;

    CreatePaymentMethodTask(CreditCardManager manager, String cardId,
                            UserAccount account, FleetParams server, String methodId)
    {
        this.manager = manager;
        this.cardId = cardId;
        this.account = account;
        this.server = server;
        this.methodId = methodId;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        CreatePaymentMethodTaskCallback callback = new CreatePaymentMethodTaskCallback(this);
        // Checks whether the manager stopped or reports a changed account for this user while the
        // task waited to run; no request has been sent yet, so the error carries -1 as its request
        // id.
        if(manager.isStopped() || manager.isAccountChanged(account.getUserId())) {
            EventBus.getDefault().post(new CardEvent(CardEvent.TYPE.ERROR, cardId,
                    -1, AppController.getInstance().getLocalizedString(R.string.card_error_failed_to_delete_card)));
            DebugLog.log("SCS", "SCSI ...... CCM / Calling actionDone from requestRemoveCreditCard / 2");
            manager.actionDone();
        } else {
            // For a methodId of "m1" the path ends in /passenger/v1/payment/methods/m1, appended
            // directly to the fleet API url.
            String url = server.getApiUrl() + "/passenger/v1/payment/methods/" + methodId;

            Map<String, String> getParams = new HashMap<String, String>();
            getParams.put("access_token", account.getAccessToken());

            RequestSender.send(REQUEST_TYPE.BAPI_CARD_CREATE_PAYU_LAM,
                    REQUEST_FORMAT.JSON, url, getParams, null, null,
                    CNetwork.DEFAULT_TIMEOUT, CNetwork.DEFAULT_RETRY_COUNT, callback, null);

        }
        return null;
    }
}
