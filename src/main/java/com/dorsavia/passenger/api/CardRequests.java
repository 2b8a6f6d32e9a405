package com.dorsavia.passenger.api;

import com.dorsavia.passenger.constant.CNetwork.REQUEST_TYPE;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.model.UserAccount;

import org.json.JSONObject;

/**
 * Requests of the passenger's saved cards; all of them carry the passenger's access token.
 */
public class CardRequests {

    /** Answer: cards. */
    public static Integer fetchCards(FleetParams fleet, UserAccount account, ResponseCallback callback) {
        // A null account throws NullPointerException. An empty token sends no access_token
        // parameter.
        return ApiClient.send(REQUEST_TYPE.BAPI_CARDS, fleet, "passenger/v1/cards",
                ApiClient.tokenParams(account.getAccessToken()), null, callback);
    }

    /** Payment methods of fleets without card support. Answer: cards. */
    public static Integer fetchPaymentMethods(FleetParams fleet, UserAccount account, ResponseCallback callback) {
        return ApiClient.send(REQUEST_TYPE.BAPI_PAYMENT_METHODS, fleet, "passenger/v1/payment/methods",
                ApiClient.tokenParams(account.getAccessToken()), null, callback);
    }

    /**
     * Saves a new card (number, expiry_month, expiry_year, cvv, holder_name). Answer: card.
     */
    public static Integer addCard(FleetParams fleet, UserAccount account, JSONObject card, ResponseCallback callback) {
        // The card JSON is sent as given. This method checks none of its fields.
        return ApiClient.send(REQUEST_TYPE.BAPI_CARD_CREATE, fleet, "passenger/v1/cards",
                ApiClient.tokenParams(account.getAccessToken()), card, callback);
    }

    /**
     * cardId is put into the path as it is.
     */
    public static Integer removeCard(FleetParams fleet, UserAccount account, String cardId, ResponseCallback callback) {
        // The same token rule as fetchCards applies.
        return ApiClient.send(REQUEST_TYPE.BAPI_CARD_DELETE, fleet, "passenger/v1/cards/" + cardId,
                ApiClient.tokenParams(account.getAccessToken()), null, callback);
    }
}
