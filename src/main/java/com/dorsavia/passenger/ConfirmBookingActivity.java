/*
 * Drives the booking confirmation screen: it loads the draft booking from BookingManager, fills
 * the pickup, dropoff, time, payment, capacity, vehicle, notes, voucher and load-duration widgets
 * according to the fleet parameters, and keeps the user's edits in the shared `booking` object,
 * mostly read and changed inside `synchronized (booking)` blocks. When the fleet requires a
 * dropoff, each resume asks ApiClient for a fare estimate, and the footer text and confirm button
 * follow the known price. Submitting copies the draft, validates it, builds a new Booking and
 * hands it to BookingManager.saveBooking, whose request id is kept in `pendingRequestId`. A
 * BookingEvent carrying that id either finishes the screen with the new booking id or re-enables
 * the buttons after an error.
 */
package com.dorsavia.passenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cabmeapp.android.passenger.R;
import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.timepicker.TimePickerBuilder;
import com.dorsavia.passenger.api.ApiClient;
import com.dorsavia.passenger.constant.CommonParams;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_METHOD;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_MODE;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.manager.CreditCardManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.CardModel;
import com.dorsavia.passenger.model.NotificationMessage;
import com.dorsavia.passenger.model.Fare;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.model.Place;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.model.VehicleType;
import com.dorsavia.passenger.util.BookingScheduleHelper;
import com.dorsavia.passenger.util.DebugLog;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitHelper;

import utilslib.Log2;
import utilslib.DisplayUtils;
import utilslib.UiUtils;

/**
 * Handles every button that registers `this` as its click listener through onClick. Several
 * members are package-private, and the helper listener and runnable classes are each built with a
 * reference to this activity.
 */
public class ConfirmBookingActivity extends BaseActivity implements View.OnClickListener
{
	View						selectedPaymentContainer;
	Button							selectCardButton;
	View				cvvContainer;
	Button			cvvButton;
	private ImageView						paymentIcon;
	View							confirmButton;
	Button							pickupTimeButton;
	Button			pickupDateButton;
	TextView						paymentLabel;
	/**
	 * Replaced by a new EditText each time the CVV dialog opens; null until the dialog has been
	 * shown once.
	 */
	EditText						cvvInput	= null;
	private Button					backButton;
	private TextView				pickupAddressText;
	private View					dropoffContainer;
	private TextView				dropoffAddressText;
	private View					paymentSelectorContainer;
	private RadioGroup				paymentMethodGroup;
	TextView				passengerCountText;
	private View				passengerCountContainer;
	TextView				luggageCountText;
	private View				luggageContainer;
	private View				loadDurationContainer;
	Button				loadDurationButton;

	private View				notesContainer;
	Button				notesButton;
	private View				voucherContainer;
	Button				voucherButton;
	private ImageView				vehicleIcon;
	private Button					vehicleTypeButton;
	private View					vehicleTypeContainer;
	private SeekBar					passengerSlider;
	private SeekBar					luggageSlider;
	private TextView				confirmButtonText;
	private TextView				priceEstimateText;
	private RadioButton				cardRadioButton;
	private TextView				passengerLabel;
	/**
	 * Empty until setCvvValue stores a value; sent as-is to Booking.create and checked by
	 * validateCvv before submission.
	 */
	private String					cvvValue					= "";
	/**
	 * -1 means no submission is in flight; any other value is the id returned by
	 * BookingManager.saveBooking. It is kept across recreation through the
	 * "new_booking_request_id" bundle key, blocks handleExit, and is the id BookingEvents are
	 * matched against.
	 */
	private int						pendingRequestId			= -1;
	/**
	 * Holds the id returned by the last ApiClient.fetchFareEstimate call.
	 */
	private int						pendingQuoteId				= -1;
	/**
	 * Starts at 1 and is replaced by the fleet maximum when the fleet reports one; the passenger
	 * slider range is maxPassengers - minPassengers.
	 */
	private int						maxPassengers				= 1;
	int						minPassengers				= 0;
	private int						maxLuggage					= 1;
	int						minLuggage					= 0;
	private CardModel				selectedCard;
	private static int				MODE_NONE					= 0;
	private static int				MODE_PENDING				= 1;
	private static int				MODE_ACTIVE					= 2;
	/**
	 * The working draft; most reads and writes go through `synchronized (booking)`. The reference
	 * is swapped when the draft is reloaded after a successful booking or a DRAFT_BOOKING_UPDATED
	 * event, so a lock taken earlier is on the old object.
	 */
	volatile Booking				booking;
	/**
	 * Null until a fare is known; while null, the confirm button stays disabled for prepaid fleets
	 * with a dropoff, and validateBooking rejects prepaid bookings with a required dropoff.
	 */
	Fare							fareEstimate				= null;
	/**
	 * Pickup time in milliseconds (it is fed to Calendar.setTimeInMillis); null when the fleet
	 * does not let the user pick a time, in which case the earliest allowed time is shown and the
	 * null is passed on to the fare request and Booking.create.
	 */
	Long							pickupTime;
	/**
	 * Posted on the activity handler in onResume and removed in onPause, so it never runs while
	 * the screen is paused.
	 */
	private Runnable				refreshTask					= new PeriodicRefreshRunnable(this);
	/**
	 * Set when the date picker opens; showPickupDatePicker checks it together with the picker
	 * fragment before opening another one.
	 */
	boolean							datePickerVisible			= false;
	/**
	 * Set when the notes dialog opens, so a second tap does not stack another dialog; nothing in
	 * showNotesDialog resets it.
	 */
	boolean							notesDialogVisible			= false;
	/**
	 * Same guard as notesDialogVisible, for the voucher dialog.
	 */
	boolean							voucherDialogVisible		= false;


	@Override
	protected int getLayoutResId()
	{
		return R.layout.activity_confirm_booking;
	}


	@Override
	protected int getRootViewId()
	{
		return R.id.root_layout_confirm_booking_activity;
	}


	@SuppressLint("WrongViewCast")
    @Override
	protected void initLayout(final Bundle savedInstanceState)
	{
		// The base class runs first; the views looked up below come from the layout given by
		// getLayoutResId.
		super.initLayout(savedInstanceState);

		final FleetParams fleetParams = getFleetParams();

		/***
		 * Setup maximum passengers and luggage capacities
		 ****/
		final Integer fleetMaxPassengers = FleetManager.getInstance(this).getMaxPassengers();
		// A null fleet maximum leaves the field defaults of 1 in place here, while the AppEvent
		// handler turns a null maximum into 0 instead.
		final Integer fleetMaxLuggage = FleetManager.getInstance(this).getMaxLuggage();

		if (fleetMaxPassengers != null)
		{
			maxPassengers = fleetMaxPassengers;
		}
		// The minimum is capped at the maximum so the slider range max - min never goes negative.
		// Example: fleet maximum 4 with minimum parameter 1 gives min 1 and a slider of 0..3;
		// fleet maximum 0 with minimum parameter 1 gives min 0 and a slider of 0..0.
		minPassengers = maxPassengers < getFleetParams().getMinPassengerCount() ? maxPassengers
				: getFleetParams().getMinPassengerCount();

		if (fleetMaxLuggage != null)
		{
			maxLuggage = fleetMaxLuggage;
		}
		// Same cap as for passengers, applied to the luggage minimum.
		minLuggage = maxLuggage < getFleetParams().getMinLuggageCount() ? maxLuggage
				: getFleetParams().getMinLuggageCount();

		// Restoring the pending request id lets onResume show progress and keep the buttons
		// disabled when the activity is recreated while a submission is still running.
		if (savedInstanceState != null)
		{
			pendingRequestId = savedInstanceState.getInt("new_booking_request_id", -1);
		}

		/****** UI Setup *******/
		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(this);
		pickupAddressText = (TextView) findViewById(R.id.text_confirm_booking_pickup_address);
		dropoffContainer = findViewById(R.id.container_confirm_booking_dropoff);
		dropoffAddressText = (TextView) findViewById(R.id.text_confirm_booking_dropoff_address);

		pickupTimeButton = (Button) findViewById(R.id.button_confirm_booking_pickup_time);
		pickupDateButton = (Button) findViewById(R.id.button_confirm_booking_pickup_date);
		paymentLabel = (TextView) findViewById(R.id.label_confirm_booking_payment);
		paymentIcon = (ImageView) findViewById(R.id.icon_confirm_booking_payment);
		selectedPaymentContainer = findViewById(R.id.container_confirm_booking_selected_payment_method);
		selectCardButton = (Button) findViewById(R.id.button_confirm_booking_select_card);
		paymentSelectorContainer = findViewById(R.id.container_confirm_booking_payment_method_selector);
		cvvContainer = findViewById(R.id.container_confirm_booking_cvv);
		cvvButton = (Button) findViewById(R.id.button_confirm_booking_cvv);
		passengerCountContainer = findViewById(R.id.container_confirm_booking_passenger_count);
		passengerSlider = (SeekBar) findViewById(R.id.slider_confirm_booking_passenger_count);
		passengerCountText = (TextView) findViewById(R.id.text_confirm_booking_passenger_count);
		passengerLabel = (TextView) findViewById(R.id.label_confirm_booking_passenger_count);
		luggageContainer = findViewById(R.id.container_confirm_booking_luggage_count);
		luggageSlider = (SeekBar) findViewById(R.id.slider_confirm_booking_luggage_count);
		luggageCountText = (TextView) findViewById(R.id.text_confirm_booking_luggage_count);
		vehicleTypeContainer = findViewById(R.id.container_confirm_booking_vehicle_type);
		vehicleTypeButton = (Button) findViewById(R.id.button_confirm_booking_vehicle_type);
		vehicleIcon = (ImageView) findViewById(R.id.icon_confirm_booking_vehicle_type);
		notesContainer = findViewById(R.id.container_confirm_booking_notes);
		notesButton = (Button) findViewById(R.id.button_confirm_booking_notes);
		voucherContainer = findViewById(R.id.container_confirm_booking_voucher);
		voucherButton = (Button) findViewById(R.id.button_confirm_booking_voucher);
		loadDurationContainer = findViewById(R.id.container_confirm_load_duration);
		loadDurationButton = (Button) findViewById(R.id.button_confirm_load_duration);

		confirmButton = findViewById(R.id.button_confirm_booking);
		confirmButtonText = (TextView) findViewById(R.id.text_confirm_booking_button);

		priceEstimateText = (TextView) findViewById(R.id.text_confirm_booking_price_estimate);

		passengerLabel.setSelected(true);

		// If autofit cannot be attached, the failure is logged and the footer falls back to a
		// plain TextView instead of aborting the screen setup.
		try
		{
			AutofitHelper.create(confirmButtonText);
		}
		catch (Exception e)
		{
			Log2.error("failed to create autofit textview");
			DebugLog.logException(e, "failed to create autofit textview");
		}

		// acquire the draft booking
		booking = BookingManager.getInstance(this).getDraftBooking();
		// "---" stands in for a place without an address; when the booking has no pickup at all,
		// the layout's own text stays.
		if (booking.hasPickupLocation())
		{
			final Place pickup = booking.getPickupLocation();
			String address = "---";
			if (pickup.hasAddress())
			{
				address = pickup.getAddress();
			}
			pickupAddressText.setText(address);
		}
		if (booking.hasDropoffLocation())
		{
			final Place dropoff = booking.getDropoffLocation();
			String address = "---";
			if (dropoff.hasAddress())
			{

				address = dropoff.getAddress();
			}
			dropoffAddressText.setText(address);
		}

		/**
		 * Show / Hide buttons appropriately
		 */
		if (fleetParams.getDropoffMode() == CommonParams.DROPOFF_MODE.REQUIRED)
		{
			dropoffContainer.setVisibility(View.VISIBLE);
			backButton.setText(R.string.generic_dropoff);
		}
		else
		{
			dropoffContainer.setVisibility(View.GONE);
			backButton.setText(R.string.generic_pickup);
		}

		// pickupTime stays null unless the fleet lets the user pick a time, in which case it
		// starts at the earliest allowed moment. Either way the button first shows the earliest
		// allowed time.
		pickupTime = null;
		final BookingScheduleHelper helper = new BookingScheduleHelper(fleetParams);

		if (helper.isPickupTimeSelectable())
		{
			pickupTime = helper.getEarliestAllowed();
			pickupTimeButton.setEnabled(true);
			pickupTimeButton.setOnClickListener(this);
		}
		else
		{
			pickupTimeButton.setEnabled(false);
		}
		String pickupTimeDescriptor = helper.formatTime(this, helper.getEarliestAllowed(), true);
		pickupTimeButton.setText(pickupTimeDescriptor);

		// The date button formats pickupTime, which is set only in the time-selectable branch
		// above.
		if (helper.isPickupDateSelectable())
		{
			pickupDateButton.setVisibility(View.VISIBLE);
			pickupDateButton.setOnClickListener(this);
			pickupDateButton.setEnabled(true);
			String pickupDateText = helper.formatDate(this, pickupTime, true);
			pickupDateButton.setText(pickupDateText);
		}
		else
		{
			pickupDateButton.setEnabled(false);
			pickupDateButton.setVisibility(View.GONE);
		}

		// Decides the payment method once, from the draft or the fleet default, and the switch
		// below shapes the card row around it.
		CommonParams.PAYMENT_METHOD confirmedPaymentMethod = resolvePaymentMethod(fleetParams);
		// payment method selection
		switch (confirmedPaymentMethod)
		{
		case CREDIT_CARD:
			paymentLabel.setText(R.string.new_booking_selected_card);
			selectCardButton.setEnabled(true);
			selectCardButton.setOnClickListener(this);
			selectedPaymentContainer.setVisibility(View.VISIBLE);
			break;
		// PayPal keeps the card button enabled but attaches no click listener to it here, and
		// hides the selected-card row.
		case PAYPAL:
			paymentLabel.setText(R.string.new_booking_dialog_payment_method_paypal);
			selectCardButton.setEnabled(true);
			selectedPaymentContainer.setVisibility(View.GONE);
			break;
		case PAYU_NGA:
			paymentLabel.setText(R.string.new_booking_selected_card);
			selectCardButton.setEnabled(true);
			selectCardButton.setOnClickListener(this);
			selectedPaymentContainer.setVisibility(View.GONE);
			break;
		// Cash and any method without its own case disable the card button and relabel it with the
		// cash text.
		case CASH:
		default:
			paymentLabel.setText(R.string.new_booking_selected_cash);
			selectCardButton.setText(R.string.new_booking_dialog_payment_method_cash);
			selectCardButton.setEnabled(false);
			selectedPaymentContainer.setVisibility(View.GONE);
			break;
		}
        // With PayPal enabled, the card radio button carries the PayPal label instead.
        if (getFleetParams().isPaypalPaymentEnabled()) {
            cardRadioButton = (RadioButton) findViewById(R.id.radiobutton_confirm_booking_payment_method_card);
            cardRadioButton.setText(R.string.new_booking_dialog_payment_method_paypal);
        }
		// With only one enabled method the selector is hidden; the selected-card row is shown only
		// when that single method is neither cash nor PayPal.
		if (fleetParams.countEnabledPaymentMethods() == 1)
		{
			//payment method already chosen for the user. Enforced by fleet parameters..

			paymentSelectorContainer.setVisibility(View.GONE);
			if (fleetParams.isCashPaymentEnabled() || fleetParams.isPaypalPaymentEnabled())
			{
				selectedPaymentContainer.setVisibility(View.GONE);
			}
			else
			{
				selectedPaymentContainer.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// more than 1 payment method is enabled.
			// Pre-select cash if it is the chosen method, otherwise pre-select the card option
			paymentSelectorContainer.setVisibility(View.VISIBLE);
			selectCardButton.setOnClickListener(this);
			// The card button becomes enabled later only through refreshCreditCard or
			// setBookingButtonsEnabled, when credit card is the chosen method.
			selectCardButton.setEnabled(false); // Note: this will only be enabled for CREDIT_CARD based on
			// user-selection
			paymentMethodGroup = (RadioGroup) findViewById(R.id.radiogroup_confirm_booking_payment_method_selector);

			// When cash was resolved, the cash radio button is checked and the card row is hidden;
			// for any other method the card option is checked.
			if (CommonParams.PAYMENT_METHOD.CASH.equals(confirmedPaymentMethod))
			{
				paymentMethodGroup.check(R.id.radiobutton_confirm_booking_payment_method_cash);

				synchronized (booking)
				{
					booking.setPaymentMethod(CommonParams.PAYMENT_METHOD.CASH);
				}

				paymentLabel.setText(R.string.new_booking_selected_cash);
				selectCardButton.setText(R.string.new_booking_dialog_payment_method_cash);
				selectCardButton.setEnabled(false);
				selectedPaymentContainer.setVisibility(View.GONE);
			}
			else
			{
				paymentMethodGroup.check(R.id.radiobutton_confirm_booking_payment_method_card);
			}

			// The options are rebuilt and the listener attached only afterwards, so the check
			// calls above and any cash preselection inside populatePaymentMethodOptions do not
			// reach the listener.
			populatePaymentMethodOptions();

			paymentMethodGroup.setOnCheckedChangeListener(new PaymentMethodCheckedListener(this));
		}

		// Loads the card from the draft's token or the default card so the button shows it.
		if (PAYMENT_METHOD.CREDIT_CARD.equals(confirmedPaymentMethod))
		{
			refreshCreditCard();
		}

		//show the cvv EditText when needed:
        if (confirmedPaymentMethod == PAYMENT_METHOD.CREDIT_CARD
                && FleetManager.getInstance(this).getFleetParams().getMobileParams().paymentMethods.getCardOptions().isCvvRequired()) {
			cvvContainer.setVisibility(View.VISIBLE);
			cvvButton.setOnClickListener(this);
			
		}else{
			cvvContainer.setVisibility(View.GONE);
		}


		/*********************************************
		 * This sets up the passenger and luggage capacities of the slider bars.
		 * initialization order is important, so we do it here
		 **********************************************/
		updateCapacityAndVehicleWidgets();

		luggageSlider.setOnSeekBarChangeListener(new LuggageSeekBarListener(this));
		passengerSlider.setOnSeekBarChangeListener(new PassengerSeekBarListener(this));

		if (!fleetParams.isMobileNoteEnabled())
		{
			notesContainer.setVisibility(View.GONE);
		}
		else
		{
			notesContainer.setVisibility(View.VISIBLE);
			notesButton.setEnabled(true);
			// The notes button shows the saved notes text, or the editor title when there are
			// none.
			if (booking.hasNotes())
			{
				notesButton.setText(booking.getNotes());
			}
			else
			{
				notesButton.setText(getLocalizedString(R.string.new_booking_dialog_notes_editor_title));
			}
			notesButton.setOnClickListener(this);
		}

		if (!fleetParams.isMobileVoucherEnabled())
		{
			voucherButton.setEnabled(false);
			voucherContainer.setVisibility(View.GONE);
		}
		else
		{
			voucherButton.setEnabled(true);
			voucherContainer.setVisibility(View.VISIBLE);
			voucherButton.setOnClickListener(this);
			// A saved voucher replaces the button text; without one the layout's text stays.
			if (booking.hasVoucher())
			{
				voucherButton.setText(booking.getVoucher());
			}
		}

		if (!fleetParams.isLoadDurationEnabled())
		{
			loadDurationButton.setEnabled(false);
			loadDurationContainer.setVisibility(View.GONE);
		}
		else
		{
			Log2.debug("Load duration enabled");
			loadDurationButton.setEnabled(true);
			loadDurationContainer.setVisibility(View.VISIBLE);
			loadDurationButton.setOnClickListener(new LoadDurationClickListener(this));

			if (booking.hasLoadDuration())
			{
				// The load duration is stored in seconds and shown as mm:ss. Example: 125 seconds
				// gives 2 minutes and 125 - 120 = 5 seconds, shown as "02:05".
				int seconds = booking.getLoadDuration();
				int minutes = seconds / 60;
				String time = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds - (minutes * 60));
				loadDurationButton.setText(time);
			}
			else
			{
				loadDurationButton.setText("00:00");
			}
		}

		// update footer button text and enabled state
		updateFooterForPrice(null);

		// Set receivers
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(this);
		// The confirm button starts disabled; a runnable built with this activity is posted on the
		// handler two seconds later.
		confirmButton.setEnabled(false);

		getHandler().postDelayed(new EnableBookingButtonsRunnable(this), 2000);

        Log.i("SCS", "SCS ...... CONFRIM BOOKING");

	}


	@Override
	protected void onResume()
	{
		super.onResume();

		Log2.debug("[CONFIRM BOOKING ACTIVITY] onResume called mPendingConfirmBookingRequestId=" + Integer.toString(pendingRequestId));

		UserAccount userAccount = UserAccountManager.getInstance(this).getAccount();

		// A signed-out user cannot book, so the screen closes.
		if (userAccount == null)
		{
			Log2.debug("user logged out");
			finish();
		}
		else
		{
			// A pending request id, whether restored or just set, means a submission is still
			// running, so progress stays visible and the buttons stay disabled.
			if (pendingRequestId != -1)
			{
				showProgress();
			}
			else
			{
				hideProgress();
			}

			if (pendingRequestId != -1)
			{
				setBookingButtonsEnabled(false);
			}

			// Runs on each resume; requestQuote only contacts the server when the fleet requires a
			// dropoff.
			requestQuote();

			// Cards are fetched only when card payment is on and PayPal is off.
			if (getFleetParams().isCreditCardPaymentEnabled() && !getFleetParams().isPaypalPaymentEnabled())
			{
				Log2.debug("requesting creditcards");
				final UserAccount account = UserAccountManager.getInstance(this).getAccount();
				final FleetParams fleetParams = FleetManager.getInstance(this).getFleetParams();
				final CreditCardManager creditCardManager = CreditCardManager.getInstance(this, account.getUserId());
				creditCardManager.fetchCards(fleetParams, account);
			}


			BookingScheduleHelper helper = new BookingScheduleHelper(getFleetParams());

			// A chosen time that fell behind the earliest allowed moment while the screen was away
			// is moved forward to it; a null pickupTime is left alone.
			if (pickupTime != null && pickupTime < helper.getEarliestAllowed())
			{
				pickupTime = helper.getEarliestAllowed();
			}
			updatePickupDisplay();

			// The refresh is scheduled only for fleets with a pickup offset above 5 minutes, 10 ms
			// short of one minute, that is 59,990 ms after resume.
			if (getFleetParams().getPickupTimeOffsetMinutes() > 5)
			{
				getHandler().postDelayed(refreshTask, TimeUnit.MINUTES.toMillis(1) - 10);
			}

			// Refreshing here picks up card changes made while the screen was hidden.
			if (PAYMENT_METHOD.CREDIT_CARD.equals(booking.getPaymentMethod()))
			{
				refreshCreditCard();
			}
		}
	}


	@Override
	protected void onPause()
	{
		super.onPause();

		// save draft booking
		if (booking != null)
		{
			// Saving under the lock keeps the draft consistent with writers that also lock on it.
			synchronized (booking)
			{
				BookingManager.getInstance(this).saveDraft(booking);
			}
		}
		// Matches the postDelayed in onResume so the refresh does not fire while paused.
		getHandler().removeCallbacks(refreshTask);

	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Log2.debug("");
		super.onSaveInstanceState(outState);
		// Read back in initLayout under the same key.
		outState.putInt("new_booking_request_id", pendingRequestId);
	}


	/***
	 * Handles the results of the card management and vehicle type selection screens.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log2.debug("");
		// 534 is the request code used for the payment management screen; 533 is handled the same
		// way.
		switch (requestCode)
		{
		case 533:
		case 534:
			/**
			 * either we add a new card or select a card
			 */
            if (resultCode == RESULT_OK && data != null && data.hasExtra("ac_token"))
            {
                String token = data.getStringExtra("ac_token");
                UserAccount userAccount = UserAccountManager.getInstance(this).getAccount();

                if (userAccount != null)
                {
					// Without a signed-in account, selectedCard keeps its earlier value, and that
					// card is what gets shown again below.
					selectedCard = CreditCardManager.getInstance(this, userAccount.getUserId()).getCard(token, userAccount.getUserId());
				}

				if (selectedCard != null)
				{
                    selectCardButton.setText(selectedCard.getDisplayName());
					paymentIcon.setImageDrawable(getResources().getDrawable(selectedCard.getIconResId()));
					if (booking != null)
					{
						synchronized (booking)
						{
							// Storing the token on the draft lets refreshCreditCard find this same
							// card again after a resume.
							booking.setCardToken(selectedCard.getToken());
						}
					}
				}
			}

			break;

		// 535 is the request code used for the vehicle type selector.
		case 535:
			/**
			 * user has selected a specific vehicle type
			 */

			if (resultCode == RESULT_OK && data != null && data.hasExtra("vt_id"))
			{
				String typeId = data.getStringExtra("vt_id");
				synchronized (booking)
				{
					FleetManager fleetManager = FleetManager.getInstance(this);
					VehicleType selectedVehicle = null;
					// An empty or unknown type id clears the booking's vehicle type to null.
					if (!TextUtils.isEmpty(typeId))
					{
						if (fleetManager.hasVehicleType(typeId))
						{
							selectedVehicle = fleetManager.getVehicleType(typeId);
						}
					}
					booking.setVehicleType(selectedVehicle);

					if (selectedVehicle != null)
					{
						// The "any" subtype gets the generic label, keeps the current icon and
						// skips the capacity limits below.
						boolean anyType = "any".equals(selectedVehicle.getSubtype());

						if (anyType)
						{
							vehicleTypeButton.setText(getLocalizedString(R.string.any_vehicle));
						}
						else
						{
							vehicleTypeButton.setText(selectedVehicle.getName());
                            vehicleIcon.setImageDrawable(getFleetParams().getVehicleTypeIcon(selectedVehicle.getSubtype()));
                        }

						// update passenger and luggage slider values as needed:
						if (!anyType)
						{
							// Passenger count is limited by the chosen vehicle. Example: booking
							// has 6, vehicle holds 4, so the count becomes 4 and the slider
							// progress 4 - minPassengers. A vehicle that takes no passengers
							// forces 0, and an update is needed only if the count was not already
							// 0.
							Integer number = booking.getPassengers();
							if (number == null)
							{
								number = FleetManager.getInstance(this).getDefaultPassengers();
							}
							boolean adjust = false;
							if (!selectedVehicle.acceptsPassengers())
							{
								adjust = (number != 0);
								number = 0;
							}
							else if (selectedVehicle.getMaxPassengers() < number)
							{
								number = selectedVehicle.getMaxPassengers();
								adjust = true;
							}

							if (adjust)
							{
								booking.setPassengers(number);
								passengerCountText.setText(number.toString());
								passengerSlider.setProgress(number - minPassengers);
							}
						}

						if (!anyType)
						{
                            // Same limiting for luggage: a vehicle without luggage space forces 0,
                            // and a lower vehicle maximum replaces a larger count.
                            Integer number = booking.getLuggage();
                            if (number == null) {
                                number = FleetManager.getInstance(this).getDefaultLuggage();
                            }
                            boolean adjust = false;
                            if (!selectedVehicle.acceptsLuggage()) {
                                adjust = (number != 0);
                                number = 0;
                            } else if (selectedVehicle.getMaxLuggage() < number) {
                                number = selectedVehicle.getMaxLuggage();
                                adjust = true;
                            }

                            if (adjust) {
                                booking.setLuggage(number);
                                luggageCountText.setText(number.toString());
                                luggageSlider.setProgress(number - minLuggage);
                            }

						}
					}
				}
			}
			break;
		}

	}


	@Override
	public void onBackPressed()
	{
		handleExit();
	}


	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.button_back:
			handleExit();
			break;
		case R.id.button_confirm_booking:
			// A failed CVV check stops the submission; validateCvv has already queued the error
			// notification.
			if (validateCvv())
			{
				submitBooking();
			}
			break;
		case R.id.button_confirm_booking_pickup_time:
			showPickupTimePicker();
			break;
		case R.id.button_confirm_booking_pickup_date:
			showPickupDatePicker();
			break;
		case R.id.button_confirm_booking_select_card:
			// The result comes back to onActivityResult under request code 534.
			startActivityForResult(new Intent(this, PaymentManagementActivity.class), 534);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.button_confirm_booking_cvv:
			showCvvDialog();
			break;
		case R.id.button_confirm_booking_vehicle_type:
			// The result comes back to onActivityResult under request code 535.
			startActivityForResult(new Intent(this, VehicleTypeSelectorActivity.class), 535);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.button_confirm_booking_notes:
			showNotesDialog();
			break;
		case R.id.button_confirm_booking_voucher:
			showVoucherDialog();
			break;
		default:
			break;
		}
	}


	/*********************************** Overridden methods ends here *************************************************/

	private CommonParams.PAYMENT_METHOD resolvePaymentMethod(final FleetParams fleetParams)
	{
		// A method already on the draft wins; otherwise the fleet default is written to the draft
		// and saved at once.
		PAYMENT_METHOD method = fleetParams.getDefaultPaymentMethod();

		synchronized (booking)
		{
			if (booking.hasPaymentMethod())
			{
				method = booking.getPaymentMethod();
			}
			else
			{
				booking.setPaymentMethod(method);
				BookingManager.getInstance(this).saveDraft(booking);
			}
		}
		return method;
	}


	/*************************************************************************************************************
	 ********************************** Core functionality methods ***********************************************
	 *************************************************************************************************************/
	/**
	 * Performs activity destruction and return (when no pending booking request exists)
	 */
	private void handleExit()
	{
		// While a submission is in flight the user cannot leave; a 3.5-second notice tied to the
		// request id is queued instead.
		if (pendingRequestId != -1)
		{
			AppController.getInstance()
					.enqueueNotification(
							new NotificationMessage(getLocalizedString(R.string.title_attention),
									getLocalizedString(R.string.generic_wait_request_completion), true,
									3500, pendingRequestId));
		}
		else
		{
			// Without a pending request, the screen closes with RESULT_CANCELED and slides out to
			// the right.
			onLeaveScreen();
			setResult(Activity.RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}


	private void submitBooking()
	{
		FleetParams params = getFleetParams();

		Booking currentBooking;
		synchronized (booking)
		{
			// Works on a copy so changes made to the draft while the request is being built cannot
			// mix into it.
			currentBooking = booking.copy();
		}

		/**** credit card token and vehicle type */
		String cardToken = null;

		// The token comes from selectedCard, not from the draft, and is sent only for credit-card
		// bookings with a card chosen.
		if (currentBooking.hasPaymentMethod() && PAYMENT_METHOD.CREDIT_CARD.equals(currentBooking.getPaymentMethod()) && selectedCard != null)
		{
			cardToken = selectedCard.getToken();
		}
		VehicleType vehicleType = null;
		// A vehicle type is sent only when the fleet enables type selection, and the "any" subtype
		// is sent as null so no specific type is requested.
		if (params.isVehicleTypeSelectionEnabled())
		{
			if (currentBooking.hasVehicleType())
			{
				vehicleType = currentBooking.getVehicleType();
			}
			{
				if (vehicleType != null && "any".equals(vehicleType.getSubtype()))
				{
					vehicleType = null;
				}
			}
		}
		String promoCode = null;
		if (currentBooking.hasVoucher())
		{
			promoCode = currentBooking.getVoucher();
		}

		/**
		 * Figure out booking phase
		 */

		Booking.PHASE phase = Booking.PHASE.INCOMING;

		if (CommonParams.PAYMENT_MODE.PREPAID.equals(params.getPaymentMode())
				&& CommonParams.PAYMENT_METHOD.CREDIT_CARD.equals(currentBooking.getPaymentMethod()))
		{
			if (FleetManager.getInstance(this).getFleetParams().getMobileParams().paymentMethods.getPrepaidOptions().useDraftBooking())
			{
				phase = Booking.PHASE.DRAFT;
			}
		}
		else
		{
            if (CommonParams.PAYMENT_MODE.PREPAID.equals(params.getPaymentMode())
                    && CommonParams.PAYMENT_METHOD.PAYPAL.equals(currentBooking.getPaymentMethod())) {
                phase = Booking.PHASE.DRAFT;
            }
		}

		/**** Validate the booking before submitting ****/
		final int error = validateBooking();
		// validateBooking returns a string resource id for the first failed rule, or -1 when the
		// booking passes.
		if (error != -1)
		{// true business logic failure
			AppController.getInstance().enqueueNotification(
					new NotificationMessage(getLocalizedString(R.string.dialog_error_title), getLocalizedString(error), true,
							-1, -1));
		}
		else
		{
			/**** Generate booking request object ****/
			Booking localBooking = Booking.create(
					params,
					currentBooking.getPickupLocation(),
					currentBooking.getDropoffLocation(),
					pickupTime,
					currentBooking.getPaymentMethod(),
					cardToken,
					fareEstimate,
					currentBooking.getPassengers(),
					currentBooking.getLoadDuration(),
					currentBooking.getLuggage(),
					phase,
					vehicleType,
					currentBooking.getNotes(),
					promoCode,
					cvvValue);
			if (localBooking != null)
			{
				// A -1 id means the booking was not queued; the buttons then stay enabled and no
				// progress is shown.
				pendingRequestId = BookingManager.getInstance(this).saveBooking(localBooking);

				if (pendingRequestId != -1)
				{
					setBookingButtonsEnabled(false);

					showProgress();
				}
			}
			else
			{
				Log2.error("implementation error");
			}
		}
	}


	/**** UI update functions ****/
	final void updatePickupDisplay()
	{
		// The local pickupTime hides the field: it holds the chosen time, or the earliest allowed
		// one when none was chosen, so the display is never empty.
		BookingScheduleHelper helper = new BookingScheduleHelper(getFleetParams());

		long pickupTime = helper.getEarliestAllowed();
		if (this.pickupTime != null)
		{
			pickupTime = this.pickupTime;
		}

		if (helper.isPickupTimeSelectable())
		{
			pickupTimeButton.setEnabled(true);
		}
		else
		{
			pickupTimeButton.setEnabled(false);
		}
		String pickupTimeDescriptor = helper.formatTime(this, pickupTime, true);
		pickupTimeButton.setText(pickupTimeDescriptor);

		if (helper.isPickupDateSelectable())
		{
			pickupDateButton.setVisibility(View.VISIBLE);
			pickupDateButton.setEnabled(true);
			String pickupDateText = helper.formatDate(this, pickupTime, true);
			pickupDateButton.setText(pickupDateText);
		}
		else
		{
			pickupDateButton.setEnabled(false);
			pickupDateButton.setVisibility(View.GONE);
		}
	}


	private void updateCapacityAndVehicleWidgets()
	{
		// Vehicle types are loaded first so hasVehicleTypes and getDefaultVehicleType below see
		// them.
		FleetManager.getInstance(this).loadVehicleTypes();

		if (!getFleetParams().isPassengerCountEnabled())
		{
			passengerCountContainer.setVisibility(View.GONE);
		}
		else
		{
			passengerCountContainer.setVisibility(View.VISIBLE);
			// The slider runs from 0 to max - min and its progress is count - min. Example: min 1,
			// max 8 gives a range 0..7, and 3 passengers sit at progress 2.
			passengerSlider.setMax(maxPassengers - minPassengers);
			Integer capacity;

			synchronized (booking)
			{
				Integer number = null;
				if (booking.hasPassengers())
				{
					number = booking.getPassengers();
				}

				// A missing count takes the fleet default, is clamped into min..max and is written
				// back, so the draft always holds a value the slider can show.
				if (number == null)
				{
					number = FleetManager.getInstance(this).getDefaultPassengers();
				}
				if (number > maxPassengers)
				{
					number = maxPassengers;
				}
				if (number < minPassengers)
				{
					number = minPassengers;
				}

				capacity = number;

				booking.setPassengers(capacity);
			}

			passengerSlider.setProgress(capacity - minPassengers);
			passengerCountText.setText(Integer.toString(capacity));

		}

		// A hidden passenger count sets the slider and text to 0 but leaves the booking's value
		// untouched.
		if (FleetManager.getInstance(this).getFleetParams().getMobileParams().isPassengerCountHidden())
		{
			passengerSlider.setProgress(0);
			passengerCountText.setText("0");
		}

		if (!getFleetParams().isLuggageAdjustmentEnabled())
		{
			luggageContainer.setVisibility(View.GONE);
		}
		else
		{
			luggageContainer.setVisibility(View.VISIBLE);
			luggageSlider.setMax(maxLuggage - minLuggage);

            Integer capacity = null;
			synchronized (booking)
			{
                // Luggage follows the same default, clamp and write-back steps as passengers.
                if (booking.hasLuggage()) {
                    capacity = booking.getLuggage();
                }
                if (capacity == null) {
                    capacity = FleetManager.getInstance(this).getDefaultLuggage();
				}
				if (capacity > maxLuggage)
				{
					capacity = maxLuggage;
				}
				if (capacity < minLuggage)
				{
					capacity = minLuggage;
				}

				booking.setLuggage(capacity);
			}

			luggageSlider.setProgress(capacity - minLuggage);
			luggageCountText.setText(Integer.toString(capacity));
		}

		/**
		 * Handle the updates from a change of vehicle type
		 */

		if (!FleetManager.getInstance(this).hasVehicleTypes())
		{
			vehicleTypeContainer.setVisibility(View.GONE);
		}
		else
		{
			vehicleTypeContainer.setVisibility(View.VISIBLE);
			vehicleTypeButton.setOnClickListener(this);
			vehicleTypeButton.setEnabled(true);
			VehicleType selectedVehicle = FleetManager.getInstance(this).getDefaultVehicleType();
			// The draft's type wins; otherwise the fleet default is stored on the draft so the
			// booking matches the button text.
			synchronized (booking)
			{
				if (booking != null && booking.hasVehicleType())
				{
					selectedVehicle = booking.getVehicleType();
				}
				else if (selectedVehicle != null)
				{
					// The default vehicle type shown on the button is the one booked.
					booking.setVehicleType(selectedVehicle);
				}
			}
			if (selectedVehicle != null)
			{

				if ("any".equals(selectedVehicle.getSubtype()))
				{
					vehicleTypeButton.setText(getLocalizedString(R.string.any_vehicle));
				}
				else
				{
					vehicleTypeButton.setText(selectedVehicle.getName());
                    // A missing icon for the subtype falls back to the blue droplet drawable
                    // through the NullPointerException handler.
                    try {
                        if (getFleetParams().getVehicleTypeIcon(selectedVehicle.getSubtype()) != null) {
                            vehicleIcon.setImageDrawable(getFleetParams().getVehicleTypeIcon(selectedVehicle.getSubtype()));
                        }
						// If there is no icon, this will throw an error
					}
					catch (NullPointerException e)
					{
						Log2.debug("[CONFIRMBOOKINGACTIVY] error settings the drawable icons in updateGuiWidgetsAccordingToVehicleTypes",
								e);
						vehicleIcon.setImageResource(R.drawable.map_droplet_with_cab_blue);
					}
				}
			}
			else
			{
				Log2.error("error in vehicle type handling");
				// No draft type and no default leaves the button blank.
				vehicleTypeButton.setText("");
			}
		}
	}


	/**
	 * @param reduceLuggage
	 * 		Determines which count is reduced while no vehicle type fits: the luggage count when true,<br/>
	 *      the passenger count otherwise.
	 */
	void adjustCapacityForVehicle(final boolean reduceLuggage)
	{
		VehicleType selectedVehicle = null;
		synchronized (booking)
		{
			if (booking.hasVehicleType())
			{
				selectedVehicle = booking.getVehicleType();
			}

			/**
			 * The current vehicle type was changed by the user
			 * if 'any' was selected then we skip this check, otherwise if the currently selected
			 * vehicle type does not meet the current luggage / passenger count then we have to
			 * auto-adjust a slider to comply to the business rules
			 */
			if (selectedVehicle == null)
			{
				selectedVehicle = FleetManager.getInstance(this).getDefaultVehicleType();
			}

			if (selectedVehicle == null)
			{
				Log2.error("no vehicles in the fleet");
			}
			else if (!"any".equals(selectedVehicle.getSubtype()))
			{
				// Adjustment runs only when a specific (not "any") type cannot hold the current
				// counts; a limit is checked only where the type accepts passengers or luggage at
				// all.
				if ((selectedVehicle.acceptsPassengers() && selectedVehicle.getMaxPassengers() < booking.getPassengers())
						|| (selectedVehicle.acceptsLuggage() && selectedVehicle.getMaxLuggage() < booking.getLuggage()))
				{
					boolean vehicleTypeFound = false;
					List<VehicleType> vehicleTypes = FleetManager.getInstance(this).getVehicleTypes();
					int size = vehicleTypes.size();
					// At most one round per fleet vehicle type, and no further rounds once the
					// count being lowered reaches its minimum. Example: 3 types, 7 passengers,
					// largest type holds 5, reduceLuggage false: rounds lower the count to 6, then
					// 5, and the third round finds the type.
					while (!vehicleTypeFound && size > 0
							&& (reduceLuggage ? booking.getLuggage() > minLuggage : booking.getPassengers() > minPassengers))
					{
						Log2.debug("iteration round " + size);
						// Takes the first type in list order that accepts both passengers and
						// luggage with room for both counts; a type without luggage or passenger
						// space is never chosen. Only the button text and booking change, not the
						// icon.
						for (VehicleType vehicle : vehicleTypes)
						{
							if (vehicle.acceptsPassengers() && vehicle.getMaxPassengers() >= booking.getPassengers())
							{
								if (vehicle.acceptsLuggage() && vehicle.getMaxLuggage() >= booking.getLuggage())
								{
									vehicleTypeButton.setText(vehicle.getName());
									booking.setVehicleType(vehicle);
									vehicleTypeFound = true;
									break;
								}
							}
						}

						if (!vehicleTypeFound)
						{
							// When no type fits, the count chosen by reduceLuggage is lowered by
							// one and the search is repeated.
							if (reduceLuggage)
							{
								// adjust the luggage slider
								Integer luggageCount = booking.getLuggage();
								luggageCount -= 1;
								booking.setLuggage(luggageCount);
								luggageCountText.setText(luggageCount.toString());
								luggageSlider.setProgress(luggageCount - minLuggage);
							}
							else
							{
								// adjust the passenger slider
								Integer passengerCount = booking.getPassengers();
								passengerCount -= 1;
								booking.setPassengers(passengerCount);
								passengerCountText.setText(passengerCount.toString());
								passengerSlider.setProgress(passengerCount - minPassengers);
							}
						}
						size--;
					}
				}
			}
		}
	}


	private int validateBooking()
	{
		// Starts at -1, meaning no error; the card checks run first, so a card problem hides any
		// later rule.
		int error = -1;
		synchronized (booking)
		{
			if (booking.getPaymentMethod() == CommonParams.PAYMENT_METHOD.CREDIT_CARD)
			{

				if (selectedCard == null)
				{
					error = R.string.payment_message_select_or_add_card;
				}
				else if (selectedCard.isExpired())
				{
					error = R.string.payment_message_selected_card_expired;
				}
			}
			/**
			 * check for specific business rules or user-error validation business rules
			 */
			if (error == -1)
			{
				// A prepaid booking with a required dropoff cannot go ahead without a fare
				// estimate.
				if (getFleetParams().getDropoffMode() == CommonParams.DROPOFF_MODE.REQUIRED
						&& getFleetParams().getPaymentMode() == PAYMENT_MODE.PREPAID && fareEstimate == null)
				{
					error = R.string.confirmation_error_calculating_fare;
				}
				else if (!booking.hasVehicleType() && FleetManager.getInstance(this).hasVehicleTypes())
				{
					error = R.string.new_booking_dialog_error_failed_to_find_vehicle;
				}
			}
		}
		return error;
	}


	private void showPickupTimePicker()
	{
		final TimePickerBuilder tpd = new TimePickerBuilder().setFragmentManager(getSupportFragmentManager())
				.setStyleResId(R.style.MyCustomBetterPickerTheme);
		// The handler is added after show; a PickupTimeSetListener built with this activity
		// receives the chosen time.
		tpd.show();
		tpd.addTimePickerDialogHandler(new PickupTimeSetListener(this));
	}


	private void showPickupDatePicker()
	{
		// The flag stops a second date picker from opening while one is already showing. A picker
		// cancelled without a date leaves the flag set, so its fragment is checked as well.
		if (datePickerVisible && getSupportFragmentManager().findFragmentByTag("fragment_date_picker_name") != null)
		{
			Log2.warn("date picker dialog already visible");
		}
		else
		{
			datePickerVisible = true;
			new BookingScheduleHelper(getFleetParams());

			Calendar currentDateCal = Calendar.getInstance();
			// Requires a non-null pickupTime: unboxing a null Long here would throw. The month is
			// passed as Calendar's zero-based value.
			currentDateCal.setTimeInMillis(pickupTime);
			int day = currentDateCal.get(Calendar.DAY_OF_MONTH);
			int month = currentDateCal.get(Calendar.MONTH);
			int year = currentDateCal.get(Calendar.YEAR);
			CalendarDatePickerDialog cdp = CalendarDatePickerDialog.newInstance(new PickupDateListener(this), year,
					month, day);
			// The tag is the one checked above to detect a picker that is still showing.
			cdp.show(getSupportFragmentManager(), "fragment_date_picker_name");
		}
	}


	final void refreshCreditCard()
	{

		// Requires a signed-in account: getAccount() is dereferenced directly.
		String userId = UserAccountManager.getInstance(this).getAccount().getUserId();

		if (booking != null)
		{
			synchronized (booking)
			{
				// Lookup order: the draft's card token first, then, if that gives nothing, the
				// user's default card. When the draft has no token, a card already in selectedCard
				// is kept.
				if (booking.hasCardToken())
				{
					selectedCard = CreditCardManager.getInstance(this, userId).getCard(booking.getCardToken(), userId);
				}
			}
		}

		if (selectedCard == null)
		{
			selectedCard = CreditCardManager.getInstance(this, userId).getDefaultCard(userId);
		}
		if (selectedCard != null)
		{
			selectCardButton.setText(selectedCard.getDisplayName());
			paymentIcon.setImageDrawable(getResources().getDrawable(selectedCard.getIconResId()));
		}
		else
		{
			// No card at all turns the button into an "add new" prompt with a generic card icon.
			selectCardButton.setText(getLocalizedString(R.string.generic_click_here_to_add_new));
			paymentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_credit_card_generic_black));
		}
		selectCardButton.setEnabled(true);
	}


	private void showCvvDialog()
	{
        DebugLog.log("SCS", "SCSI ...... showCvvDialog");
		// Set an EditText view to get user input
		cvvInput = new EditText(this);
		cvvInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		// The CVV input is limited to three characters and prefilled with the current value.
		cvvInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
		cvvInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		cvvInput.setText(this.cvvValue);
		CvvConfirmListener positiveListener = new CvvConfirmListener(this);


		HideKeyboardClickListener negativeListener = new HideKeyboardClickListener(this);

		UiUtils.showInputDialog(this, getLocalizedString(R.string.new_card_cvv_label),
				null, cvvInput, true, R.drawable.cvv,
				getLocalizedString(R.string.button_ok), positiveListener, getLocalizedString(R.string.button_cancel),
				negativeListener);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		// Side margins of 15 dp are applied after the dialog is built around the input.
		int padding = DisplayUtils.dpToPx(15.0F, this);
		layoutParams.setMargins(padding, 0, padding, 0);
		cvvInput.setLayoutParams(layoutParams);

		// The runnable is posted 200 ms later on a new Handler, which uses the calling thread's
		// looper.
		new Handler().postDelayed(new ShowCvvKeyboardRunnable(this), 200);
	}


	/*************************************************************************************************************
	 ********************************** Features *****************************************************************
	 *************************************************************************************************************/

	private void showNotesDialog()
	{

		if (notesDialogVisible)
		{
			Log2.warn("notes dialog already visible");
		}
		else
		{
			// The flag is set before the dialog opens; nothing in this method resets it.
			notesDialogVisible = true;
			final EditText noteInput = new EditText(this);
			noteInput.setHint(R.string.editor_message_hint);

			synchronized (booking)
			{
				if (booking.hasNotes())
				{
					noteInput.setText(booking.getNotes());
				}
			}

			// Both listeners get the input view, so the typed note is read when the dialog closes.
			NotesDialogOkListener positiveListener = new NotesDialogOkListener(this, noteInput);

			NotesDialogCancelListener negativeListener = new NotesDialogCancelListener(this, noteInput);

			UiUtils.showInputDialog(this, getLocalizedString(R.string.new_booking_dialog_notes), null,
					noteInput, true, R.drawable.ic_notebook, getLocalizedString(R.string.button_ok),
					positiveListener, getLocalizedString(R.string.button_cancel), negativeListener);
		}
	}


	private void showVoucherDialog()
	{
		Log2.debug("[CONFIRM BOOKING ACTIVITY] askAndValidateVoucher called");
		if (voucherDialogVisible)
		{
			Log2.warn("[CONFIRM BOOKING ACTIVITY] voucher dialog already visible");
		}
		else
		{
			// Same one-dialog guard as the notes dialog.
			voucherDialogVisible = true;
			EditText voucherInput = new EditText(this);
			// Voucher text is typed with capital characters.
			voucherInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

			synchronized (booking)
			{
				if (booking.hasVoucher())
				{
					voucherInput.setText(booking.getVoucher());
				}
			}
			VoucherDialogOkListener positiveListener = new VoucherDialogOkListener(this, voucherInput);

			KeyboardDismissClickListener negativeListener = new KeyboardDismissClickListener(this, voucherInput);

			UiUtils.showInputDialog(this, getLocalizedString(R.string.confirmation_popup_promo_code_title), null, voucherInput,
					true, R.drawable.ic_voucher, getLocalizedString(R.string.button_ok),
					positiveListener, getLocalizedString(R.string.button_cancel), negativeListener);
		}
	}


	/*************************************************************************************************************
	 ********************************** Request Handling *********************************************************
	 *************************************************************************************************************/

	void setBookingButtonsEnabled(final boolean enabled)
	{
		// The card button is enabled only for credit-card bookings; disabling turns it off for
		// every method.
		if (enabled && booking.getPaymentMethod() == CommonParams.PAYMENT_METHOD.CREDIT_CARD)
		{
			selectCardButton.setEnabled(true);
		}
		else
		{
			selectCardButton.setEnabled(false);
		}

		voucherButton.setEnabled(enabled);

		// For prepaid fleets with a dropoff that is not disabled, enabling keeps the confirm
		// button off until a fare estimate exists; disabling always turns it off.
		if (enabled && getFleetParams().getPaymentMode() == PAYMENT_MODE.PREPAID
				&& getFleetParams().getDropoffMode() != CommonParams.DROPOFF_MODE.DISABLED && fareEstimate == null)
		{
			confirmButton.setEnabled(false);
		}
		else
		{
			confirmButton.setEnabled(enabled);
		}
	}


	final void requestQuote()
	{
		final FleetParams fleet = getFleetParams();
		// Fare estimates are requested only when the fleet requires a dropoff.
		if (fleet.getDropoffMode() == CommonParams.DROPOFF_MODE.REQUIRED)
		{
			Booking bookingSnapshot;
			synchronized (booking)
			{
				// Works on a copy so the request is built from one consistent state of the draft.
				bookingSnapshot = booking.copy();
			}

			// The confirm button is disabled and progress shown until the quote is answered.
			confirmButton.setEnabled(false);
			showProgress();
			FareResponseListener listener = new FareResponseListener(this);

			// Cost estimate based also on  vehicle type and subtype
			String subtype = null;
			if (bookingSnapshot.hasVehicleType())
			{
				subtype = bookingSnapshot.getVehicleType().getSubtype();
			}
			// promo code
			String promo = null;
			if (bookingSnapshot.hasVoucher())
			{
				promo = bookingSnapshot.getVoucher();
			}
			int luggage = 0;
			if (getFleetParams().isLuggageAdjustmentEnabled())
			{
				// Counts come from the sliders as progress + min rather than from the draft, and
				// are 0 when the fleet disables that feature. Example: progress 2 with minLuggage
				// 1 sends 3.
				luggage = luggageSlider.getProgress() + minLuggage;
			}
			int passengers = 0;
			if (getFleetParams().isPassengerCountEnabled())
			{
				passengers = passengerSlider.getProgress() + minPassengers;
			}

			// The load duration is read from the live draft, not the snapshot; the returned id is
			// kept in pendingQuoteId.
			pendingQuoteId = ApiClient.fetchFareEstimate(fleet, bookingSnapshot.getPickupLocation(), bookingSnapshot.getDropoffLocation(),
					pickupTime, booking.getLoadDuration(), subtype, bookingSnapshot.getPaymentMethod(), promo, luggage, passengers,
					listener);
		}
		else
		{
			// No fare estimate is requested when the dropoff is not required
			Log2.debug("not required and prepaid");
		}
	}


	/********************************************************
	 **** Event handlers
	 ********************************************************/

	// Receives booking events and updates the UI accordingly
	public void onEventMainThread(BookingEvent event)
	{
		Log2.debug("Received BookingEvent: " + event.type);

		// Events without a request id, or for a different request, are ignored, so only the
		// submission made from this screen closes it.
		if (event.requestId == -1 || event.requestId != pendingRequestId)
		{
			// This event belongs to a different booking request.
			Log2.debug("event ignored");
		}
		else
		{
			if (event.type == BookingEvent.TYPE.NEW)
			{
				// Unregistering first stops further events reaching an activity that is about to
				// finish.
				EventBus.getDefault().unregister(this);
				Log2.debug("booking with request id " + event.requestId + " successful");
				Long etaTime = null;
				synchronized (booking)
				{
					if (booking.hasEtaTime())
					{
						etaTime = booking.getEtaTime();
					}
				}
				hideProgress(); // hide progress dialog initiated on this booking fare submit
				pendingRequestId = -1;
				Intent data = new Intent();
				data.putExtra("cb_new_id", event.getBookingId());

				if (etaTime != null)
				{
					// An ETA held on the draft is copied onto the stored booking with the new id
					// before the screen closes.
					Booking persistedBooking = BookingManager.getInstance(this).getBooking(event.getBookingId());

					if (persistedBooking != null)
					{
						Log2.debug("applying eta time received from fare request");
						persistedBooking.setEtaTime(etaTime);

						if (!BookingManager.getInstance(this).persistBooking(persistedBooking))
						{
							Log2.error("persisting booking failed");
						}
					}
				}

				// reload the draft booking
				booking = BookingManager.getInstance(this).getDraftBooking();

				// The caller receives the new booking id under "cb_new_id".
				setResult(Activity.RESULT_OK, data);
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
			else if (event.type == BookingEvent.TYPE.ERROR)
			{
				Log2.warn("booking with request id " + event.requestId + " failed");
				hideProgress(); // hide progress dialog initiated on this booking fare submit
				// After a failed submission the buttons come back and the pending id is cleared,
				// so the user can retry or leave.
				setBookingButtonsEnabled(true);
				pendingRequestId = -1;
			}
		}
	}


	@Override
	public void onEventMainThread(final AppEvent event)
	{
		super.onEventMainThread(event);
		/**
		 * Listen for fleet data, vehicle type and draft booking updates.
		 */
		Log2.debug("type = " + event.type);
		if (event.type == AppEvent.TYPE.FLEET_SETTINGS_UPDATED || event.type == AppEvent.TYPE.FLEET_VEHICLE_TYPES_UPDATED)
		{
			Integer fleetMaxPassengers = FleetManager.getInstance(this).getMaxPassengers();
			if (fleetMaxPassengers == null)
			{
				// A null fleet maximum becomes 0 here, which gives both min and max 0 and a
				// zero-width slider.
				fleetMaxPassengers = 0;
			}
			maxPassengers = fleetMaxPassengers;
			minPassengers = fleetMaxPassengers < getFleetParams().getMinPassengerCount() ? maxPassengers : getFleetParams()
					.getMinPassengerCount();

			Integer fleetLuggage = FleetManager.getInstance(this).getMaxLuggage();
			maxLuggage = fleetLuggage == null ? 0 : fleetLuggage;
			minLuggage = maxLuggage < getFleetParams().getMinLuggageCount() ? maxLuggage : getFleetParams()
					.getMinLuggageCount();

			// update passenger/luggage capacity, vehicle types widgets
			updateCapacityAndVehicleWidgets();
		}
		else if (event.type == AppEvent.TYPE.DRAFT_BOOKING_UPDATED)
		{
			synchronized (booking)
			{
				// Only the reference changes; the widgets are not rebuilt from the new draft.
				booking = BookingManager.getInstance(this).getDraftBooking();
				Log2.debug("draft booking object updated");

			}
		}
		else
		{
			// Nothing to process
			Log2.error("ignoring event, nothing to be done here");
		}
	}


	public void onEventMainThread(final CardEvent event) {
        DebugLog.log("SCS", "SCSI ...... ConfirmBookingActivity / onEventMainThread");

		// Card changes matter only while credit card is the chosen method.
		if ((event.type == CardEvent.TYPE.NEW_OR_UPDATED || event.type == CardEvent.TYPE.DELETED)
				&& PAYMENT_METHOD.CREDIT_CARD.equals(booking.getPaymentMethod())) {
            DebugLog.log("SCS", "SCSI ...... ConfirmBookingActivity / onEventMainThread / Deleted");
            refreshCreditCard();
		}
	}


	/*************************************************************************************************************
	 ******************************= UI Helper functions *******************************************************
	 *************************************************************************************************************/

	/**
	 * @param price
	 * 		The formatted price estimate, or null while it is not known
	 */
	void updateFooterForPrice(final String price)
	{
		/**
		 * based on the payment mode, this will set the up confirm screen footer strings
		 */
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) confirmButtonText.getLayoutParams();
		// Prepaid shows one centred line that carries the price or "calculating"; postpaid keeps a
		// fixed title and, once a price is known, moves it to the top and shows the price in the
		// second text at 24sp.
		PAYMENT_MODE paymentMode = getFleetParams().getPaymentMode();
		if (paymentMode == CommonParams.PAYMENT_MODE.PREPAID)
		{
			// removeRule exists from API 17; older versions clear a rule by adding it with anchor
			// 0.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			else
			{
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			}
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			priceEstimateText.setVisibility(View.GONE);
			confirmButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
					R.dimen.blue_footer_button_text_size));
			if (TextUtils.isEmpty(price))
			{
				confirmButtonText.setText(getLocalizedString(R.string.confirmation_booking_pre_payment_calculating));
			}
			else
			{
				confirmButtonText.setText(String.format(
						getLocalizedString(R.string.confirmation_booking_pre_payment), price));
			}

		}
		else if (paymentMode == CommonParams.PAYMENT_MODE.POSTPAID)
		{
			confirmButtonText.setText(getLocalizedString(R.string.confirmation_booking_post_payment));
			if (TextUtils.isEmpty(price))
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				else
				{
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				}
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				priceEstimateText.setVisibility(View.GONE);
				confirmButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
						R.dimen.blue_footer_button_text_size));
			}
			else
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					params.removeRule(RelativeLayout.CENTER_VERTICAL);
				}
				else
				{
					params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
				}
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				priceEstimateText.setVisibility(View.VISIBLE);
				confirmButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				String priceInfo = getLocalizedString(R.string.booking_estimated_price);
				priceInfo += " " + price;
				priceEstimateText.setText(priceInfo);
			}
		}
		else
		{
			// implementation error (bug)
			Log2.error("paymentMode " + paymentMode + " not implemented");
		}
		// The changed rules take effect only once the params are set back on the view.
		confirmButtonText.setLayoutParams(params);

		// The confirm button is enabled exactly when a price string is present.
		if (TextUtils.isEmpty(price))
		{
			confirmButton.setEnabled(false);
		}
		else
		{
			confirmButton.setEnabled(true);
		}
		FleetManager fleetManager = FleetManager.getInstance(this);
		// Footer colours always come from the fleet's mobile parameters.
		confirmButton.setBackgroundColor(fleetManager.getFleetParams().getMobileParams().getColors().getBottomButtonBackgroundColorArgb());
		confirmButtonText.setTextColor(fleetManager.getFleetParams().getMobileParams().getColors().getBottomButtonTextColorArgb());
		priceEstimateText.setTextColor(fleetManager.getFleetParams().getMobileParams().getColors().getBottomButtonTextColorArgb());

	}


	private void populatePaymentMethodOptions()
	{

		RadioButton radioButtonCash = (RadioButton) findViewById(R.id.radiobutton_confirm_booking_payment_method_cash);

		RadioButton radioButtonCard = (RadioButton) findViewById(R.id.radiobutton_confirm_booking_payment_method_card);

		RadioButton radioButtonOther = (RadioButton) findViewById(R.id.radiobutton_confirm_booking_payment_method_other);

		// With "other" payment enabled the group is emptied and rebuilt: "other" before card when
		// cards are on, cash before "other" when only cash is on, and empty when neither is on.
		if (getFleetParams().isOtherPaymentEnabled())
		{
			paymentMethodGroup.removeAllViews();

			if (getFleetParams().isCreditCardPaymentEnabled())
			{
				paymentMethodGroup.addView(radioButtonOther);
				paymentMethodGroup.addView(radioButtonCard);
			}
			else if (getFleetParams().isCashPaymentEnabled())
			{
				paymentMethodGroup.addView(radioButtonCash);
				paymentMethodGroup.addView(radioButtonOther);
				// Cash is checked here only when the fleet asks for it to be preselected.
				if (getFleetParams().getMobileParams().isCashPreselected())
				{
					// pre-select the cash
					radioButtonCash.setChecked(true);
				}
			}
		}
		else
		{
			try
			{
				// Without "other" payment only that option is removed; any failure is printed and
				// ignored.
				paymentMethodGroup.removeView(radioButtonOther);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * Sets the internal value of the CVV (card) and visual representation
	 *
	 * @param cvv
	 * 		The new value for the CVV
	 */
	void setCvvValue(final String cvv)
	{
		// Stores the value used by validateCvv and submitBooking and shows it on the CVV button.
		cvvValue = cvv;
		cvvButton.setText(cvv);
	}


	private boolean validateCvv()
	{
		boolean valid = true;
		// The check applies only when the fleet requires a CVV and the booking pays by credit
		// card.
		if (FleetManager.getInstance(this).getFleetParams().getMobileParams().paymentMethods.getCardOptions().isCvvRequired())
		{
			PAYMENT_METHOD method = booking.getPaymentMethod();
			if (method.equals(PAYMENT_METHOD.CREDIT_CARD))
			{
				// An empty value or one with any non-digit fails; length is not checked here,
				// since the dialog input already stops at three characters.
				if (TextUtils.isEmpty(cvvValue) || (!TextUtils.isDigitsOnly(cvvValue)))
				{


					valid = false;
					// The error notice stays for 7 seconds and is not tied to a request.
					AppController.getInstance().enqueueNotification(
							new NotificationMessage(getLocalizedString(R.string.dialog_error_title),
									this.getResources().getString(R.string.new_card_error_invalid_cvv_number), true,
									7000, -1));



				}
			}
		}
		return valid;
	}

}
