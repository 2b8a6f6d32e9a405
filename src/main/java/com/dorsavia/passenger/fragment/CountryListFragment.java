/*
 * A dialog that lists the supported regions sorted by display name, and reports the region code of
 * a tapped row to the hosting activity. initViews builds the list once. It takes the region codes
 * from RegionUtils, works out a localized name and a "+" dial code for each with Locale and
 * libphonenumber, and hands the result to a CountryAdapter. The host must implement
 * CountrySelectionListener. Clicks on plain views only flash their background briefly and are
 * logged as unhandled.
 */
package com.dorsavia.passenger.fragment;

import android.app.Activity;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cabmeapp.android.passenger.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.CountrySelectionListener;
import com.dorsavia.passenger.util.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import utilslib.Log2;
import utilslib.RegionUtils;

/**
 * Shows a list of the supported countries to pick from.
 */
public class CountryListFragment extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private CountrySelectionListener countrySelectionListener;
    private List<CountryItem> countries;
    private CountryAdapter adapter;
    private ListView countryList;

    protected int getLayoutId() {
        return R.layout.fragment_country_list;
    }

    @Override
    protected boolean dimBackground() {
        return true;
    }

    @Override
    protected boolean hideTitle() {
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException at attach time if the activity does not implement
        // CountrySelectionListener.
        countrySelectionListener = (CountrySelectionListener) activity;
    }

    @Override
    protected void initViews(View view, Bundle savedState) {
        Log2.debug("");

        // Times the list build, which runs on the thread that calls initViews, and logs how long
        // it took.
        long ms = System.currentTimeMillis();
        countries = buildCountryList();

        Log2.debug("buildSortedCountryList() took " + (System.currentTimeMillis() - ms) + " ms.");

        // Lets a tap outside the dialog cancel it.
        getDialog().setCanceledOnTouchOutside(true);

        countryList = (ListView) view.findViewById(R.id.list_countries);
        adapter = new CountryAdapter(this, getActivity(), countries);
        countryList.setAdapter(adapter);
        countryList.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onClick(View v) {
        flashView(v.getId());
        Log2.error("unhandled click");
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter returns the CountryItem for that row, and only its region code is passed on
        // to the listener.
        CountryItem country = (CountryItem) parent.getItemAtPosition(position);
        if (country != null) {
            Log2.debug(country.regionCode + " seleced");
            countrySelectionListener.onCountrySelected(country.regionCode);
        } else {
            Log2.error("error in country selection");
        }
    }

    /**
     * Returns one entry per supported region, even when a lookup fails, as a raw List holding
     * CountryItem objects.
     */
    private List buildCountryList() {
        List<CountryItem> countryList = new ArrayList<CountryItem>();
        List<String> supportedRegions = RegionUtils.getSupportedRegions(getActivity());
        CountryItem country;
        Locale locale;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // using the libphonenumber to determine the base country code for a supported region.
        for (String regionCode : supportedRegions) {
            country = new CountryItem(this);
            country.regionCode = regionCode;
            try {
                // create a locale for the given region and resolve the country name in the current locale
                locale = new Locale("", country.regionCode);
                country.name = locale.getDisplayName(Locale.getDefault());
                // For example, region "DE" gives "+49". For a region libphonenumber does not know,
                // getCountryCodeForRegion returns 0, giving "+0".
                country.dialCode = "+" + phoneUtil.getCountryCodeForRegion(regionCode);
            } catch (Exception ex) {
                String debugMsg = "Failed in getting params from regionCode: " + regionCode;
                Log2.error(debugMsg);
                DebugLog.logException(ex, debugMsg);
            }

            // If a lookup threw before a field was set, that field is still empty and gets the
            // placeholder, so every row has text.
            if (TextUtils.isEmpty(country.name)) country.name = "---";
            if (TextUtils.isEmpty(country.dialCode)) country.dialCode = "---";
            countryList.add(country);
        }

        // Sorts in place with CountryNameComparator. This is the order the adapter shows.
        Collections.sort(countryList, new CountryNameComparator(this));

        return countryList;
    }

    /**
     * The view must have a TransitionDrawable background, or the cast throws. The transition runs
     * for 50 ms, and a CountryTransitionResetRunnable is posted on the app-wide handler to run 100
     * ms later.
     */
    private void flashView(int id) {
        final View view = getView().findViewById(id);
        TransitionDrawable d = (TransitionDrawable) view.getBackground();
        d.startTransition(50);
        AppController.getInstance().getHandler().postDelayed(new CountryTransitionResetRunnable(this, d), 100);
    }

}
