/*
 * Lists the user's saved payment cards and lets the user pick one, whose token is returned to the
 * caller as "ac_token", add one through AddCardActivity, or pull to refresh. Fetches go through
 * CreditCardManager and finish asynchronously. Their outcome arrives as a CardEvent on the main
 * thread, which reloads the list with LoadPaymentCardsTask and re-enables the controls.
 * cardRequestPending marks a pull-to-refresh fetch in flight, and it survives recreation so that
 * onResume keeps refresh and add disabled until a CardEvent clears it. The lock, condition and
 * signaled fields let a thread wait, with a timeout, for signalCardsLoaded.
 */
package com.dorsavia.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cabmeapp.android.passenger.R;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.SimpleSwipeUndoAdapter;
import com.dorsavia.passenger.constant.CNetwork;
import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.event.CardEvent.TYPE;
import com.dorsavia.passenger.manager.CreditCardManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.CardModel;
import com.dorsavia.passenger.model.NotificationMessage;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.model.UserAccount;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import utilslib.Log2;

/**
 * The activity is its own refresh, click and item-click listener, so a single onClick switch
 * serves both the cancel and add-card buttons.
 */
public class PaymentManagementActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,
        AdapterView.OnItemClickListener {

    /** card list adapter */
    PaymentCardAdapter cardAdapter;
    /**
     * Shared with PaymentCardAdapter. onItemClick reads items from it while holding its monitor.
     */
    List cards;
    boolean isAddCardAllowed = false;
    boolean isDeleteCardAllowed = false;
    private OnDismissCallback swipeDismissListener;
    private SimpleSwipeUndoAdapter undoAdapter;
    SwipeRefreshLayout refreshLayout;
    DynamicListView cardListView;
    TextView emptyLabel;
    private TextView pullToRefreshLabel;
    private ImageView pullArrowIcon;

    /**
     * Together with condition and signaled, this forms the handshake used by waitForSignal and
     * signalCardsLoaded.
     */
    protected final Lock lock = new ReentrantLock();
    protected final Condition condition = lock.newCondition();
    /*
     *  thread synchronization purpose only (with timeout)
     */
    protected boolean signaled = true;
    
    /**
     * Set to true when a pull-to-refresh fetch starts and cleared by the NEW_OR_UPDATED, DELETED
     * and ERROR CardEvent branches. It is saved in onSaveInstanceState and restored here in
     * initLayout.
     */
    boolean cardRequestPending = false;
    
    private TextView addCardButton;
    private Button cancelButton;
    
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_payment_management;
    }

    @Override
    protected int getRootViewId() {
        return R.id.root_layout_payment_mgmt_activity;
    }

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState);
        
        if (savedInstanceState != null) {
            // Restoring the flag means a fetch that was in flight before recreation still blocks
            // refresh and add in onResume until its event arrives.
            cardRequestPending = savedInstanceState.getBoolean("card_request_pending", false);
        }
        
        // set button listeners
        cancelButton = (Button)findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);
        
        // initialize pull-to-refresh
        pullToRefreshLabel = (TextView)findViewById(R.id.label_card_list_pull_to_refresh);
        pullArrowIcon = (ImageView)findViewById(R.id.icon_card_list_pull_to_refresh_arrow);
        
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh_view_card_list);
        refreshLayout.setOnRefreshListener(this);
        
        // init card list
        cards = new ArrayList();
        if (cards == null)
            throw new NullPointerException("Should have at least empty card list here");

        emptyLabel = (TextView)findViewById(R.id.label_card_list_empty);
        cardListView = (DynamicListView)findViewById(R.id.list_cards);
        cardListView.setChoiceMode(DynamicListView.CHOICE_MODE_SINGLE);
        cardListView.enableSwipeToDismiss(swipeDismissListener);

        // The flag is read through a chain with no null checks, so a null at any link throws
        // NullPointerException. onResume and onRefresh, by contrast, check fleet params before
        // use.
        isAddCardAllowed = FleetManager.getInstance(this).
                                            getFleetParams().
                                            getMobileParams().
                                            paymentMethods.getCardOptions().
                                            isAddCardAllowed();

        isDeleteCardAllowed = FleetManager.getInstance(this).
                                           getFleetParams().
                                           getMobileParams().
                                           paymentMethods.getCardOptions().
                                           isDeleteCardAllowed();

        // create the adapter etc.
        swipeDismissListener = new PaymentCardDismissListener(this);
        cardAdapter = new PaymentCardAdapter(this, this, cards);
        // The list shows the undo adapter, which wraps cardAdapter, and swipe dismissals reach
        // swipeDismissListener through it.
        undoAdapter = new SimpleSwipeUndoAdapter(cardAdapter, this, swipeDismissListener);

        cardListView.setAdapter(undoAdapter);
        cardListView.setOnItemClickListener(this);

        // set list empty message
        if (cards != null) {
            emptyLabel.setVisibility(View.GONE);

        } else {
            emptyLabel.setVisibility(View.VISIBLE);
        }
        
        // Binds the undo adapter to the list before simple swipe-undo is enabled on the list.
        undoAdapter.setAbsListView(cardListView);
        cardListView.setAdapter(undoAdapter);
        cardListView.enableSimpleSwipeUndo();

        addCardButton = (TextView) findViewById(R.id.button_add_new_card);
        addCardButton.setOnClickListener(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Both controls stay disabled while a restored request is still pending.
        refreshLayout.setEnabled(!cardRequestPending);
        addCardButton.setEnabled(!cardRequestPending);
        
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // update the card list
        refreshCards();

        // Trigger card load
        {
            // The stored cards are already shown by refreshCards. This fetch then causes a
            // CardEvent that reloads the list again. Unlike onRefresh, it neither sets
            // cardRequestPending nor disables the controls.
            UserAccountManager accountManager= UserAccountManager.getInstance(this);
            UserAccount account = accountManager.getAccount();
	        // Get the fleet params
	        FleetParams fleetParams = FleetManager.getInstance(this).getFleetParams();
	
	        // Fetch cards if managers and accounts are present
	        if (account != null && fleetParams != null) {
	            // Skipped without notice when there is no account or no fleet params, so the list
	            // then shows only what LoadPaymentCardsTask loads.
	            CreditCardManager cardManager = CreditCardManager.getInstance(this, account.getUserId());
	            cardManager.fetchCards(fleetParams, account);
	        }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log2.debug("");
        super.onSaveInstanceState(outState);
        
        // Saved so that initLayout can restore the flag after recreation.
        outState.putBoolean("card_request_pending", cardRequestPending);
    }

    //-------------------------------------------------------------------
    // Button handlers
    //-------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel: {
                closeScreen();
                break;
            }
            
            case R.id.button_add_new_card: {
                Intent intent = new Intent(this, AddCardActivity.class);
                // AddCardActivity is started for a result, with request code 325.
                startActivityForResult(intent, 325);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public void onRefresh() {
        
        // Trigger card load
        
        UserAccountManager accountManager= UserAccountManager.getInstance(this);
        UserAccount account = accountManager.getAccount();
        // Get the fleet params
        FleetParams fleetParams = FleetManager.getInstance(this).getFleetParams();

        // Fetch cards if managers and accounts are present
        if (account != null && fleetParams != null) {
            // Marks the fetch as in flight. Any of the CardEvent branches clears it.
            cardRequestPending = true;

            CreditCardManager cardManager = CreditCardManager.getInstance(this, account.getUserId());
            cardManager.fetchCards(fleetParams, account);

            // Refresh, the pull label, the arrow and swipe-to-dismiss stay changed until a
            // CardEvent handler restores them.
            refreshLayout.setEnabled(false);
            pullToRefreshLabel.setText(getLocalizedString(R.string.pull_to_refresh_refreshing_label));
            pullArrowIcon.setVisibility(View.INVISIBLE);
            cardListView.disableSwipeToDismiss();
        } else {
            // no fetch starts, so no card event would end the refresh
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Highlights the tapped row, which is possible because the list is in single-choice mode.
        cardListView.setSelection(position);
        cardListView.setItemChecked(position, true);

        CardModel card;

        synchronized (cards) {
            // The item comes through the adapter chain from the shared cards list, so it is read
            // under the same monitor.
            card = (CardModel)parent.getItemAtPosition(position);
        }
        if (card != null) {
            // For an expired card a notification is queued and the screen stays open.
            if (card.isExpired()) {
                AppController.getInstance().enqueueNotification(new NotificationMessage(
                        getLocalizedString(R.string.dialog_error_title),
                        getLocalizedString(R.string.payment_card_is_expired),
                        true,
                        -1, -1));
            } else {
                UserAccountManager accountManager= UserAccountManager.getInstance(this);
                UserAccount account = accountManager.getAccount();

                // Select the card if an account is present
                if (account != null) {
                    CreditCardManager cardManager = CreditCardManager.getInstance(this, account.getUserId());
                    // The card is selected in the store only when an account exists, but the
                    // result intent is returned either way.
                    cardManager.selectCard(card.getToken(), account.getUserId());                    
                }

                Intent intent = new Intent();
                // The caller receives the chosen card's token under the "ac_token" extra.
                intent.putExtra("ac_token", card.getToken());

                setResult(RESULT_OK, intent);

                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }
    }

    public void closeScreen() {
        onLeaveScreen();
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    //-------------------------------------------------------------------
    // Eventbus event listeners
    //-------------------------------------------------------------------

    @Override
    public void onEventMainThread(AppEvent e) {
        // Base-class handling still runs for every AppEvent.
        super.onEventMainThread(e);

        // card-related events are of interest here
        Log2.error("ignoring event, nothing to be done here");
    }

    /**
     * This method is called when asynchronous task with card operations has
     * got handled by the network layer.
     */
    public void onEventMainThread(CardEvent e) {
        Log2.debug("Received CardEvent: " + e.type);

        // After a successful fetch the list is reloaded from the store, and a pull-to-refresh in
        // progress ends.
        if (e.type == TYPE.NEW_OR_UPDATED) {
            Log2.debug("Fetching all cards successful");

            // The spinner and label are reset only for a user pull. The fetch started in onResume
            // leaves refreshLayout not refreshing.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);

                pullToRefreshLabel.setText(getLocalizedString(R.string.pull_to_refresh_pull_label));
                pullArrowIcon.setVisibility(View.VISIBLE);
            }

            // update the card list
            refreshCards();
            
            // also re-enables the refresh onResume disabled for a request from before recreation
            refreshLayout.setEnabled(true);
            // Re-enabled here because onRefresh and onResume may have disabled it while a request
            // was pending.
            addCardButton.setEnabled(true);
            cardRequestPending = false;
            
            cardListView.enableSimpleSwipeUndo();
        } else if (e.type == TYPE.DELETED) {
            Log2.debug("Deleting card successful");

            refreshLayout.setEnabled(true);

            // update the card list
            refreshCards();
            
            // Hides progress that was shown elsewhere for the delete.
            hideProgress();
            
            // reenable the add card view
            addCardButton.setEnabled(true);
            cardRequestPending = false;
            
            cardListView.enableSimpleSwipeUndo();
        } else if (e.type == TYPE.ERROR) {
            Log2.warn("fetching all cards failed");
            // After an error the list is reloaded only when a pull-to-refresh was in progress.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);

                pullToRefreshLabel.setText(getLocalizedString(R.string.pull_to_refresh_pull_label));
                pullArrowIcon.setVisibility(View.VISIBLE);

                // update the card list
                refreshCards();
            }
            
            cardListView.enableSimpleSwipeUndo();
            
            // reenable the add card view and the refresh
            refreshLayout.setEnabled(true);
            addCardButton.setEnabled(true);
            
            hideProgress();
            
            // The message carried by the event is preferred. Without one, the localized
            // card-creation failure text is used, and this also happens for fetch errors.
            String message = e.errorMessage;
            if (null == message)
                message = getLocalizedString(R.string.payment_message_creating_card_failed);
            AppController.getInstance().enqueueNotification(new NotificationMessage(
                    getLocalizedString(R.string.dialog_error_title), message,
                    true, -1, -1));
            // Cleared last, so a later pull can start a new request.
            cardRequestPending = false;
        } else {
            Log2.debug("event ignored");
        }
    }
    
    //-------------------------------------------------------------------
    // Private methods
    //-------------------------------------------------------------------
    
    private void refreshCards() {
        // Loads the cards on a background task built with this activity, and may finish after the
        // method returns.
        new LoadPaymentCardsTask(this).execute();
    }
    
    /**
     * Helper method to wait in a testable manner.
     *
     * @return true if timed out or interrupted, else false
     */
    protected boolean waitForSignal() {
        // The loop re-checks signaled after every wakeup. Each await restarts the full timeout of
        // REQUEST_TIMEOUT×11/10 seconds, and the integer division truncates, so for example 25
        // gives 275/10 = 27 seconds.
        boolean timedOut = false;

        lock.lock();

        try {
            long t0 = System.currentTimeMillis();
            while (!signaled && !timedOut) {
                if (!condition.await(CNetwork.REQUEST_TIMEOUT*11/10, TimeUnit.SECONDS)) {
                    timedOut = true;
                } else {
                    timedOut = false;
                }
            }
            // Only a successful wait uses up the signal, so the next call blocks until
            // signalCardsLoaded runs again. A timed-out wait leaves signaled unchanged.
            if (!timedOut) {
                signaled = false;
            }
            long t = System.currentTimeMillis() - t0;
            Log2.info("it took " + t + " ms.");
        } catch (InterruptedException e) {
            Log2.error("interrupted");
            DebugLog.logException(e, "interrupted");
            // An interrupted wait is reported the same way as a timeout.
            timedOut = true;
        } finally {
            lock.unlock();
        }

        return timedOut;
    }

    /**
     * Helper method to signal the waiting thread.
     */
    protected void signalCardsLoaded() {
        lock.lock();

        try {
            // The flag is set under the lock before signalling, so a waiter that checks signaled
            // cannot miss the signal.
            signaled = true;
            condition.signal();
            Log2.debug("signaled");
        } finally {
            lock.unlock();
        }
    }
    
}
