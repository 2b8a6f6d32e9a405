/*
 * Loads the signed-in user's payment cards off the main thread, then copies them into the
 * activity's card list back on the main thread. doInBackground fetches only when an account exists
 * and the activity is not closing, and records success in loaded. onPostExecute then replaces the
 * list contents, refreshes the adapter and shows the empty label only when there are zero cards.
 * signalCardsLoaded runs in either case, so the activity is told the load ended even when nothing
 * was fetched.
 */
package com.dorsavia.passenger;

import android.os.AsyncTask;
import android.view.View;

import com.dorsavia.passenger.manager.CreditCardManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.CardModel;
import com.dorsavia.passenger.model.UserAccount;

import java.util.List;

/**
 * Load the user's payment cards in the background and show them
 * on the PaymentManagementActivity.
 *
 */
class LoadPaymentCardsTask extends
        AsyncTask<Void, Void, Void> {

    final PaymentManagementActivity activity;
    private List<CardModel> cards;
    /**
     * Written only in doInBackground and read in onPostExecute; AsyncTask makes the background
     * write visible to onPostExecute.
     */
    private boolean loaded = false;

    LoadPaymentCardsTask(PaymentManagementActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserAccount account = UserAccountManager.getInstance(activity)
                .getAccount();
        if (account != null && !activity.isClosing()) {
            cards = CreditCardManager.getInstance(activity,
                    account.getUserId()).getCards(
                    account.getUserId());
            loaded = true;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (loaded) {
            // just add the loaded items to the
            // adapter
            synchronized (activity.cards) {
                // The list is cleared and refilled under the lock on activity.cards, the same lock
                // the card adapter and dismiss listener take when reading items.
                activity.cards.clear();
                activity.cards.addAll(cards);
                activity.cardAdapter
                        .notifyDataSetChanged();
                if (activity.cards.size() > 0) {
                    activity.emptyLabel.setVisibility(View.GONE);
                } else {
                    activity.emptyLabel.setVisibility(View.VISIBLE);
                }
            }
        } else {
            utilslib.Log2.error("failed");
        }
        activity.signalCardsLoaded();
    }
}
