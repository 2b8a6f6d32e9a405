package com.dorsavia.passenger.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dorsavia.passenger.api.CardRequests;
import com.dorsavia.passenger.api.ResponseCallback;
import com.dorsavia.passenger.model.CardModel;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.store.CreditCardStore;
import com.dorsavia.passenger.util.DebugLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

import utilslib.KeyProvider;
import utilslib.Log2;

/**
 * The passenger's payment cards: kept in the encrypted CreditCardStore of the current user and
 * synchronised with the server by card actions, which run one at a time in the order they were
 * asked for. Results reach the screens as CardEvents.
 */
public class CreditCardManager {

    /**
     * volatile because stop() reads it without the class lock.
     */
    private static volatile CreditCardManager instance = null;

    /** Application context. */
    final Context context;

    /** The user the cards belong to. */
    private String userId;

    private final CreditCardStore store;

    /** Card actions waiting for the running one to finish; also their lock. */
    private final LinkedList<AsyncTask<Void, Void, Void>> pendingActions = new LinkedList<AsyncTask<Void, Void, Void>>();
    private boolean actionRunning = false;

    /** Set on logout; the waiting actions then end with an error. */
    private volatile boolean stopped = false;

    private CreditCardManager(Context context, String userId) {
        this.context = context.getApplicationContext();
        this.userId = userId;
        // The store's secret differs for each user id.
        this.store = CreditCardStore.getInstance(this.context, getSecret(userId));
    }

    /**
     * The manager of the given user's cards. A new user gets an emptied store with his own
     * secret.
     */
    public static CreditCardManager getInstance(Context context, String userId) {
        // The whole method is locked because an existing instance is switched to the new user.
        // That switch applies to every holder of the singleton.
        synchronized (CreditCardManager.class) {
            if (instance == null) {
                instance = new CreditCardManager(context, userId);
            } else {
                instance.setUser(userId);
            }
            return instance;
        }
    }

    /** Stops the card actions, e.g. on logout. */
    static void stop() {
        // If no manager exists yet, there is nothing to stop.
        CreditCardManager manager = instance;
        if (manager != null) {
            // Running and queued actions are not cancelled; AddCardTask checks the flag when it
            // runs.
            manager.stopped = true;
        }
    }

    private String getSecret(String userId) {
        return KeyProvider.getKey(context) + userId;
    }

    private synchronized void setUser(String newUserId) {
        // Every getInstance call clears stopped, even for the same user, so card actions work
        // again after stop().
        stopped = false;
        // TextUtils.equals treats two nulls as the same user.
        if (!TextUtils.equals(userId, newUserId)) {
            Log2.info("[CCM] user changed, resetting the card store");
            userId = newUserId;
            // The reset drops the previous user's cards from the store.
            store.resetWithSecret(getSecret(newUserId));
        }
    }

    boolean isStopped() {
        return stopped;
    }

    /** True if the cards now belong to another user than passengerId. */
    boolean isAccountChanged(String passengerId) {
        return !TextUtils.equals(userId, passengerId);
    }

    // ------------------------------------------------------------------ card actions

    private void enqueue(AsyncTask<Void, Void, Void> action) {
        // pendingActions also guards actionRunning.
        synchronized (pendingActions) {
            pendingActions.add(action);
        }
        runNextAction();
    }

    private void runNextAction() {
        AsyncTask<Void, Void, Void> action = null;
        synchronized (pendingActions) {
            // At most one action runs at a time, in first-in order.
            if (!actionRunning && !pendingActions.isEmpty()) {
                action = pendingActions.removeFirst();
                actionRunning = true;
            }
        }
        if (action != null) {
            // This is called outside the lock. An AsyncTask can execute only once, so every action
            // is a new task.
            action.execute();
        }
    }

    /** Ends the running card action and starts the next one. */
    void actionDone() {
        // Every action must call this exactly once. A missing call stalls the queue; an extra call
        // lets two actions run together.
        synchronized (pendingActions) {
            actionRunning = false;
        }
        runNextAction();
    }

    /** Fetches the cards of the account from the server into the store. */
    public void fetchCards(FleetParams fleetParams, UserAccount account) {
        DebugLog.log("SCS", "SCSI ...... CCM / fetchCards queued");
        enqueue(new FetchCardsTask(this, account));
    }

    /** Removes a card on the server, then from the store. */
    public void deleteCard(FleetParams fleetParams, UserAccount account, String cardId) {
        enqueue(new RemoveCardTask(this, cardId, account, fleetParams));
    }

    /** Removes the payment method of the card on the server, then the card from the store. */
    public void deleteCardWithToken(FleetParams fleetParams, UserAccount account, String cardId, String token) {
        enqueue(new CreatePaymentMethodTask(this, cardId, account, fleetParams, token));
    }

    /** Adds a card on the server and stores the card it answers with. */
    public void createPaymentMethod(FleetParams fleetParams, UserAccount account, JSONObject card) {
        enqueue(new AddCardTask(this, card, account, fleetParams));
    }

    /** Requests the payment methods, answered like the cards list. */
    void requestPaymentMethods(FleetParams fleetParams, UserAccount account, ResponseCallback callback) {
        // Not queued: this runs at once, outside the one-at-a-time order.
        CardRequests.fetchPaymentMethods(fleetParams, account, callback);
    }

    // ------------------------------------------------------------------ store

    /** The card object of a create answer, or null. */
    JSONObject extractCard(JSONObject json) {
        if (json == null) {
            return null;
        }
        JSONObject card = json.optJSONObject("card");
        // An answer without a "card" member is taken as the card itself; the result is null only
        // for null input.
        return card != null ? card : json;
    }

    /** Stores a card of passengerId, unless the cards belong to someone else now. */
    boolean storeCard(JSONObject cardJson, String passengerId) {
        // An answer for an earlier user is dropped instead of written into the new user's store.
        if (isAccountChanged(passengerId)) {
            return false;
        }
        return store.saveCard(cardJson);
    }

    boolean deleteCard(String cardId, String passengerId) {
        if (isAccountChanged(passengerId)) {
            return false;
        }
        return store.removeCard(cardId);
    }

    public List<CardModel> getCards(String userId) {
        List<CardModel> cards = new ArrayList<CardModel>();
        // Another user's id gets an empty list, never null.
        if (!isAccountChanged(userId)) {
            for (Object card : store.getAllCards()) {
                // The store must hold only CardModel objects, or this cast throws.
                cards.add((CardModel) card);
            }
        }
        return cards;
    }

    /** The stored card with the given token, or null. */
    public CardModel getCard(String token, String userId) {
        // A null token matches no card.
        if (token == null) {
            return null;
        }
        for (CardModel card : getCards(userId)) {
            if (token.equals(card.getToken())) {
                return card;
            }
        }
        return null;
    }

    /** The card marked as default, else the first one, else null. */
    public CardModel getDefaultCard(String userId) {
        if (isAccountChanged(userId)) {
            return null;
        }
        return store.getDefaultCard();
    }

    /** Marks the card with the given token as the default one. */
    public void selectCard(String token, String userId) {
        CardModel card = getCard(token, userId);
        // The failure is only logged; no CardEvent is posted.
        if (card == null || !store.setDefaultCard(card.getId())) {
            Log2.warn("[CCM] card could not be selected");
        }
    }
}
