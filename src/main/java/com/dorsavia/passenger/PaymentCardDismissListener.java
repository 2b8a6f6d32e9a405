/*
 * Handles swipe-dismissed card rows by deleting each card from the backend and from the adapter.
 * For every dismissed position it reads the card, the signed-in account and the fleet parameters
 * under the lock on activity.cards. When the account and fleet parameters are both present, it
 * deletes by id if adding cards is allowed, otherwise by id and token if deleting is allowed. The
 * row is then removed locally, a pending request is flagged, pull-to-refresh and swipe-to-dismiss
 * are turned off, and progress shows.
 */
package com.dorsavia.passenger;

import android.view.ViewGroup;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.dorsavia.passenger.manager.CreditCardManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.CardModel;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.model.UserAccount;

/**
 * Implement the deletion of a card from the adapter AND backend
 *
 */
class PaymentCardDismissListener implements OnDismissCallback {
    final PaymentManagementActivity activity;

    PaymentCardDismissListener(PaymentManagementActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(ViewGroup listView, int[] reverseSortedPositions) {
        // Positions arrive sorted from highest to lowest, so removing one item does not shift
        // those still to be handled; for [3, 1], removing row 3 leaves row 1 in place.
        for (int position : reverseSortedPositions) {
            // get the current item
            synchronized (activity.cards) {
                final CardModel card = activity.cardAdapter
                        .getItem(position);
                // get the currently logged in user
                final UserAccount account = UserAccountManager.getInstance(activity)
                        .getAccount();
                final FleetParams fleetParams = FleetManager
                        .getInstance(activity).getFleetParams();
                if (account != null && fleetParams != null) {
                    // isAddCardAllowed is checked first, so when both flags are set the id-only
                    // delete is used.
                    if (activity.isAddCardAllowed) {
                        CreditCardManager
                                .getInstance(activity,
                                        account.getUserId())
                                .deleteCard(fleetParams, account,
                                        card.getId());
                    } else if (activity.isDeleteCardAllowed) {
                        CreditCardManager
                                .getInstance(activity,
                                        account.getUserId())
                                .deleteCardWithToken(fleetParams, account,
                                        card.getId(),
                                        card.getToken());
                    }
                }
                // Local removal and the screen lock happen even when no backend call was made
                // because the account or fleet parameters were missing.
                activity.cardAdapter.remove(card);
                activity.cardRequestPending = true;
                activity.refreshLayout.setEnabled(false);
                activity.cardListView.disableSwipeToDismiss();
                activity.showProgress();
            }
        }
    }
}
