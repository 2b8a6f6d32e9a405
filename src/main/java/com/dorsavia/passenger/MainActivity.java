/*
 * Runs the passenger's main map screen. The user picks a pickup point, and optionally a dropoff
 * point, by moving the map under a fixed centre pin, then hands off to a confirmation screen.
 * After that the screen tracks the booked ride and can launch payment flows. The `state` field
 * moves from PICKUP to DROPOFF to TRACKING, and the UI-changing methods branch on it. EventBus
 * events (AppEvent, BookingEvent) and activity results feed the draft booking, the tracked booking
 * and the driver locations into `refreshMarkers`, `updateCameraForBooking` and
 * `updateTrackingView`. The tracked booking is shared under `trackedLock`, and the place under the
 * centre pin under `this`. The tracked id is saved in `onPause` and read back on the next
 * `initLayout`.
 */
package com.dorsavia.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cabmeapp.android.passenger.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.dorsavia.passenger.fragment.BookingListFragment;
import com.dorsavia.passenger.fragment.LeftMenuFragment;
import com.dorsavia.passenger.api.ApiClient;
import com.dorsavia.passenger.api.GeocodingClient;
import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.constant.CommonParams;
import com.dorsavia.passenger.util.BookingScheduleHelper;
import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.event.CenterLocationEvent;
import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.manager.CreditCardManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.PushNotificationManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.DriverInfo;
import com.dorsavia.passenger.model.NotificationMessage;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.model.Place;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.model.Vehicle;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitHelper;

import org.json.JSONException;
import org.json.JSONObject;

import utilslib.DisplayUtils;
import utilslib.EncryptedPreferences;
import utilslib.FixedSupportMapFragment;
import utilslib.KeyProvider;
import utilslib.Log2;
import utilslib.StringUtils;

/**
 * User actions from `onClick`, `onClosed` and `onActivityResult` are funnelled into
 * `handleAction`, the MainNavigator method. The sliding menu reports its closing through
 * `onClosed`, which lets a tracking request made while a menu was open be replayed afterwards.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, SlidingMenu.OnClosedListener, MainNavigator {
	// STATIC VARS
	private static PayPalConfiguration payPalConfig;
	
	// IMAGE LOADER
	public static com.nostra13.universalimageloader.core.ImageLoader imageLoader;
	public static com.nostra13.universalimageloader.core.DisplayImageOptions avatarImageOptions;
	public static com.nostra13.universalimageloader.core.DisplayImageOptions roundedImageOptions;
	
	/**
	 * Assigned the application context at the start of `initLayout`, so it stays null until this
	 * activity has been laid out once.
	 */
	public static Context appContext;

	/**
	 * Each of the nine values has its own case in `handleAction`. START_TRACKING is the only one
	 * that uses the booking id argument.
	 */
	public enum ACTION {
		BACK,
		SHOW_MENU,
		SHOW_BOOKING_LIST,
		SELECT_PICKUP_OR_DROPOFF,
		STOP_TRACKING,
		START_TRACKING,
		SHOW_MAIN_VIEW,
		SHOW_PAYMENT,
		SHOW_USER_PROFILE,
    }
	
	/**
	 * PICKUP is the initial value and is set again by `showPickupView`, `animateBackToPickup` and
	 * `clearTrackedBooking`. DROPOFF is set only by `switchToDropoffMode`, and TRACKING only by
	 * `startTracking`.
	 */
	public enum STATE {
		PICKUP,
		DROPOFF,
		TRACKING,
	}

	private View bookingActionButton;

    TextView bookingActionText;

    private TextView bookingActionEta;
    View trackingContainer;
    private ImageView mDriverPicture;
    private ImageButton trackingCloseButton;
    private TextView trackingStatus;
    private TextView trackingDriverName;
    private TextView trackingVehicleNumber;
    private TextView trackingBookingKey;
    private ImageView trackingPhoneButton;
    // Other vars
    Location lastLocation;
    /**
     * The map point under the centre pin. `SELECT_PICKUP_OR_DROPOFF` does nothing but log while it
     * is null. The address search receives it as a query hint, and `scheduleCenterRefresh` and
     * `reverseGeocodeCenter` skip their work when it is null.
     */
    LatLng centerLocation;
    /**
     * Raw map keyed by LatLng. It is replaced wholesale with FleetManager's map on
     * DRIVER_INFO_AVAILABLE, and its values are cast to Drawable when driver markers are drawn.
     */
    private HashMap driverIcons;
    protected SlidingMenu slidingMenu;

	/**
	 * Id of the last booking whose payment flow finished or was cancelled. The BookingEvent
	 * handler refuses to start a payment for this id, so a finished flow is not relaunched by
	 * later updates of the same booking.
	 */
	private String lastPaidBookingId;
	/**
	 * Set under `paymentLock` when a PayPal payment is launched. `onActivityResult` uses it to
	 * confirm or report that payment, and copies it into `lastPaidBookingId`.
	 */
	private String pendingPaymentBookingId;
    AlertDialog contactDialog;

    // UI elements
    ImageButton menuButton;
    Button backButton;
    ImageButton bookingsButton;
    private ImageButton shareButton;

    private FixedSupportMapFragment mapFragment;
    GoogleMap googleMap;

    ImageView pickupPin;
    TextView pickupPinLabel;
    private TextView driverPinLabel;

    RelativeLayout bookingActionsContainer;
	RelativeLayout bookingActionDetails;
	ImageButton myLocationButton;
    TextView bookingActionAddressLabel;
    Button bookingActionAddressButton;

    // State
    private boolean actionInProgress= false;
    /**
     * Most drawing methods branch on this value. It must be updated together with the matching
     * view changes, because `refreshMarkers` decides from it which markers and pins to show.
     */
    MainActivity.STATE state = MainActivity.STATE.PICKUP;
    boolean mapReady = false;
    private long lastCameraScheduleTime = 0;
    /**
     * Set to true only when an address search result moves the map.
     */
    boolean addressSelected = false;
    /**
     * Despite the name, this holds the place currently under the centre pin in either mode: the
     * pickup candidate in PICKUP and the dropoff candidate in DROPOFF. It is nulled before each
     * reverse geocode and guarded by `synchronized (this)` where it is read or swapped.
     */
    Place pickupPlace = null;
    /**
     * Draft booking being assembled. It is reloaded from BookingManager on resume and on
     * DRAFT_BOOKING_UPDATED, and saved back through `saveDraft` when a place is chosen.
     */
    Booking draftBooking = null;
    /**
     * Currently displayed tracked booking. Reads and writes go through `trackedLock`, because the
     * BookingEvent handler, `startTracking`, `clearTrackedBooking` and `onPause` all touch it.
     */
    Booking trackedBooking = null;
    /**
     * Id of the booking to resume tracking in `onResume`. It comes from a notification intent,
     * from `handleAction(START_TRACKING)` or from the stored last-tracked id, and is nulled when
     * tracking stops, expires or booking confirmation is cancelled.
     */
    private String trackedBookingId = null;
    private Object trackedLock = new Object();

	private Object paymentLock = new Object();
	/**
	 * While either in-progress flag is set, the BookingEvent handler will not start another flow
	 * of that kind. `onActivityResult` clears them on any result for request code 1 or 2.
	 */
	private boolean paypalInProgress = false;
	private boolean payuInProgress = false;

    /**
     * Always replaced with a new array, never mutated in place. In tracking mode it holds exactly
     * one element, the tracked driver, which is what `showDriverEta` requires.
     */
    private LatLng[] driverLocations = new LatLng[]{};
    /**
     * Booking id parked by START_TRACKING while a sliding menu was open. `onClosed` replays it
     * once the menu has finished closing.
     */
    private String pendingTrackingBookingId = null;
    /**
     * Throttle for the booking and card fetch in `onResume`. The first resume always fetches,
     * because the value starts at 0. A resume 2 minutes after a fetch skips it, and one 6 minutes
     * after fetches again.
     */
    private long lastApiUpdateTime = 0;
	/**
	 * The prepaid branches in the BookingEvent handler require these counters to be 0, so each
	 * allows one automatic prepaid launch until `onEventMainThread(AppEvent)` resets them while in
	 * PICKUP.
	 */
	private int paymentAttempts = 0;
	private int payuAttempts = 0;
	private int paypalAttempts = 0;


    /**
     * Returns the BitmapDrawable's own bitmap when it has one, without copying. Any other drawable
     * is rendered into a new ARGB_8888 bitmap of its intrinsic size. A drawable that reports no
     * size, such as a ColorDrawable with -1 dimensions, gets a 1x1 bitmap so that `createBitmap`
     * is never called with zero or negative sizes.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
    		BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
    		if(bitmapDrawable.getBitmap() != null)
    			return bitmapDrawable.getBitmap();
        }

        Bitmap bitmap;
        if(drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
        	bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        else
        	bitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // `draw` paints only within the drawable's bounds, so the bounds are stretched to the
        // whole canvas first. Otherwise a drawable with empty bounds would leave the bitmap blank.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_main;
	}

	@Override
	protected int getRootViewId() {
		return R.id.root_layout_main_activity;
	}

	@Override
	protected void onNewIntent(Intent i){
		Log2.debug("");

		if(i.hasExtra("m_book_id")) {
			Log2.debug("activity started from notification message");
			trackedBookingId = i.getStringExtra("m_book_id");
		}
	}

	@Override
	protected void initLayout(Bundle savedInstanceState){
		Booking trackedBook = null;

		super.initLayout(savedInstanceState);

		appContext = getApplicationContext();

		driverIcons = new HashMap();


        FleetSettingsListener fleetSettingsListener = new FleetSettingsListener(this);

        Log2.debug("[MAIN ACTIVITY] Retrieving Fleet settings");

        FleetManager.getInstance(getApplicationContext()).fetchFleetSettings(fleetSettingsListener);

        Log2.debug("[MAIN ACTIVITY] Retrieved Fleet settings");

		// PayPal requires both the fleet flag and a client id. The "live" environment is used,
		// card acceptance mirrors the fleet's credit-card flag, and the service started here is
		// stopped in `onDestroy`.
		if ((getFleetParams().isPaypalPaymentEnabled()) && (getFleetParams().hasPayPalClientId())) {
			payPalConfig = (new PayPalConfiguration())
					.environment("live")
					.clientId(getFleetParams().getPayPalClientId());
			payPalConfig.acceptCreditCards(getFleetParams().isCreditCardPaymentEnabled());
			Intent intent = new Intent(this, PayPalService.class);
			intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfig);
			startService(intent);
		}

        Booking storedBook = null;
        // The booking id from the launching intent wins. Only when it yields no stored booking
        // does the code fall back to the last tracked id that `onPause` wrote to encrypted
        // preferences.
        if (getIntent().hasExtra("m_book_id")) {
            trackedBookingId = getIntent().getStringExtra("m_book_id");
        }
        if (!android.text.TextUtils.isEmpty(trackedBookingId)) {
            Log2.debug("activity started from a notification message");
            storedBook = BookingManager.getInstance(this).getBooking(trackedBookingId);
        }

        if(storedBook == null) {
            String id = (new EncryptedPreferences(this, KeyProvider.getKey(this), "k")).getString(CPrefKeys.LAST_TRACKED_BOOKING.getKeyStr(), null);
            storedBook = BookingManager.getInstance(this).getBooking(id);
        }

        if (storedBook != null) {
            // A stored booking is resumed only if its phase is active and it either has no pickup
            // time or that time plus 120 minutes is not yet past. Example: pickup at 10:00 is
            // resumed at 11:30 (12:00 >= 11:30), but at 12:01 it is dropped and `trackedBookingId`
            // is nulled.
            if (storedBook.getPhase().isActive() && (!storedBook.hasPickupTime() || storedBook.getPickupTime() + TimeUnit.MINUTES
                    .toMillis(120) >= System.currentTimeMillis())) {
                trackedBook = storedBook;
            } else {
                trackedBookingId = null;
            }
        } else {
            Log2.info("tracked booking wasn't found from the db");
        }
		menuButton = (ImageButton) findViewById(R.id.button_main_show_menu);
        menuButton.setOnClickListener(this);

		backButton = (Button) findViewById(R.id.button_back);
        backButton.setOnClickListener(this);
        backButton.setVisibility(View.GONE);

		bookingsButton = (ImageButton) findViewById(R.id.button_main_show_bookings);
        bookingsButton.setOnClickListener(this);

		shareButton = (ImageButton) findViewById(R.id.button_main_share);
		shareButton.setVisibility(View.GONE);

        // Setup slidingmenu
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setShadowDrawable(R.drawable.left_menu_shadow);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(R.layout.frame_left_menu);
        slidingMenu.setSecondaryMenu(R.layout.fragment_booking_list);
        slidingMenu.setOnClosedListener(this);

		// Add left menu
		LeftMenuFragment leftMenuFragment = new LeftMenuFragment();
        FragmentTransaction leftMenuTransaction = getSupportFragmentManager().beginTransaction();
        leftMenuTransaction.replace(R.id.container_left_menu, leftMenuFragment);
        leftMenuTransaction.commit();

		// Add booking list
		BookingListFragment bookingListFragment = new BookingListFragment();
		FragmentTransaction bookingListTransaction = getSupportFragmentManager().beginTransaction();
		bookingListTransaction.replace(R.id.container_booking_list, bookingListFragment);
		bookingListTransaction.commit();

        // Grab map fragment from manager and setup listener
        mapFragment = (FixedSupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.container_main_map);
        // `mapReadyCallback` is a field initializer, so it is already built by the constructor
        // when `initLayout` passes it here.
        mapFragment.getMapAsync(mapReadyCallback);
        
        // Pickup pin
        pickupPin = (ImageView) findViewById(R.id.image_main_pickup_pin);
        pickupPinLabel = (TextView) findViewById(R.id.label_main_pickup_pin);
		if(!android.text.TextUtils.isEmpty(getFleetParams().getAlternativePickupPinLabel())) {
			pickupPinLabel.setText(getFleetParams().getAlternativePickupPinLabel());
		}
		driverPinLabel = (TextView) findViewById(R.id.label_driver_pin);

        bookingActionsContainer = (RelativeLayout) findViewById(R.id.container_main_booking_actions);

		myLocationButton = (ImageButton) findViewById(R.id.myLocation);
		myLocationButton.setOnClickListener(this);

        bookingActionAddressLabel = (TextView) findViewById(R.id.label_booking_action_address);
		bookingActionAddressButton = (Button) findViewById(R.id.text_booking_action_address);
		bookingActionAddressButton.setText(getLocalizedString(R.string.address_search_generic_hint));
		bookingActionAddressButton.setOnClickListener(this);

        bookingActionDetails = (RelativeLayout) findViewById(R.id.container_booking_action_details);
        bookingActionDetails.setOnClickListener(this);

        bookingActionButton = findViewById(R.id.button_booking_action);
        bookingActionButton.setOnClickListener(this);
		
		bookingActionText = (TextView) findViewById(R.id.text_button_booking_action);
        bookingActionEta = (TextView) findViewById(R.id.text_button_booking_action_eta);
        bookingActionEta.setText(getLocalizedString(R.string.time_to_pickup_calculating));
        // Starts in the non-autofit layout: text at the top and the ETA line shown unless the
        // fleet's ETA mode is "manual". The ETA starts as the calculating text until the first
        // DRIVER_INFO_AVAILABLE event.
        updateButtonLayout(false);

	    // UIs for autofit support
        try {
            AutofitHelper.create(bookingActionText);
            AutofitHelper.create(bookingActionEta);
        } catch (Exception ex) {
            Log2.error("failed to create autofit textview");
            DebugLog.logException(ex, "failed to create autofit textview");
        }

        trackingContainer = (View) findViewById(R.id.container_main_tracking);
        trackingContainer.setVisibility(View.GONE);
        mDriverPicture = (ImageView) findViewById(R.id.main_driver_iv_picture);

        trackingCloseButton = (ImageButton) findViewById(R.id.button_main_tracking_close);
        trackingCloseButton.setOnClickListener(this);
        
        trackingStatus = (TextView) findViewById(R.id.text_main_tracking_status);
        trackingDriverName = (TextView) findViewById(R.id.text_main_tracking_driver_name);
        trackingVehicleNumber = (TextView) findViewById(R.id.text_main_tracking_driver_vehicle_number);
        trackingBookingKey = (TextView) findViewById(R.id.text_main_tracking_booking_key);
        trackingPhoneButton =  (ImageView) findViewById(R.id.iv_main_tracking_phone);
        trackingPhoneButton.setOnClickListener(this);
        // Animate pin label only if this not a tracking view
        if(pickupPinLabel.getVisibility() == View.VISIBLE && trackedBook == null) {
            Animation fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnim.setStartOffset(5000);
            fadeOutAnim.setDuration(500);
            fadeOutAnim.setAnimationListener(new HidePickupPinLabelListener(this));
            pickupPinLabel.startAnimation(fadeOutAnim);
        } else {
            pickupPinLabel.setVisibility(View.GONE);
        }

		// Setup for if tracking
		if(trackedBook != null) {
			// Puts the resolved booking's id into `trackedBookingId` so that `onResume` picks it
			// up. This also covers the case where the booking came from the preferences fallback
			// rather than the intent.
			trackedBookingId = trackedBook.getId();
		}

		applyFleetColors();
		initImageLoader();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log2.debug("mState = " + state);
		
		if(UserAccountManager.getInstance(this).getState() != UserAccountManager.STATE.LOGGED_IN) {
			Log2.debug("user was logged out while on background --> redirecting to LoginActivity");
			redirectToLogin();
		} else {
			// We're loggedin at this point, just do a quick update
			long currentTime = System.currentTimeMillis();
			if(currentTime > lastApiUpdateTime + TimeUnit.MINUTES.toMillis(5)) {
                Log2.debug(" last api update done over 5 min ago, fetching bookings and cards");
				lastApiUpdateTime = currentTime;
				BookingManager.getInstance(this).fetchBookings();
				UserAccount account = UserAccountManager.getInstance(this).getAccount();
                FleetParams fleetParams = getFleetParams();
                // Cards are fetched only when credit cards are enabled and PayPal is not.
                if ((getFleetParams().isCreditCardPaymentEnabled()) && (!getFleetParams().isPaypalPaymentEnabled())) {
				    CreditCardManager.getInstance(this, account.getUserId()).fetchCards(fleetParams, account);
                }
			}

			draftBooking = BookingManager.getInstance(this).getDraftBooking();
			Booking tracked = null;
			if(!android.text.TextUtils.isEmpty(trackedBookingId)) {
				tracked = BookingManager.getInstance(this).getBooking(trackedBookingId);
			}
			
			if(tracked != null) {
				startTracking(tracked);
			} else {
				FleetManager.getInstance(this).startDriverUpdates();
			}
			
			long now = System.currentTimeMillis();
			Log2.debug("It took\n" + (now-getCreatedTime()) + " ms from Activity creation\n" +
				   "and its " + StringUtils.formatDuration(now-AppController.getInstance().getAppCreationTime()) + " since app creation.");
			
			AppController.getInstance().setCurrentActivity(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log2.debug("mState = " + state);
		
		AppController.getInstance().setTrackedBookingId(null);
		BookingManager.getInstance(this).stopUpdates();
		FleetManager.getInstance(this).stopDriverUpdates();
		
		if(googleMap != null && mapReady) {
			Place place;
			synchronized (this) {
				place = pickupPlace;
			}
			if(place != null) {
				Log2.debug("persisting last location: " + place.toJson());
			}
			UserAccountManager.getInstance(this).setLastLocation(place);
		}
			
		synchronized (trackedLock) {
			if(trackedBooking != null) {
				EncryptedPreferences sp = new EncryptedPreferences(this, KeyProvider.getKey(this), "k");
				sp.edit().putString(CPrefKeys.LAST_TRACKED_BOOKING.getKeyStr(), trackedBooking.getId()).commit();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log2.debug("mState = " + state);

		// Mirrors the start in `initLayout`. That start also required a client id, so this can run
		// when no service was started.
		if(getFleetParams().isPaypalPaymentEnabled()) {
			stopService(new Intent(this, PayPalService.class));
		}

		BookingManager.getInstance(this).stopUpdates();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.button_main_show_menu:
			// If either menu is showing, it is closed instead
			if (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing())
				slidingMenu.showContent(true);
			else
				handleAction(ACTION.SHOW_MENU, null);
			
			break;
			
		case R.id.button_back:
			// If either menu is showing, it is closed instead
			if (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing())
				slidingMenu.showContent(true);
			else
				handleAction(ACTION.BACK, null);
			
			break;

		case R.id.button_main_show_bookings:
			// If either menu is showing, it is closed instead
			if (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing())
				slidingMenu.showContent(true);
			else
				handleAction(ACTION.SHOW_BOOKING_LIST, null);
			
			break;
			
        case R.id.button_main_share:
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, "I just found this awesome app for booking my local cabs! I really recommend. " +
                    "https://play.google.com/store/apps/details?id=com.example.passenger");

            startActivity(Intent.createChooser(share, "Share"));
			break;
		// Opens the address search with request code 9862, passing the map centre as
		// "asr_query_loc" when known. The chosen address comes back in `onActivityResult`.
		case R.id.container_booking_action_details:
        case R.id.text_booking_action_address:
            // If either menu is showing, it is closed instead
            if (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing())
                slidingMenu.showContent(true);
            else {
                Log2.debug("Address field clicked --> redirecting to AddressSearchActivity");
                Intent i = new Intent(this, AddressSearchActivity.class);
                if(centerLocation != null) {
                    i.putExtra("asr_query_loc", centerLocation);
                }
                startActivityForResult(i, 9862);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
            
            break;
		case R.id.button_booking_action:
			// If either menu is showing, it is closed instead
			if (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing())
				slidingMenu.showContent(true);
			else {
				handleAction(ACTION.SELECT_PICKUP_OR_DROPOFF, null);
			}
			
			break;

		case R.id.button_main_tracking_close:
			// If either menu is showing, it is closed instead
			if (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing())
				slidingMenu.showContent(true);
			else {
				handleAction(ACTION.STOP_TRACKING, null);
			}
			
			break;
		case R.id.iv_main_tracking_phone:
			if(FleetManager.getInstance(this).getFleetParams().isDriverContactEnabled()){
				showContactDriverDialog();
			}
			break;
        case R.id.myLocation:
            // If either menu is showing, it is closed instead
            if (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing()) {
                slidingMenu.showContent(true);
            } else if(lastLocation != null && googleMap != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())));
            } else {
                Log2.warn("gps / location services possibly not enabled");
                AppController.getInstance().enqueueNotification(new NotificationMessage(
						getLocalizedString(R.string.title_attention),
						getLocalizedString(R.string.unable_to_get_current_location_body),
						false,
						7000,
						-1
				));
            }
            break;
		default:
			break;
		}
	}

	@Override
	public void onClosed() {
		Log2.debug("mPendingTrackingRequestBookingId = " + pendingTrackingBookingId);
		if(pendingTrackingBookingId != null) {
			handleAction(ACTION.START_TRACKING, pendingTrackingBookingId);
			pendingTrackingBookingId = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log2.debug("");

		try {
			DebugLog.log("SCS","SCSI ...... [PAYPAL OR PAYU_NGA] ACTIVITY RESULT CALLED requestCode "+Integer.toString(requestCode));
			DebugLog.log("SCS","SCSI ...... [PAYPAL OR PAYU_NGA] ACTIVITY RESULT CALLED resultCode "+Integer.toString(resultCode));

			if (requestCode == 1) {
				if (resultCode == RESULT_OK) {
					PaymentConfirmation confirm = data.getParcelableExtra(
							com.paypal.android.sdk.payments.PaymentActivity.EXTRA_RESULT_CONFIRMATION);
					if (confirm != null) {
						try {
							Log.i("TAXIAPP", "[PAYPAL] payment:" + confirm.toJSONObject().toString(4));

							Toast.makeText(getApplicationContext(), "Payment Confirmation info received from PayPal", Toast.LENGTH_LONG).show();

							Log.e("TAXIAPP", "[PAYPAL] " + pendingPaymentBookingId + " is being updated ");

							JSONObject jsonObject = new JSONObject();
							jsonObject.put("confirmation", confirm.toJSONObject());

							// Sends the confirmation JSON for the pending booking and marks that
							// booking as the last paid, so the next BookingEvent for it does not
							// launch another payment.
							ApiClient.confirmPayPalPayment(getFleetParams(), UserAccountManager.getInstance(this).getAccount(), jsonObject, pendingPaymentBookingId);
							lastPaidBookingId = pendingPaymentBookingId;

						} catch (JSONException e) {
							Log.e("TAXIAPP", "[PAYPAL] payment an extremely unlikely failure occurred: ", e);
						}
					}
				}
				else if (resultCode == RESULT_CANCELED) {
					Log.i("TAXIAPP", "[PAYPAL] payment The user canceled.");

						// A cancelled payment is also recorded as the last paid booking, which
						// stops the update handler from reopening PayPal for it automatically.
						lastPaidBookingId = pendingPaymentBookingId;
				}
				else if (resultCode == com.paypal.android.sdk.payments.PaymentActivity.RESULT_EXTRAS_INVALID) {
					BookingManager.getInstance(this).reportPaymentError(pendingPaymentBookingId, "[PAYPAL] payment The user canceled.");
					Log.i("TAXIAPP", "[PAYPAL] payment An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
				}

				// Cleared for every result on this request code, including ones not matched above,
				// so a later booking update can start a new PayPal flow.
				paypalInProgress = false;
				paypalAttempts = 0;
			}
			if (requestCode == 2) {
				if (resultCode == RESULT_OK) {
					DebugLog.log("SCS","SCSI ...... PAYU_NGA, RESULT 'RETURN'");
				} else {
					DebugLog.log("SCS","SCSI ...... PAYU_NGA, RESULT 'CANCEL'");
				}
				payuInProgress = false;
				payuAttempts = 0;
				// Any result from PayUNGAActivity, whether returned or cancelled, marks the
				// booking as handled and re-enables the flow.
				lastPaidBookingId = pendingPaymentBookingId;
			}
			
			if(requestCode == 9862) {
				if(resultCode == Activity.RESULT_OK) {
					// The search screen returns the place as a JSON string under "asr_addr". A
					// missing extra shows an error notice, while a JSON object that
					// `Place.fromJson` turns into null is silently ignored.
					if(data != null && data.hasExtra("asr_addr")) {
						String addressJson = data.getStringExtra("asr_addr");
						JSONObject addressO = new JSONObject(addressJson);

						Place address = Place.fromJson(addressO);
						if(address != null) {
							LatLng loc = address.getLocation().toLatLng();
							
							Log2.debug("Moving map based on address search result to " + address.getAddress());
							
							addressSelected = true;
							
							// The camera moves only once the map is ready, but the place, the
							// centre and the button text are updated either way.
							// CenterLocationEvent tells other listeners about the new centre.
							if(googleMap != null && mapReady)
								googleMap.moveCamera(CameraUpdateFactory.newLatLng(loc));
							
							synchronized (this) {
								pickupPlace = address;
							}
							centerLocation = loc;
							
							EventBus.getDefault().post(new CenterLocationEvent(centerLocation));
							bookingActionAddressButton.setText(address.getAddress());
						}
					} else {
						AppController.getInstance().enqueueNotification(new NotificationMessage(
								getLocalizedString(R.string.dialog_error_title),
								getLocalizedString(R.string.msg_unknown_error_body),
								true,
								7000,
								-1
						));
					}
				}
			} else if(requestCode == 9863) {
				if(resultCode == Activity.RESULT_OK) {
					// After a confirmed booking the screen returns to pickup mode without
					// animation, posts a notice, and starts tracking the id returned under
					// "cb_new_id". A cancelled confirmation clears `trackedBookingId` so that
					// `onResume` does not track anything.
					if(state == MainActivity.STATE.DROPOFF) {
						showPickupView();
					}
					
					// Show toast and start tracking the new booking
					AppController.getInstance().enqueueNotification(new NotificationMessage(
							getLocalizedString(R.string.map_taxi_booked),
							"",
							false,
							7000,
							-1
					));
					String bookingId = data.getStringExtra("cb_new_id");
					handleAction(ACTION.START_TRACKING, bookingId);
				} else {
					trackedBookingId = null;
				}
			} else {
				Log2.debug("result ignored");
			}
			
		}
		catch(Exception e) {
			String msg = "Wasn't able to parse activity result, requestCode = " + requestCode + ", resultCode = " + resultCode;
			Log2.error(msg);
			DebugLog.logException(e, msg);
		}
	}

	@Override
	public void onBackPressed() {
		boolean backHandled = false;

		if (slidingMenu.isMenuShowing()) {
			backHandled = true;
			slidingMenu.showContent();
		} else if(slidingMenu.isSecondaryMenuShowing()) {
			backHandled = true;
            slidingMenu.showContent();
		}
		
		if(state == MainActivity.STATE.DROPOFF) {
			backHandled = true;
			handleAction(ACTION.BACK, null);
		}
		
		if(!backHandled)
			super.onBackPressed();
	}

	/**
	 * Enters dropoff selection. It disables the menus and navigation buttons, drops a marker on
	 * the chosen pickup at the current centre, and moves the camera. The camera goes to the
	 * draft's saved dropoff if it is valid, otherwise it shifts sideways so the centre pin no
	 * longer covers the pickup marker. The callers reach this only after checking that
	 * `centerLocation` is not null.
	 */
	private void switchToDropoffMode() {
		backButton.setEnabled(true);

		Animation backButtonIn = AnimationUtils.makeInAnimation(this, true);
		backButtonIn.setAnimationListener(new EnableBackButtonListener(this));

		menuButton.setEnabled(false);

		Animation menuButtonOut = AnimationUtils.makeOutAnimation(this, false);
		// The animations are chained through listeners: the menu button sliding out triggers the
		// back button sliding in, and the actions container sliding out triggers it sliding back
		// in with dropoff content.
		menuButtonOut.setAnimationListener(new ShowBackButtonListener(this,backButtonIn));

		bookingsButton.setEnabled(false);

		Animation bookingsButtonOut = AnimationUtils.makeOutAnimation(this, true);
		bookingsButtonOut.setAnimationListener(new HideBookingsButtonListener(this));

		slidingMenu.setSlidingEnabled(false);

		Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
		Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
		slideOut.setAnimationListener(new DropoffAnimationListener(this,slideIn));

		googleMap.addMarker(new MarkerOptions()
				.position(centerLocation)
				.anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.map_pin_short_blue_shadow)));

		LatLng newCam = null;
		synchronized (this) {
			if(draftBooking != null && draftBooking.hasDropoffLocation()) {
				String title = null;
				if(draftBooking.hasDropoffLocation() && draftBooking.getDropoffLocation().hasLocation() && draftBooking.getDropoffLocation().isValid()) {
					pickupPlace = draftBooking.getDropoffLocation();
					newCam = pickupPlace.getLocation().toLatLng();
					title = pickupPlace.getAddress();
				}
				
				if(!android.text.TextUtils.isEmpty(title))
					bookingActionAddressButton.setText(title);
			}
		}
		
		// If no address found, just center map so booking pin isn't under flag
		if(newCam == null) {
			// Projects the centre to screen pixels, moves 100dp right and converts back, which
			// makes the map pan so the old centre sits left of the pin. Example: at density 3,
			// 100dp is 300px, so a centre at x=540 becomes a new camera target under x=840.
			// `pickupPlace` is nulled because no dropoff has been chosen yet.
			Point location = googleMap.getProjection().toScreenLocation(centerLocation);
			location.offset(DisplayUtils.dpToPx(100, this), 0);
			newCam = googleMap.getProjection().fromScreenLocation(location);
			pickupPlace = null;
		}
		
		Animation fadeInTransition = new AlphaAnimation(0.0f, 1.0f);
		// The new pin fades in after twice the system's long animation time, so it appears once
		// the container and button animations have finished.
		fadeInTransition.setStartOffset(getResources().getInteger(android.R.integer.config_longAnimTime) * 2);
		fadeInTransition.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
		fadeInTransition.setAnimationListener(new MainActivityAnimationListener(this));

		pickupPin.setVisibility(View.INVISIBLE);
		pickupPin.setImageDrawable(getResources().getDrawable(R.drawable.map_pin_short_cyan_shadow));
		pickupPin.startAnimation(fadeInTransition);

		state = MainActivity.STATE.DROPOFF;
		pickupPinLabel.clearAnimation();
		pickupPinLabel.setVisibility(View.GONE);
		googleMap.animateCamera(CameraUpdateFactory.newLatLng(newCam));
		bookingActionsContainer.startAnimation(slideOut);
		menuButton.startAnimation(menuButtonOut);
		bookingsButton.startAnimation(bookingsButtonOut);
		pickupPin.startAnimation(fadeInTransition);
	}

	/**
	 * Non-animated return to pickup mode, used after a confirmed booking. The place under the pin
	 * becomes the draft's dropoff and gets a cyan marker. The draft's saved pickup then becomes
	 * `pickupPlace` again, and the camera jumps to it.
	 */
	private void showPickupView() {
		menuButton.setEnabled(true);
		menuButton.setVisibility(View.VISIBLE);

		backButton.setEnabled(false);
		backButton.setVisibility(View.GONE);

		bookingsButton.setEnabled(true);
		bookingsButton.setVisibility(View.VISIBLE);

		slidingMenu.setSlidingEnabled(true);

		bookingActionAddressLabel.setText(R.string.confirmation_pickup_location);
		bookingActionText.setText(getLocalizedString(R.string.map_book_button_pre_payment_pickup));
		updateButtonLayout(false);

		LatLng newCam = null;
		synchronized (this) {
			if(pickupPlace != null && pickupPlace.hasLocation() && pickupPlace.isValid()) {
				newCam = pickupPlace.getLocation().toLatLng();
				if(draftBooking != null) {
					draftBooking.setDropoffLocation(pickupPlace);
				}
			}
			
			if(draftBooking.hasPickupLocation() && draftBooking.getPickupLocation().hasLocation() && draftBooking.getPickupLocation().isValid()) {
				pickupPlace = draftBooking.getPickupLocation();
				bookingActionAddressButton.setText(pickupPlace.getAddress());
			}
		}
		if(newCam != null) {
			googleMap.addMarker(new MarkerOptions()
					.position(newCam)
					.anchor(0.5f, 0.5f)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.map_pin_short_cyan_shadow)));
		}
		
		pickupPin.setImageDrawable(getResources().getDrawable(R.drawable.map_pin_short_blue_shadow));
		if (pickupPin.getVisibility() != View.VISIBLE) {
			pickupPin.setVisibility(View.VISIBLE);
		}
		
		if(draftBooking != null && draftBooking.hasPickupLocation() && draftBooking.getPickupLocation().hasLocation()) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(draftBooking.getPickupLocation().getLocation().toLatLng()));
		}
		
		state = MainActivity.STATE.PICKUP;
	}

    /**
     * Animated counterpart of `showPickupView`, used for BACK in DROPOFF. It carries the same
     * place swap, but animates the camera instead of jumping. The back and menu buttons, the
     * bookings button, the container and the pin are each brought back through their own listener
     * chain.
     */
    private void animateBackToPickup() {
        Animation menuButtonIn = AnimationUtils.makeInAnimation(this, true);
        menuButtonIn.setAnimationListener(new EnableMenuAnimationListener(this));

        backButton.setEnabled(false);

        Animation backButtonOut = AnimationUtils.makeOutAnimation(this, false);
        backButtonOut.setAnimationListener(new ShowMenuButtonListener(this, menuButtonIn));

        bookingsButton.setVisibility(View.VISIBLE);

        Animation bookingsButtonIn = AnimationUtils.makeInAnimation(this, false);
        bookingsButtonIn.setAnimationListener(new ShowPickupListener(this));

        LatLng newCam = null;
        synchronized (this) {
			if(pickupPlace != null && pickupPlace.hasLocation() && pickupPlace.isValid()) {
				newCam = pickupPlace.getLocation().toLatLng();
				if(draftBooking != null)
					draftBooking.setDropoffLocation(pickupPlace);
			}
            
            if(draftBooking.hasPickupLocation() && draftBooking.getPickupLocation().hasLocation() && draftBooking.getPickupLocation().isValid()) {
				pickupPlace = draftBooking.getPickupLocation();
				bookingActionAddressButton.setText(pickupPlace.getAddress());
            }
		}
        if(newCam != null) {
        	googleMap.addMarker(new MarkerOptions()
            .position(newCam)
            .anchor(0.5f, 0.5f)
            .icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.map_pin_short_cyan_shadow)));
        }

        Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
        Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
        slideOut.setAnimationListener(new SlideOutThenInListener(this, slideIn));

        Animation fadeInTransition = new AlphaAnimation(0.0f, 1.0f);
        fadeInTransition.setStartOffset(getResources().getInteger(android.R.integer.config_longAnimTime) * 2);
        fadeInTransition.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        fadeInTransition.setAnimationListener(new ShowPickupPinListener(this));


        pickupPin.setVisibility(View.INVISIBLE);
        pickupPin.setImageDrawable(getResources().getDrawable(R.drawable.map_pin_short_blue_shadow));

        state = MainActivity.STATE.PICKUP;

		if(draftBooking != null && draftBooking.hasPickupLocation() && draftBooking.getPickupLocation().hasLocation()) {
			googleMap.animateCamera(CameraUpdateFactory.newLatLng(draftBooking.getPickupLocation().getLocation().toLatLng()));
		}

        bookingActionsContainer.startAnimation(slideOut);
        backButton.startAnimation(backButtonOut);
        bookingsButton.startAnimation(bookingsButtonIn);
        pickupPin.startAnimation(fadeInTransition);
    }

	private void updateTrackingView(Booking booking) {
		// Fills the tracking panel. Placeholders ("---", the please-wait text and the blue colour)
		// stay for any field the booking lacks. The driver location is stored as a one-element
		// array for `showDriverEta`, and the phone button appears only when contact is allowed, a
		// driver name is known and the phase is CONFIRMED, ON_THE_WAY or ARRIVED_AND_WAITING.
		Log2.warn("MainActivity / updateTrackingViewContent - WLOG" );

		// Displays the proper status label in the bottom of the screen
		// when tracking an active or inactive booking

		String localizedStatus = getLocalizedString(R.string.tdfragment_please_wait);
		int statusColor = R.color.our_blue;
		String driverName = "---";
		String driverPictureUrl = "";
		String plateNumber = "---";

        String bookingKey = "---";
        if(booking != null) {
            if(booking.hasPhase()) {
                // Valid booking, display some status
                Booking.PHASE phase = booking.getPhase();
                new BookingScheduleHelper(getFleetParams());

                localizedStatus = getLocalizedString(phase.getStringResId());
                statusColor = phase.getColorResId();

                switch (phase) {
                    case ARRIVED_AND_WAITING:
                        // In ARRIVED_AND_WAITING the status pulses: it fades in over 300 ms after
                        // a 700 ms delay, then reverses endlessly. Every other phase clears any
                        // running pulse.
                        Animation arrivedBlinker = new AlphaAnimation(0.0f, 1.0f);
                        arrivedBlinker.setDuration(300);
                        arrivedBlinker.setStartOffset(700);
                        arrivedBlinker.setRepeatMode(Animation.REVERSE);
                        arrivedBlinker.setRepeatCount(Animation.INFINITE);
                        trackingStatus.startAnimation(arrivedBlinker);
                        break;
                    default:
                        trackingStatus.clearAnimation();
                        break;
                }

            }

            if(booking.hasKey()) {
                bookingKey = booking.getKey();
            }

            if(booking.hasDriver()) {
                DriverInfo driverinfo = booking.getDriver();
                if (driverinfo.hasName()) {
                    driverName = driverinfo.getName();
                }
                if (driverinfo.hasPictureUrl()) {
                    driverPictureUrl = driverinfo.getPictureUrl();
                }
                if (driverinfo.hasVehicle()) {
                    Vehicle vehicle = driverinfo.getVehicle();
                    if (vehicle.hasPlateNumber()) {
                        plateNumber = vehicle.getPlateNumber();
                    }
                }

                if(driverinfo.hasLocation()) {
                    // The array is replaced rather than edited, so a reader that copied the old
                    // reference in `refreshMarkers` still sees a consistent array.
                    LatLng[] newLoc = new LatLng[] { driverinfo.getLocation().toLatLng() };
                    synchronized (driverLocations) {
                        driverLocations = newLoc;
                    }
                }

				MainActivity.loadAvatar(this, driverPictureUrl, mDriverPicture, true);
            }
        }
		
		trackingStatus.setText(localizedStatus);
		trackingStatus.setTextColor(getResources().getColor(statusColor));
		trackingDriverName.setText(driverName);
        trackingBookingKey.setText(bookingKey);


        Booking.PHASE phase = booking.getPhase();

		if (FleetManager.getInstance(this).getFleetParams().isDriverContactEnabled() && !driverName.equals("---")) {
			DebugLog.log("SCS","SCSI ...... Mainactivity / phase: " + phase);
			if((phase == Booking.PHASE.CONFIRMED) || (phase ==  Booking.PHASE.ON_THE_WAY) || (phase ==  Booking.PHASE.ARRIVED_AND_WAITING)) {
				trackingPhoneButton.setVisibility(View.VISIBLE);
			}
			else{
				trackingPhoneButton.setVisibility(View.GONE);
			}
        } else {
			trackingPhoneButton.setVisibility(View.GONE);
		}

        // The placeholder is set after `loadAvatar` has been called with an empty URL, so a driver
        // without a picture ends up showing the placeholder drawable.
        if(driverPictureUrl.isEmpty()){
			Drawable drawable=getResources().getDrawable(R.drawable.ic_passenger_count_blue);
			mDriverPicture.setImageDrawable(drawable);
		}


        trackingVehicleNumber.setText(plateNumber);
	}

	/**
	 * Makes a booking the tracked one. Switching from another tracked booking first stops server
	 * tracking of the old one. The method then fills the panel and swaps nearby-driver updates for
	 * booking updates. The slide animation runs only on entering TRACKING. The booking's
	 * notification is cancelled by its id tag, and the id is registered for push updates.
	 */
	private void startTracking(Booking tracked) {
		Log2.debug("");
		if(tracked == null) {
			Log2.error("invalid parameter");
			return;
		}

        // Store in preferences and set member vars
        synchronized (trackedLock) {
            if(state == MainActivity.STATE.TRACKING && trackedBooking != null && !trackedBooking.getId().equals(tracked.getId())) {
                // Changing tracked booking while one is displaying
                Log2.debug("changing tracked booking");
                BookingManager.getInstance(this).stopTracking(trackedBooking.getId());
            }
            trackedBooking = tracked;
        }

        updateTrackingView(tracked);
		
		FleetManager.getInstance(this).stopDriverUpdates();
		BookingManager.getInstance(this).trackBooking(tracked);

		// Animate new UI if not yet in tracking state
		if(state != MainActivity.STATE.TRACKING) {
            Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
            slideInAnimation.setAnimationListener(new StartTrackingListener(this, tracked));

            Animation slideOutMenu = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
            slideOutMenu.setAnimationListener(new StartTrackingSlideOutListener(this, slideInAnimation));
			bookingActionsContainer.startAnimation(slideOutMenu);
		}

		// The state is set before the map calls below because both branch on TRACKING. They then
		// draw the booking's pickup and dropoff with the driver, not the draft and the nearby
		// drivers.
		state = STATE.TRACKING;
		
		if(googleMap != null && mapReady) {
			updateCameraForBooking(tracked);
			refreshMarkers(tracked);
		}

		//Remove tracked booking notification if showing
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(tracked.getId(), PushNotificationManager.NOTIFICATION_ID);
		
		// Register for push updates
		AppController.getInstance().setTrackedBookingId(tracked.getId());
	}

	/**
	 * Stops tracking. If the booking is still active, a notice says it was not cancelled. The
	 * tracking panel slides out only if it was showing. The method then returns to PICKUP,
	 * restarts nearby-driver updates and redraws the draft markers through `refreshMarkers(null)`.
	 */
	private void clearTrackedBooking() {
		Log2.debug("");
		
		synchronized (trackedLock) {
			if(trackedBooking != null) {
				BookingManager.getInstance(this).stopTracking(trackedBooking.getId());
				AppController.getInstance().setTrackedBookingId(null);
				
				// Tracking of an active booking stopped: tell the user the booking is not cancelled
				if(trackedBooking.getPhase().isActive()) {
					AppController.getInstance().enqueueNotification(new NotificationMessage(
							getLocalizedString(R.string.title_attention),
							getLocalizedString(R.string.booking_message_active_booking_not_cancelled),
							false,
							7000,
							-1
					));
				}
				
				trackedBooking = null;
			}
		}

        if(state == MainActivity.STATE.TRACKING) {
            Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
            Animation slideOutMenu = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
            slideOutMenu.setAnimationListener(new ClearTrackingListener(this,slideInAnimation));
            trackingContainer.startAnimation(slideOutMenu);
        }

		trackedBookingId = null;
		state = STATE.PICKUP;
		
		FleetManager.getInstance(this).startDriverUpdates();
		refreshMarkers(null);
	}

    /**
     * Frames the map for a booking. Active with a known driver location: pickup plus driver while
     * ON_THE_WAY or ARRIVED_AND_WAITING, otherwise driver plus dropoff. Active without a driver
     * location: pickup plus dropoff, or just pickup. Inactive: pickup plus dropoff, or just
     * pickup. Without a pickup location it returns before redrawing markers.
     */
    final void updateCameraForBooking(Booking booking) {
        Log2.debug("");
		if(booking == null || googleMap == null || !mapReady) {
			Log2.error("shall have booking to be tracked");
			return;
		}

		LatLng pickupLoc = null;
		if(booking.hasPickupLocation()) {
            Place pickup = booking.getPickupLocation();
            if(pickup.hasLocation())
                pickupLoc = pickup.getLocation().toLatLng();
        }

		if(pickupLoc == null) {
			Log2.error("Invalid booking, no pickup location");
			return;
		}
		
		LatLng dropoffLoc = null;
		if(booking.hasDropoffLocation()) {
            Place dropoff = booking.getDropoffLocation();
            if(dropoff.hasLocation())
				dropoffLoc = dropoff.getLocation().toLatLng();
		}
		
		// Move map view to show the active booking
		if(booking.getPhase().isActive()) {
			LatLng driverLoc = null;
			if(booking.hasDriver()) {
                DriverInfo info = booking.getDriver();
                if (info.hasLocation()) {
                    driverLoc = info.getLocation().toLatLng();
                }
				if(driverLoc != null && booking.getPhase().isActive()) {
					if(booking.getPhase() == Booking.PHASE.ON_THE_WAY ||
					   booking.getPhase() == Booking.PHASE.ARRIVED_AND_WAITING) {
						// Pickup and driver
						zoomToShowTwoLocations(pickupLoc, driverLoc);
					} else {
						// Driver and dropoff
						zoomToShowTwoLocations(driverLoc, dropoffLoc);
					}
				} else {
					// Driver loc not available
					if(dropoffLoc != null) {
						// Show dropoff and pickup
						zoomToShowTwoLocations(pickupLoc, dropoffLoc);
					} else {
						// Show just pickup
						googleMap.animateCamera(CameraUpdateFactory.newLatLng(pickupLoc));
					}
				}
			} else {
				// No driver assigned yet.
				if(dropoffLoc != null && pickupLoc != null) {
					// Show both
					zoomToShowTwoLocations(pickupLoc, dropoffLoc);
				}
				
				if(pickupLoc != null && dropoffLoc == null) {
					// Show just pickup
					googleMap.animateCamera(CameraUpdateFactory.newLatLng(pickupLoc));
				}
			}
		} else {
			// Completed
			if(dropoffLoc != null) {
				zoomToShowTwoLocations(pickupLoc, dropoffLoc);
			} else {
				// Show just pickup
				googleMap.animateCamera(CameraUpdateFactory.newLatLng(pickupLoc));
			}
		}
		
		// Update markers
		refreshMarkers(booking);
	}

	/**
	 * Clears every marker and redraws from state, so markers added directly by the mode-switch
	 * methods last only until the next call. Outside tracking the centre pin stays visible. The
	 * draft pickup is drawn except in PICKUP, and the dropoff except in DROPOFF, where the pin
	 * itself stands for it. Example: in DROPOFF with draft pickup P and dropoff D, only P is
	 * drawn.
	 */
	final void refreshMarkers(Booking booking) {
		Log2.debug("");
		
		if(googleMap == null) {
			Log2.debug("map not yet ready");
			return;
		}

		LatLng[] driverLocs = null;
		synchronized (driverLocations) {
			driverLocs = driverLocations;
		}

		LatLng pickupLocation = null;
		LatLng dropoffLocation = null;

		if(state != MainActivity.STATE.TRACKING) {
			if(pickupPin.getVisibility() != View.VISIBLE) {
        		pickupPin.setVisibility(View.VISIBLE);
        	}
			
			if(draftBooking != null) {
				if(state != MainActivity.STATE.PICKUP && draftBooking.hasPickupLocation() && draftBooking.getPickupLocation().hasLocation()) {
					pickupLocation = draftBooking.getPickupLocation().getLocation().toLatLng();
				}
				
				if(state != MainActivity.STATE.DROPOFF && draftBooking.hasDropoffLocation() && draftBooking.getDropoffLocation().hasLocation()) {
					dropoffLocation = draftBooking.getDropoffLocation().getLocation().toLatLng();
				}
			}
		} else {
			if(pickupPin.getVisibility() != View.INVISIBLE) {
				pickupPin.setVisibility(View.INVISIBLE);
			}
			
			if(booking != null && booking.hasPickupLocation()) {
                Place pickup = booking.getPickupLocation();
                if(pickup.hasLocation()) {
                    pickupLocation = pickup.getLocation().toLatLng();
                }
            }
			if(booking != null && booking.hasDropoffLocation()) {
                Place dropoff = booking.getDropoffLocation();
                if(dropoff.hasLocation()) {
					dropoffLocation = dropoff.getLocation().toLatLng();
                }
            }
		}
		
		googleMap.clear();

		if(pickupLocation != null) {
			googleMap.addMarker(new MarkerOptions()
								.position(pickupLocation)
								.anchor(0.5f, 0.5f)
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.map_pin_short_blue_shadow)));
		}
		
		if(dropoffLocation != null) {
			googleMap.addMarker(new MarkerOptions()
					.position(dropoffLocation)
					.anchor(0.5f, 0.5f)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.map_pin_short_cyan_shadow)));
		}
		
		if(state != MainActivity.STATE.TRACKING) {

			// State is to search nearby drivers, add those to the map
			if(driverLocs != null && driverLocs.length > 0) {
				for(LatLng driverLoc : driverLocs) {
					// A driver with a non-null Drawable in `driverIcons` gets that image. A driver
					// whose entry is null, whose icon conversion throws NullPointerException, or
					// who has no entry gets the default droplet marker.
					if (driverIcons.containsKey(driverLoc)) {
						try {
							if (driverIcons.get(driverLoc) != null) {
								googleMap.addMarker(new MarkerOptions()
										.position(driverLoc)
										.icon(BitmapDescriptorFactory.fromBitmap(
												drawableToBitmap((Drawable) driverIcons.get(driverLoc)))));
							} else {
								googleMap.addMarker(new MarkerOptions()
										.position(driverLoc)
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.map_droplet_with_cab_blue)));
							}
						} catch (NullPointerException e) {
							googleMap.addMarker(new MarkerOptions()
									.position(driverLoc)
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.map_droplet_with_cab_blue)));
						}
					}
					else {
						googleMap.addMarker(new MarkerOptions()
								.position(driverLoc)
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.map_droplet_with_cab_blue)));
					}
				}
			}

			// Hide the driver pin label if it is visible
			if(driverPinLabel.getVisibility() == View.VISIBLE) {
				Log2.debug("\nHIDE A");
				driverPinLabel.setVisibility(View.INVISIBLE);
			}
		} else {
			if(booking != null) {

				// Actively tracking so update the label according to the current booking
				showDriverEta(driverLocs, booking);
			}
		}
	}

	/**
	 * Acts only when exactly one driver location is known, which is the tracked driver. It draws
	 * the driver marker, then shows the ETA label only in ON_THE_WAY with a non-empty ETA text and
	 * hides it otherwise. The label is centred horizontally over the driver's screen point and
	 * raised 15dp above it.
	 */
	private void showDriverEta(LatLng[] driverLocs, Booking booking) {
		Log2.debug("");
		
		// Must be tracking driverLocs
		if(driverLocs != null && driverLocs.length == 1) {
			LatLng loc = driverLocs[0];
			MarkerOptions options;
			if (driverIcons.containsKey(loc)) {
				try {
					options = new MarkerOptions()
							.position(loc)
							.icon(BitmapDescriptorFactory.fromBitmap(
									drawableToBitmap((Drawable) driverIcons.get(loc))));
				} catch (NullPointerException e) {
					options = new MarkerOptions()
							.position(loc)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.map_droplet_with_cab_blue));
				}
			}
			else {
				options = new MarkerOptions()
						.position(loc)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.map_droplet_with_cab_blue));
			}

			googleMap.addMarker(options);

			if(booking != null) {
				
				// Show the ETA label of the driver while the driver is on the way.
				String etaText = null;
				if(booking.getPhase() == Booking.PHASE.ON_THE_WAY) {
					if(booking.hasEta()) {
						etaText = booking.getEtaText();
					}
				}
				
				if (android.text.TextUtils.isEmpty(etaText)) {
					Log2.debug("no ETA available or ETA < 1 minute");

					// Hide it
					if(driverPinLabel.getVisibility() == View.VISIBLE) {
						driverPinLabel.setVisibility(View.INVISIBLE);
					}
				} else {
					// Calculate display coordinates for the ETA textview
					Point converted = googleMap.getProjection().toScreenLocation(loc);
				
					// Example: driver at screen point (500, 800), label 120x40 px, density 2 so
					// 15dp is 30px. This gives labelX = 500 - 60 = 440 and labelY = 800 - 40 - 30
					// = 730.
					int labelX = converted.x - (driverPinLabel.getWidth() / 2);
					int labelY = converted.y - driverPinLabel.getHeight() - DisplayUtils.dpToPx(15, this);
	
					driverPinLabel.setText(etaText);
					
					// Just (re)show it, should be above the tracked driver.
					// Make it visible.
					if(driverPinLabel.getVisibility() != View.VISIBLE) {
						driverPinLabel.setVisibility(View.VISIBLE);
						
						// Only a label that was hidden gets the fade, 300 ms after a 1.5-second
						// delay. A label that is already visible just gets its text and position
						// updated.
						Animation fadeInTransition = new AlphaAnimation(0.0f, 1.0f);
						fadeInTransition.setDuration(300);
						fadeInTransition.setStartOffset(1500);
						driverPinLabel.startAnimation(fadeInTransition);
					}
	
					Log2.debug("ETA available & driver location also");

					// Update coordinates to show it properly
					driverPinLabel.setX(labelX);
					driverPinLabel.setY(labelY);
				}
			} else {
				Log2.debug("not actively tracking --> hide the ETA label");
				if(driverPinLabel.getVisibility() == View.VISIBLE) {
					driverPinLabel.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			Log2.debug("no tracked driver available");
		}
	}
	
	/**
	 * Animates the camera to fit both points with 60dp padding. It does nothing when the map is
	 * not ready, when either point is null, or when both points coincide, because the bounds then
	 * have no extent.
	 */
	private void zoomToShowTwoLocations(LatLng one, LatLng two) {
		Log2.debug("[MAIN ACTIVITY] zoomToShowTwoLocation called");
		if(googleMap == null || !mapReady || one == null || two == null) {
			return;
		}

		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(one);
		builder.include(two);
		LatLngBounds bounds = builder.build();

		if(!bounds.southwest.equals(bounds.northeast)) {
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
					bounds,
					DisplayUtils.dpToPx(60, this));
			googleMap.animateCamera(cu);
		}
	}
	
	private void redirectToLogin() {
		Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.slide_in_left,	R.anim.slide_out_right);
	}

	@Override
	public void onEventMainThread(AppEvent event) {
		super.onEventMainThread(event);
		Log2.debug("type = " + event.type);
		
		Place pickupLocation = null;
		Place dropoffLocation = null;
		
		switch (state) {
		case PICKUP:
			paymentAttempts = 0;
			payuAttempts = 0;
		case DROPOFF:
			// Handle driver positions
			if(event.type == AppEvent.TYPE.DRIVER_INFO_AVAILABLE) {
				synchronized (driverLocations) {
                    driverLocations = FleetManager.getInstance(this).getDriverLocations();
                    driverIcons = FleetManager.getInstance(this).getDriverIcons();
					
					if(state == MainActivity.STATE.PICKUP) {
                        int eta = FleetManager.getInstance(this).getEta();
                        if(eta > 0) {
                        	String etaText = String.format(getLocalizedString(R.string.time_to_pickup_in), Integer.toString(eta));
                        	
                        	bookingActionEta.setText(etaText);
                        } else if(eta == 0) {
                            bookingActionEta.setText(getLocalizedString(R.string.time_to_pickup_immediately));
                        } else {
                            bookingActionEta.setText(getLocalizedString(R.string.generic_no_driver_available));
                        }
                    }
				}
				
				refreshMarkers(null);
			} else if(event.type == AppEvent.TYPE.DRAFT_BOOKING_UPDATED && draftBooking != null) {
				pickupLocation = draftBooking.getPickupLocation();
				dropoffLocation = draftBooking.getDropoffLocation();
			}
			break;

		default:
			break;
		}
		
		// Reloads the draft but writes back the pickup and dropoff captured before the reload, so
		// places picked on screen override the stored ones. Example: the screen's draft has pickup
		// A and the reload brings pickup B, so A is put back. In TRACKING nothing was captured and
		// the reloaded draft is kept as is.
		if(event.type == AppEvent.TYPE.DRAFT_BOOKING_UPDATED) {
			if(draftBooking != null) {
				draftBooking = BookingManager.getInstance(this).getDraftBooking();
				if(pickupLocation != null) {
					Log2.debug("pickup place preserved: " + pickupLocation.toJson());
				}
				
				if(dropoffLocation != null) {
					Log2.debug("dropoff place preserved: " + dropoffLocation.toJson());
				}
				// only the pickup and drop-off screens keep places to carry over
				if(state != STATE.TRACKING) {
					draftBooking.setPickupLocation(pickupLocation);
					draftBooking.setDropoffLocation(dropoffLocation);
				}
			}
		} else if(event.type == AppEvent.TYPE.LOGOUT) {
			redirectToLogin();
		}
	}

	/**
	 * Launches PayPal with request code 1. The amount is the total cost when the booking has one,
	 * otherwise the price amount, in the price's currency. `BigDecimal.valueOf` goes through
	 * `Double.toString`, so 12.5 becomes exactly 12.5 rather than its binary expansion. The
	 * booking id is used as the invoice number, and the pending id is recorded under `paymentLock`
	 * for `onActivityResult`.
	 */
	final void startPayPalPayment(Booking bookingItem) {
		synchronized (paymentLock) {
			pendingPaymentBookingId = bookingItem.getId();
		}
		// while constructing the payment, try to always use the booking's currency

		Log.i("TAXIAPP", "[PAYPAL] ######  "+bookingItem.getId() + "  booking PK:"+bookingItem.getKey()+"  cost from the booking:"+bookingItem.getPrice().getAmount()+"  code"+bookingItem.getPrice().getCurrency());

		double cost = bookingItem.getPrice().getAmount();
		if (bookingItem.hasTotalCost()) {
			cost = bookingItem.getTotalCost();
		}

		BigDecimal costBD = BigDecimal.valueOf(cost);

		Log.i("TAXIAPP", "[PAYPAL] Initialize payment: " + costBD);
		PayPalPayment payment = new PayPalPayment(costBD,
				bookingItem.getPrice().getCurrency(),
				"Booking #" + bookingItem.getKey(),
				PayPalPayment.PAYMENT_INTENT_AUTHORIZE
				);

		payment.invoiceNumber(bookingItem.getId());

		try {
			Log.i("TAXIAPP", "[PAYPAL] Server request payload: " + payment.toJSONObject().toString(4));
		} catch (Exception e) {
			// only logging, ignore
		}
		if (payPalConfig != null) {
			Intent intent = new Intent(this, PaymentActivity.class);
			intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfig);
			intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
			startActivityForResult(intent, 1);
		} else {
			Toast.makeText(getApplicationContext(), "Not able to launch PayPal", Toast.LENGTH_LONG).show();
		}
		Log.i("TAXIAPP", "[PAYPAL] Started payment: " + costBD.toString());
	}

	/**
	 * Opens PayUNGAActivity with request code 2. It prefers the payment info when its method is
	 * "payu_nga" and it has URLs, falls back to the PayU info URLs, and launches nothing when
	 * neither has URLs.
	 */
	final void startPayUPayment(Booking bookingItem) {

		Intent intent = new Intent(MainActivity.this, PayUNGAActivity.class);
		if (bookingItem.hasPaymentInfo() && bookingItem.getPaymentInfo().hasMethod() && bookingItem.getPaymentInfo().getMethod().equals("payu_nga")
				&& bookingItem.getPaymentInfo().hasUrls()) {
			intent.putExtra("payment_url", bookingItem.getPaymentInfo().getUrls().getPaymentUrl());
			intent.putExtra("return_url", bookingItem.getPaymentInfo().getUrls().getReturnUrl());
			intent.putExtra("cancel_url", bookingItem.getPaymentInfo().getUrls().getCancelUrl());

			startActivityForResult(intent, 2);
			overridePendingTransition(R.anim.slide_in_right,	R.anim.slide_out_left);

		} else if (bookingItem.hasPayUInfo()
				&& bookingItem.getPayUInfo().hasUrls()) {
			intent.putExtra("payment_url", bookingItem.getPayUInfo().getUrls().getPaymentUrl());
			intent.putExtra("return_url", bookingItem.getPayUInfo().getUrls().getReturnUrl());
			intent.putExtra("cancel_url", bookingItem.getPayUInfo().getUrls().getCancelUrl());

			startActivityForResult(intent, 2);
			overridePendingTransition(R.anim.slide_in_right,	R.anim.slide_out_left);
		}
	}

	public void onEventMainThread(BookingEvent event) {
		Log2.debug("[UPDATE] Received BookingEvent: " + event.type);
		DebugLog.log("SCS","SCSI ...... [UPDATE] MainActivity / Received BookingEvent: " + event.type);
		// Any update event that carries an id list reloads the tracked booking from
		// BookingManager, whichever ids the list names. The payment checks and view updates then
		// use that fresh copy.
		if(event.type == BookingEvent.TYPE.UPDATED || event.type == BookingEvent.TYPE.ETA_UPDATE) {
            Booking nextUpdate = null;
			synchronized (trackedLock)
			{
                if(trackedBooking != null && event.bookingIds != null) {
                	Log2.debug("[BOOKING EVENT] UPDATE tracked booking updated");
                    nextUpdate = BookingManager.getInstance(this).getBooking(trackedBooking.getId());
                    trackedBooking = nextUpdate;
                }
            }

			if(nextUpdate != null) {
				Log.i("TAXIAPP", "[PAYPAL]  ## IMPORTANT LastBookingPaid:"+lastPaidBookingId + "/" + nextUpdate.getId() + "      " + nextUpdate.getPhase() + " " + nextUpdate.getKey());

				String updatedBookingId = nextUpdate.getId();

				if (nextUpdate.getPhase().equals("pending")){
					DebugLog.log("SCS","SCSI ...... just stop");
				}
				// PayPal needs the fleet flag, a client id and no flow in progress, and never runs
				// for the last paid booking. Prepaid: a DRAFT booking is charged at once, and only
				// while `paymentAttempts` is 0. Postpaid: a PENDING booking is refreshed and the
				// payment is posted to run 5 seconds later.
				if ((getFleetParams().isPaypalPaymentEnabled()) && (getFleetParams().hasPayPalClientId()) && !paypalInProgress) {
					if (nextUpdate.getPhase().equals(Booking.PHASE.DRAFT) && !isSameString(updatedBookingId, lastPaidBookingId) && ((getFleetParams().getPaymentMode() == CommonParams.PAYMENT_MODE.PREPAID) && (paymentAttempts == 0))) {
						paymentAttempts++;
						paypalInProgress = true;
						startPayPalPayment(nextUpdate);
					}
					if (nextUpdate.getPhase().equals(Booking.PHASE.PENDING) && !isSameString(updatedBookingId, lastPaidBookingId) && ((getFleetParams().getPaymentMode() == CommonParams.PAYMENT_MODE.POSTPAID))) {
						paypalInProgress = true;
						paymentAttempts++;
						BookingManager.getInstance(this).refreshBooking(trackedBooking.getId());

						new Handler().postDelayed(new StartPayPalPaymentRunnable(this), 5000);
					}
				}
				// Invoice payment is gated by its own flag and counter. Prepaid PENDING bookings
				// launch once per counter reset after 5 seconds. Postpaid PENDING bookings are
				// refreshed first and then launched after the same 5-second delay.
				if ((getFleetParams().isInvoicePaymentEnabled()) && !payuInProgress) {
					if (nextUpdate.getPhase().equals(Booking.PHASE.PENDING) && !isSameString(updatedBookingId, lastPaidBookingId) && ((getFleetParams().getPaymentMode() == CommonParams.PAYMENT_MODE.PREPAID) && (payuAttempts == 0))) {
						payuAttempts++;
						payuInProgress = true;

						new Handler().postDelayed(new StartPayUPaymentRunnable(this), 5000);
					}
					if (nextUpdate.getPhase().equals(Booking.PHASE.PENDING) && !isSameString(updatedBookingId, lastPaidBookingId) && ((getFleetParams().getPaymentMode() == CommonParams.PAYMENT_MODE.POSTPAID))) {
						payuInProgress = true;
						payuAttempts++;
						BookingManager.getInstance(this).refreshBooking(trackedBooking.getId());

						new Handler().postDelayed(new StartPayUPaymentRunnable(this), 5000);
					}

				}

				updateTrackingView(nextUpdate);
				updateCameraForBooking(nextUpdate);
            }
		}
	}


	/**
	 * Null-aware equality: two nulls are equal, and null against any string is unequal. This lets
	 * the payment checks compare against a `lastPaidBookingId` that is still null.
	 */
	public static boolean isSameString(String one, String other) {
		return one == null ? other == null : one.equals(other);
	}


	@Override
	public FleetParams getFleetParams() {
		return super.getFleetParams();
	}

	/**
	 * Handle user action
	 * @param action the action to call
	 * @param bookingId booking id if action is {@link ACTION#START_TRACKING}, otherwise null
	 */
	@Override
	public void handleAction(final ACTION action, final String bookingId) {
		Log2.debug("action = " + action + ", mState = " + state);
		
		// A rejected call is only logged. It is not queued.
		if(actionInProgress) {
			Log2.debug("previous action still in progress, skipping the request for " + action + ", mState = " + state);
		} else {
			actionInProgress = true;
            switch (action) {
                case START_TRACKING:
                    // With a menu open, the id is parked and the menu closed. `onClosed` calls
                    // back here once the slide has ended, and that call tracks immediately.
                    if (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing()) {
                        slidingMenu.showContent(true);
                        pendingTrackingBookingId = bookingId;
                    }
                    else {
						trackedBookingId = bookingId;
						Booking bookingItem = BookingManager.getInstance(this).getBooking(bookingId);
						startTracking(bookingItem);

                    }

                    actionInProgress = false;
                    break;

                case STOP_TRACKING:
                    clearTrackedBooking();

                    actionInProgress = false;
                    break;

                case SHOW_MENU:
                    slidingMenu.showMenu(true);
                    actionInProgress = false;
                    break;

                case SHOW_BOOKING_LIST:
                    slidingMenu.showSecondaryMenu(true);
                    actionInProgress = false;
                    break;

                case SHOW_MAIN_VIEW:
                    slidingMenu.showContent(true);
                    actionInProgress = false;
                    break;

                case SHOW_PAYMENT:
                    Intent paymentIntent = new Intent(this, PaymentManagementActivity.class);
                    startActivityForResult(paymentIntent, 9834);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    actionInProgress = false;
                    break;

                case SHOW_USER_PROFILE:
                    Intent profileIntent = new Intent(this, UserProfileActivity.class);
                    startActivityForResult(profileIntent, 9831);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    actionInProgress = false;
                    break;

                // Needs a known centre and a valid place under the pin. In PICKUP the place
                // becomes the draft pickup, which is saved. Unless the fleet requires a dropoff,
                // any old dropoff is cleared and confirmation opens with request code 9863;
                // otherwise dropoff mode starts. In DROPOFF the place becomes the dropoff, which
                // is saved, and confirmation opens. An invalid place shows an error notice.
                case SELECT_PICKUP_OR_DROPOFF:
                    if (centerLocation != null) {
                        if (state == STATE.PICKUP) {
                            if (pickupPlace != null && pickupPlace.hasLocation() && pickupPlace.isValid()) {
                                if (draftBooking == null) {
                                    draftBooking = Booking.createDraft(this);
                                }
                                draftBooking.setPickupLocation(pickupPlace);
                                BookingManager.getInstance(this).saveDraft(draftBooking);

                                if (getFleetParams().getDropoffMode() != CommonParams.DROPOFF_MODE.REQUIRED)
                                {
                                    if (draftBooking.hasDropoffLocation()) {
                                        draftBooking.setDropoffLocation(null);
                                        BookingManager.getInstance(this).saveDraft(draftBooking);
                                    }

                                    Intent i = new Intent(MainActivity.this, ConfirmBookingActivity.class);
                                    startActivityForResult(i, 9863);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                } else {
                                    switchToDropoffMode();
                                }

                            } else {
                                AppController.getInstance().enqueueNotification(new NotificationMessage(
										getLocalizedString(R.string.dialog_error_title),
										getLocalizedString(R.string.new_booking_no_pickup_location_body),
										true,
										3500,
										-1
								));
                            }
                        } else if (state == STATE.DROPOFF) {
                            if (pickupPlace != null && pickupPlace.hasLocation() && pickupPlace.isValid()) {
                                draftBooking.setDropoffLocation(pickupPlace);
                                BookingManager.getInstance(this).saveDraft(draftBooking);

                                Intent i = new Intent(MainActivity.this, ConfirmBookingActivity.class);
                                startActivityForResult(i, 9863);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            } else {
                                AppController.getInstance().enqueueNotification(new NotificationMessage(
										getLocalizedString(R.string.dialog_error_title),
										getLocalizedString(R.string.new_booking_no_dropoff_location_body),
										true,
										3500,
										-1
								));
                            }
                        } else {
                            Log2.error("invalid state");
                        }
                    } else {
                        Log2.error("Location missing");
                    }
                    actionInProgress = false;
                    break;

                case BACK:
                    // BACK only does something in DROPOFF. In the other states it just releases
                    // the guard.
                    if (state == STATE.DROPOFF) {
                        animateBackToPickup();
                    }

                    actionInProgress = false;
                    break;

                // Every ACTION value has a case above, so this branch is not reached.
                default:
                    break;
            }
        }
	}

	// RUNNABLES **********************************************************************************************

	private OnMapReadyCallback mapReadyCallback = new MapReadyListener(this);
	private Runnable centerRefreshRunnable = new CenterRefreshRunnable(this);

	/**
	 * Debounces centre refreshes. Each call cancels the pending run and schedules the next one at
	 * least 777 ms after the previous request. Example: requests at 0 and 300 ms give waits of 0
	 * and 477 ms; a request at 1200 ms runs at once, since 900 ms have passed. The timestamp
	 * records when a request arrived, not when the refresh ran.
	 */
	public void scheduleCenterRefresh() {
		Log2.debug("");
		
		if(centerLocation != null) {
			getHandler().removeCallbacks(centerRefreshRunnable);

			long now = System.currentTimeMillis();
			long timeSinceLastRequest = now - lastCameraScheduleTime;
			lastCameraScheduleTime = now;

			long waitTime = 0;
			// Allow at least 777ms between centre refreshes.
			if(timeSinceLastRequest <= 777) {
				waitTime = 777 - timeSinceLastRequest;
			}

			getHandler().postDelayed(centerRefreshRunnable, waitTime);
		}
	}

	public void reverseGeocodeCenter() {
		if(centerLocation != null) {
			// The centre is copied so the callback is tied to the location it asked about even if
			// the map moves meanwhile. `pickupPlace` is nulled so that SELECT_PICKUP_OR_DROPOFF
			// refuses until a new place is stored.
			LatLng req = this.centerLocation;

			AddressDetailsCallback callback = new AddressDetailsCallback(this, req);

			synchronized (this) {
				pickupPlace = null;
			}
			
			clearCenterAddress();
			
			GeocodingClient.reverseGeocode(getFleetParams(), req, callback);
		}
	}

	private void clearCenterAddress() {
		bookingActionAddressButton.setText(getLocalizedString(R.string.address_search_generic_hint));
	}

	// FLEET SETTINGS ******************************************************************************************
	
	void updateButtonLayout(boolean autofit) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bookingActionText.getLayoutParams();
		if(autofit) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
			else
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			
			bookingActionEta.setVisibility(View.GONE);
			
			bookingActionText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					getResources().getDimension(R.dimen.blue_footer_button_text_size));
		} else {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				params.removeRule(RelativeLayout.CENTER_VERTICAL);
			else
				params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
			if(getFleetParams().getEtaMode().equals("manual"))
				bookingActionEta.setVisibility(View.GONE);
			else
				bookingActionEta.setVisibility(View.VISIBLE);
			
			bookingActionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		}
		
		bookingActionText.setLayoutParams(params);
	}

	/**
	 * EventBus's posting-thread handler. It reapplies the fleet colours after a settings update or
	 * a login, since either can change the colours.
	 */
	public void onEvent(AppEvent event) {
		if(event.type == AppEvent.TYPE.FLEET_SETTINGS_UPDATED || event.type == AppEvent.TYPE.LOGIN) {
			applyFleetColors();
		}
	}
	
	/**
	 * Reads the colours from the current fleet parameters each time. The bottom button background
	 * and both of its text lines follow them.
	 */
	private void applyFleetColors() {
		FleetManager fleetManager = FleetManager.getInstance(this);
        bookingActionButton.setBackgroundColor(fleetManager.getFleetParams().getMobileParams().getColors().getBottomButtonBackgroundColorArgb());
		bookingActionText.setTextColor(fleetManager.getFleetParams().getMobileParams().getColors().getBottomButtonTextColorArgb());
		bookingActionEta.setTextColor(fleetManager.getFleetParams().getMobileParams().getColors().getBottomButtonTextColorArgb());
    }

    /**
     * Builds two display option sets. `roundedImageOptions` fades images in over 500 ms and is the
     * loader's default. `avatarImageOptions` rounds the corners with radius 200 and is used by
     * `loadAvatar`. The configuration uses 3 FIFO threads, a 2 MB LRU memory cache and a disk
     * cache in the app's cache directory. An init failure is printed rather than thrown.
     */
    private void initImageLoader() {

        roundedImageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(500))
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.EXACTLY).build();
        avatarImageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(200))
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        File cacheDir = com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(this);

        com.nostra13.universalimageloader.core.ImageLoaderConfiguration config = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(480, 800)
                .diskCacheExtraOptions(480, 800, null)
                .taskExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                .taskExecutorForCachedImages(AsyncTask.THREAD_POOL_EXECUTOR)
                .threadPoolSize(3)
                .threadPriority(3)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(cacheDir))
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100)
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator())
                .imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(this))
                .imageDecoder(new com.nostra13.universalimageloader.core.decode.BaseImageDecoder(true))
                .defaultDisplayImageOptions(roundedImageOptions)
                .writeDebugLogs()
                .build();
        // Initilize ImageLoader with configuration
        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        try {
			imageLoader.init(config);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }

	/**
	 * Appends the account's access token as a query parameter before loading. When `useRoundIcon`
	 * is true the image uses the rounded avatar options, otherwise the loader defaults. Load
	 * errors are printed and leave the view as it was.
	 */
	public static void loadAvatar(Context ctx, String url, ImageView view, Boolean useRoundIcon) {
		String urlWithToken = url + "?access_token=" + UserAccountManager.getInstance(ctx).getAccount().getAccessToken();

		DebugLog.log("SCS","SCSI ...... setImageToImageView: URL:" + url);
		try {
			if (useRoundIcon) {
				imageLoader.displayImage(urlWithToken, view, avatarImageOptions);
			} else {
				imageLoader.displayImage(urlWithToken, view);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * For an AlertDialog, `show()` must come before `setContentView`, because the dialog installs
	 * its own content when it is first shown and would replace an earlier layout. The call,
	 * message and cancel options all share one listener, and the dialog is kept in
	 * `contactDialog`.
	 */
	private void showContactDriverDialog() {
		contactDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog)).create();
		contactDialog.show();
		contactDialog.setContentView(R.layout.dialog_contact_driver);
		((TextView) contactDialog.findViewById(R.id.tv_contact_driver_call)).setOnClickListener(contactDriverListener);
		((TextView) contactDialog.findViewById(R.id.tv_contact_driver_message)).setOnClickListener(contactDriverListener);
		((TextView) contactDialog.findViewById(R.id.tv_contact_driver_cancel)).setOnClickListener(contactDriverListener);
	}

    /**
     * Built by the field initializer, so it exists before any contact dialog is shown.
     */
    private View.OnClickListener contactDriverListener = new CallOrMessageClickListener(this);
}
