/*
 * Builds the side menu. It finds each row, sends every row's clicks to one shared
 * LeftMenuClickListener, and shows or hides rows according to the fleet parameters from
 * FleetManager. The contact and about sections start collapsed, and the contact rows are filled
 * from the fleet parameters only when that section expands. Fleet colors are applied at setup and
 * again whenever an AppEvent reports updated fleet settings or a login, received over EventBus
 * from setupViews until onDestroyView. Hidden tap counts on the promo image and the version text
 * send a test analytics event or throw a deliberate crash.
 */
package com.dorsavia.passenger.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cabmeapp.android.passenger.R;
import com.crashlytics.android.answers.Answers;
import com.dorsavia.passenger.MainNavigator;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.model.FleetParams;

import de.greenrobot.event.EventBus;

import utilslib.AppUtils;
import utilslib.Log2;

public class LeftMenuFragment extends BaseFragment {

    private View loginPromoView;

    private View homeRow;
    private View profileRow;
    private View paymentRow;
    private View contactHeader;
    private View contactDetails;
    private View emailRow;
    private View phoneRow;
    private View aboutHeader;
    private View aboutDetails;
    private View contactContainer;
    private View versionView;
    private View logoutRow;

    /**
     * Set in onAttach, which throws ClassCastException if the activity is not a MainNavigator. It
     * is package-private so the click listener can call handleAction.
     */
    MainNavigator navigator;

    private boolean contactExpanded = false;
    private boolean aboutExpanded = false;

    /**
     * These start true and are set to false only when an expand finds that contact option
     * disabled. Nothing sets them back to true.
     */
    private boolean hasPhone = true;
    private boolean hasEmail = true;

    /**
     * Raised by LeftMenuClickListener. handleDebugTaps reads both and may reset versionTaps.
     */
    int promoTaps = 0, versionTaps = 0;

    /**
     * Created when the fragment is constructed, so all rows share one listener bound to this
     * fragment.
     */
    protected View.OnClickListener clickListener = new LeftMenuClickListener(this);

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_left_menu;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        navigator = (MainNavigator) activity;
    }

    @Override
    public void setupViews(View view, Bundle savedState) {
        Log2.debug("");

        loginPromoView = findView(R.id.image_login_promo);
        loginPromoView.setOnClickListener(clickListener);

        homeRow = findView(R.id.container_left_menu_home);
        homeRow.setOnClickListener(clickListener);

        profileRow = findView(R.id.container_left_menu_user_profile_header);
        profileRow.setOnClickListener(clickListener);

        paymentRow = findView(R.id.container_left_menu_payment);
        paymentRow.setOnClickListener(clickListener);

        contactHeader = findView(R.id.container_left_menu_contact_header);
        contactHeader.setOnClickListener(clickListener);

        contactContainer = findView(R.id.container_left_menu_contact);

        aboutHeader = findView(R.id.container_left_menu_about_header);
        aboutHeader.setOnClickListener(clickListener);

        versionView = findView(R.id.text_left_menu_about_version);
        versionView.setOnClickListener(clickListener);

        logoutRow = findView(R.id.container_left_menu_logout);
        logoutRow.setOnClickListener(clickListener);

        // hide all collapsible information

        contactDetails = findView(R.id.container_left_menu_contact_details);

        emailRow = findView(R.id.container_left_menu_contact_email);
        // The email and phone rows start hidden, and toggleContactSection reveals them when the
        // section expands.
        emailRow.setVisibility(View.GONE);
        phoneRow = findView(R.id.container_left_menu_contact_phone);
        phoneRow.setVisibility(View.GONE);

        aboutDetails = findView(R.id.container_left_menu_about_details);
        aboutDetails.setVisibility(View.GONE);


        //Toggle payment options for the left menu

        FleetParams fleetParams = FleetManager.getInstance(getActivity()).getFleetParams();

        // With no fleet parameters the payment row stays visible. It is hidden and disabled only
        // when parameters exist and credit card payment is off.
        if (fleetParams != null && !fleetParams.isCreditCardPaymentEnabled()) {
            paymentRow.setVisibility(View.GONE);
            paymentRow.setEnabled(false);
        } else {
            paymentRow.setVisibility(View.VISIBLE);
            paymentRow.setEnabled(true);
        }

        // Registers for AppEvent, which onEvent receives, until onDestroyView.
        EventBus.getDefault().register(this);

        refreshMenuColors();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view is torn down, so onEvent stops recoloring views that are
        // going away.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    final void toggleContactSection() {
        // Collapsing hides the details and both rows. Expanding needs fleet parameters. Without
        // them nothing changes and contactExpanded stays false, so the next tap tries again.
        if (contactExpanded) {
            contactExpanded = false;
            contactDetails.setVisibility(View.GONE);
            emailRow.setVisibility(View.GONE);
            phoneRow.setVisibility(View.GONE);

        } else {
            FleetParams fleetParams = FleetManager.getInstance(getActivity()).getFleetParams();
            if (fleetParams != null) {

                Log2.debug("[LEFT MENU FRAGMENT] Fleet params available");

                contactExpanded = true;
                contactDetails.setVisibility(View.VISIBLE);
                // using the fleet params to see which contact info to display
                if (fleetParams.isSupportEmailEnabled()) {

                    Log2.debug("[LEFT MENU FRAGMENT] Fleet params has support email");

                    emailRow.setVisibility(View.VISIBLE);
                    TextView emailValueView = (TextView) findView(R.id.link_left_menu_contact_email);
                    emailValueView.setText(fleetParams.getSupportEmail());

                    final String address = fleetParams.getSupportEmail();
                    emailValueView.setVisibility(View.VISIBLE);
                    // A click listener for the email row is attached only for a non-empty address,
                    // and the label is shown only in that case.
                    if (!TextUtils.isEmpty(address)) {
                        emailRow.setOnClickListener(new EmailClickListener(this, address));
                        ((TextView) findView(R.id.label_left_menu_contact_email)).setVisibility(View.VISIBLE);
                    }

                } else {
                    emailRow.setVisibility(View.GONE);
                    hasEmail = false;
                }

                if (fleetParams.isSupportPhoneEnabled()) {

                    Log2.debug("[LEFT MENU FRAGMENT] Fleet params has support phone");

                    phoneRow.setVisibility(View.VISIBLE);
                    TextView phoneValueView = (TextView) findView(R.id.link_left_menu_contact_phone);
                    phoneValueView.setText(fleetParams.getSupportPhone());
                    phoneValueView.setVisibility(View.VISIBLE);

                    final String number = fleetParams.getSupportPhone();

                    // A click listener is attached only for a non-empty number, but the phone
                    // label below is shown either way.
                    if (!TextUtils.isEmpty(number)) {
                        phoneRow.setOnClickListener(new PhoneClickListener(this, number));
                    }
                    ((TextView) findView(R.id.label_left_menu_contact_phone)).setVisibility(View.VISIBLE);

                } else {
                    phoneRow.setVisibility(View.GONE);
                    hasPhone = false;
                }

                // The whole contact container is hidden once both options have been found
                // disabled. Nothing in this fragment shows it again.
                if (!hasPhone && !hasEmail) {
                    contactContainer.setVisibility(View.GONE);
                }

            } else {
                Log2.error("Fleet data missing, ignoring");
            }

        }
    }

    final void toggleAboutSection() {
        if (aboutExpanded) {
            aboutExpanded = false;
            aboutDetails.setVisibility(View.GONE);

        } else {
            // Each expand rebuilds the version text from the localized label and the current app
            // version.
            aboutExpanded = true;
            ((TextView) findView(R.id.text_left_menu_about_version)).setText(
                    getStringResource(R.string.generic_version) + " " + AppUtils.getAppVersion(getActivity()));
            aboutDetails.setVisibility(View.VISIBLE);
        }
    }


    final void flashView(int viewId) {
        // The view must have a TransitionDrawable background, or the cast throws. The transition
        // runs for 50 ms, and a MenuTransitionResetRunnable is posted on the UI handler to run 100
        // ms later.
        final View view = findView(viewId);
        TransitionDrawable d = (TransitionDrawable) view.getBackground();
        d.startTransition(50);
        getUiHandler().postDelayed(new MenuTransitionResetRunnable(this, d), 100);
    }

    /*
       For debugging, handle some hidden click events
     */
    final void handleDebugTaps() {
        Log2.debug("mPromoCntr = " + promoTaps + ", mVersionCntr = " + versionTaps);

        // if the promo has not been pressed 5 times first, discard the version taps
        if (versionTaps > 0 && promoTaps < 5) {
            versionTaps = 0;
        }

        if (promoTaps == 5 && versionTaps == 5) {
            Answers.getInstance().logEvent("test");
            Toast.makeText(
                    getActivity(),
                    "Test event sent",
                    Toast.LENGTH_SHORT).show();

        } else if (promoTaps == 5 && versionTaps == 10) {
            // intentionally crash the app
            Toast.makeText(
                    getActivity(),
                    "Intentional crash generated for testing purposes",
                    Toast.LENGTH_LONG).show();
            // Propagates out of the click handler, ending the app by design so that crash
            // reporting can be checked.
            throw new RuntimeException("Intentional crash for testing crashlytics connection");
        }
    }

    /**
     * Apply fleet colors to the menu.
     */
    private void refreshMenuColors() {

        // Any exception is caught and printed, such as a null anywhere along the fleet parameters
        // chain or a row without a background. Colors already set before the failing step stay in
        // place.
        try {

            RelativeLayout menu = (RelativeLayout) findView(R.id.container_left_menu);
            int backgroundColor;

            TextView item1 = (TextView) findView(R.id.left_menu_item_1);
            TextView item2 = (TextView) findView(R.id.left_menu_item_2);
            TextView item3 = (TextView) findView(R.id.left_menu_item_3);
            TextView item4 = (TextView) findView(R.id.left_menu_item_4);
            TextView item5 = (TextView) findView(R.id.left_menu_item_5);
            TextView item6 = (TextView) findView(R.id.left_menu_item_6);
            TextView phoneLink = (TextView) findView(R.id.link_left_menu_contact_phone);
            TextView emailLink = (TextView) findView(R.id.link_left_menu_contact_email);

            FleetManager fleetManager = FleetManager.getInstance(getActivity());
            // The same fleet background ARGB color is used for the menu and, below, for each row's
            // background filter.
            menu.setBackgroundColor(fleetManager.getFleetParams().getMobileParams().getColors().getBackgroundColorArgb());

            // Set Left Menu item colors
            int itemStringsColor = fleetManager.getFleetParams().getMobileParams().getColors().getTextColorArgb();
            item1.setTextColor(itemStringsColor);
            item2.setTextColor(itemStringsColor);
            item3.setTextColor(itemStringsColor);
            item4.setTextColor(itemStringsColor);
            item5.setTextColor(itemStringsColor);
            item6.setTextColor(itemStringsColor);
            phoneLink.setTextColor(itemStringsColor);
            emailLink.setTextColor(itemStringsColor);

            emailLink.setTypeface(null, Typeface.BOLD);
            phoneLink.setTypeface(null, Typeface.BOLD);

            // With PorterDuff SRC, the filter color replaces each row background drawable's own
            // colors, so the rows match the menu background.
            backgroundColor = fleetManager.getFleetParams().getMobileParams().getColors().getBackgroundColorArgb();

            //Set menu item selection colors
            homeRow.getBackground().setColorFilter
                    (backgroundColor, android.graphics.PorterDuff.Mode.SRC);
            profileRow.getBackground().setColorFilter
                    (backgroundColor, android.graphics.PorterDuff.Mode.SRC);
            paymentRow.getBackground().setColorFilter
                    (backgroundColor, android.graphics.PorterDuff.Mode.SRC);
            contactHeader.getBackground().setColorFilter
                    (backgroundColor, android.graphics.PorterDuff.Mode.SRC);
            aboutHeader.getBackground().setColorFilter
                    (backgroundColor, android.graphics.PorterDuff.Mode.SRC);
            logoutRow.getBackground().setColorFilter
                    (backgroundColor, android.graphics.PorterDuff.Mode.SRC);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * EventBus calls this for each posted AppEvent while the fragment is registered. Only
     * fleet-settings updates and logins recolor the menu, and other types are ignored.
     */
    public void onEvent(AppEvent event) {
        if (event.type == AppEvent.TYPE.FLEET_SETTINGS_UPDATED) {
            refreshMenuColors();
        } else if (event.type == AppEvent.TYPE.LOGIN) {
            refreshMenuColors();
        }
    }


}
