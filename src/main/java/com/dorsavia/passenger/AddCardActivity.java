/*
 * Collects a card's number, expiry, CVV and holder name, checks them locally and asks the card
 * manager to create the payment method. Before the request the ids of the user's stored cards are
 * copied into knownCardIds. When a NEW_OR_UPDATED CardEvent arrives, the first id missing from
 * that copy is taken as the new card, its token is looked up and the screen finishes with
 * RESULT_OK. cardRequestPending blocks a second save and gates event handling; a success or an
 * ERROR event clears it, and an error also re-enables the save button. Events arrive only while
 * BaseActivity keeps this activity registered on the bus, between onResume and onPause.
 */
package com.dorsavia.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.event.CardEvent.TYPE;
import com.dorsavia.passenger.manager.CreditCardManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.CardModel;
import com.dorsavia.passenger.model.NotificationMessage;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.util.DebugLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import utilslib.Log2;

/**
 * Asks for the data of a new payment card and saves it through the card manager. The new card's
 * token is returned to the caller under "ac_token".
 */
public class AddCardActivity extends BaseActivity {

    private EditText numberInput;
    private EditText expiryInput;
    private EditText cvvInput;
    private EditText holderInput;
    private Button saveButton;
    private Button cancelButton;

    /**
     * True while the card is being saved; the ids of the cards stored before are kept to find the
     * new one in the card events.
     */
    boolean cardRequestPending = false;
    private final Set<String> knownCardIds = new HashSet<String>();

    /**
     * BaseActivity.onCreate sets this layout as the content view before initLayout runs.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_add_card;
    }

    @Override
    protected int getRootViewId() {
        return R.id.root_layout_add_card_activity;
    }

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState);

        // Both buttons report to this activity's onClick, which tells them apart by view id.
        cancelButton = (Button) findViewById(R.id.button_add_card_cancel);
        cancelButton.setOnClickListener(this);
        saveButton = (Button) findViewById(R.id.button_add_card_save);
        saveButton.setOnClickListener(this);

        numberInput = (EditText) findViewById(R.id.edit_add_card_number);
        expiryInput = (EditText) findViewById(R.id.edit_add_card_expiry);
        cvvInput = (EditText) findViewById(R.id.edit_add_card_cvv);
        holderInput = (EditText) findViewById(R.id.edit_add_card_holder);
    }

    //-------------------------------------------------------------------
    // Button handlers
    //-------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Back does the same as Cancel, so leaving this way also returns RESULT_CANCELED with the
        // slide-back animation.
        closeScreen();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_add_card_cancel: {
                closeScreen();
                break;
            }

            case R.id.button_add_card_save: {
                saveCard();
                break;
            }

            default: {
                break;
            }
        }
    }

    private void closeScreen() {
        hideKeyboard();
        setResult(RESULT_CANCELED);
        finish();
        // Must come after finish so the slide replaces the default exit transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Checks the entered fields and sends the card to the backend.
     */
    private void saveCard() {
        // A second save is dropped while a request is in flight; this flag, not only the disabled
        // button, is what onEventMainThread checks.
        if (cardRequestPending) {
            Log2.warn("card request already pending");
            return;
        }

        // Spaces are removed so grouped input such as "4111 1111 1111 1111" counts as 16 digits;
        // the other fields are only trimmed.
        final String number = numberInput.getText().toString().replace(" ", "");
        final String expiry = expiryInput.getText().toString().trim();
        final String cvv = cvvInput.getText().toString().trim();
        final String holder = holderInput.getText().toString().trim();

        // The expiry is entered as MM/YY, for example "07/29" for July 2029.
        int expiryMonth = -1;
        int expiryYear = -1;
        // Both parts must be digits and the year exactly two: "7/29" gives month 7 and year 2029,
        // while "07/2029" or "0729" leave the month at -1 and fail the expiry check below. The
        // month length test is needed because isDigitsOnly accepts empty text, so "/29" would
        // otherwise reach parseInt.
        String[] expiryParts = expiry.split("/");
        if (expiryParts.length == 2 && TextUtils.isDigitsOnly(expiryParts[0]) && TextUtils.isDigitsOnly(expiryParts[1])
                && expiryParts[0].length() > 0 && expiryParts[1].length() == 2) {
            expiryMonth = Integer.parseInt(expiryParts[0]);
            expiryYear = 2000 + Integer.parseInt(expiryParts[1]);
        }

        // -1 means no check failed; the checks run in order and only the first failure is
        // reported, so a bad number hides any problem in later fields.
        int error = -1;
        // The number needs 12 to 19 digits once spaces are removed, the CVV at least three digits,
        // and the holder any non-blank text.
        if (number.length() < 12 || number.length() > 19 || !TextUtils.isDigitsOnly(number)) {
            error = R.string.add_card_error_invalid_number;
        } else if (expiryMonth < 1 || expiryMonth > 12) {
            error = R.string.add_card_error_invalid_expiry;
        } else if (cvv.length() < 3 || !TextUtils.isDigitsOnly(cvv)) {
            error = R.string.new_card_error_invalid_cvv_number;
        } else if (TextUtils.isEmpty(holder)) {
            error = R.string.add_card_error_invalid_holder;
        }

        // A validation error only shows a notification: no request is sent and the pending flag
        // stays unset.
        if (error != -1) {
            AppController.getInstance().enqueueNotification(new NotificationMessage(
                    getLocalizedString(R.string.dialog_error_title),
                    getLocalizedString(error),
                    true,
                    7000, -1));
            return;
        }

        UserAccount account = UserAccountManager.getInstance(this).getAccount();
        FleetParams fleetParams = FleetManager.getInstance(this).getFleetParams();
        // Without an account or fleet parameters the save stops after logging; nothing is shown to
        // the user and the button stays enabled.
        if (account == null || fleetParams == null) {
            Log2.error("no account or fleet parameters, cannot add card");
            return;
        }

        // The expiry goes as two integers, for example expiry_month 7 and expiry_year 2029.
        JSONObject card = new JSONObject();
        try {
            card.put("number", number);
            card.put("expiry_month", expiryMonth);
            card.put("expiry_year", expiryYear);
            card.put("cvv", cvv);
            card.put("holder_name", holder);
        } catch (JSONException e) {
            Log2.error("card serialization failed");
            DebugLog.logException(e, "card serialization failed");
            return;
        }

        // onEventMainThread looks up the manager the same way, by the user id, to find the new
        // card.
        CreditCardManager cardManager = CreditCardManager.getInstance(this, account.getUserId());

        // The cards stored so far; the new card is the one whose id is not among them.
        knownCardIds.clear();
        List<CardModel> cards = cardManager.getCards(account.getUserId());
        for (CardModel stored : cards) {
            knownCardIds.add(stored.getId());
        }

        // The flag must be set before the request goes out, or an event answering it would be
        // ignored.
        cardRequestPending = true;
        saveButton.setEnabled(false);
        hideKeyboard();
        showProgress();

        // The outcome arrives later as a CardEvent handled in onEventMainThread; this call does
        // not wait for it.
        cardManager.createPaymentMethod(fleetParams, account, card);
    }

    //-------------------------------------------------------------------
    // Eventbus event listeners
    //-------------------------------------------------------------------

    /**
     * Called when a card operation has been handled by the network layer.
     */
    public void onEventMainThread(CardEvent e) {
        Log2.debug("Received CardEvent: " + e.type);

        // Card events that arrive when no save is pending are dropped.
        if (!cardRequestPending) {
            Log2.debug("event ignored");
            return;
        }

        if (e.type == TYPE.NEW_OR_UPDATED) {
            String newCardId = null;
            if (e.cardIds != null) {
                // The first id not stored before the request is taken as the new card: with stored
                // ids {a, b} and an event listing {a, b, c}, c is chosen. Null ids are skipped.
                for (String cardId : e.cardIds) {
                    if (cardId != null && !knownCardIds.contains(cardId)) {
                        newCardId = cardId;
                        break;
                    }
                }
            }
            // An update with no unseen id keeps the request pending and the spinner shown until a
            // later event.
            if (newCardId == null) {
                Log2.debug("no new card in event");
                return;
            }

            CardModel newCard = null;
            UserAccount account = UserAccountManager.getInstance(this).getAccount();
            // If the account or the card cannot be found now, newCard stays null and the screen
            // still finishes with RESULT_OK, only without the token extra.
            if (account != null) {
                List<CardModel> cards = CreditCardManager.getInstance(this, account.getUserId()).getCards(account.getUserId());
                for (CardModel stored : cards) {
                    if (newCardId.equals(stored.getId())) {
                        newCard = stored;
                        break;
                    }
                }
            }

            cardRequestPending = false;
            hideProgress();

            Intent intent = new Intent();
            if (newCard != null) {
                // The new card token goes back to the caller under the key "ac_token".
                intent.putExtra("ac_token", newCard.getToken());
            }
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (e.type == TYPE.ERROR) {
            Log2.warn("adding card failed");
            // Clearing the flag and re-enabling the button lets the user correct the data and save
            // again.
            cardRequestPending = false;
            hideProgress();
            saveButton.setEnabled(true);

            // The message from the event is preferred; the generic card failure text is used only
            // when it is null.
            String message = e.errorMessage;
            if (null == message)
                message = getLocalizedString(R.string.payment_message_creating_card_failed);
            AppController.getInstance().enqueueNotification(new NotificationMessage(
                    getLocalizedString(R.string.dialog_error_title), message,
                    true, -1, -1));
        } else {
            // Other event types leave the request pending.
            Log2.debug("event ignored");
        }
    }
}
