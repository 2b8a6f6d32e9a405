/*
 * Each text change restarts a delayed search through scheduleSearch, which keeps at most one
 * AddressQueryRunnable posted on the main-thread handler. When it runs, runPlaceSearch asks
 * GeocodingClient for autocomplete suggestions, biased to the optional "asr_query_loc" location,
 * and hands the reply to a PlaceSearchCallback. A tapped suggestion is resolved with a place
 * details request through AddressDetailsSearchCallback; runAddressTextSearch offers a text search
 * on a suggestion's description instead. Progress appears in the layout's own progress view, not
 * in the base class spinner.
 */
package com.dorsavia.passenger;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cabmeapp.android.passenger.R;
import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.passenger.api.GeocodingClient;
import com.dorsavia.passenger.model.PlaceSuggestion;

import java.util.ArrayList;
import java.util.List;

import utilslib.Log2;

/**
 * Address search: suggestions for the typed text, the chosen one is returned to the main view
 * as a place ("asr_addr").
 */
public class AddressSearchActivity extends BaseActivity implements AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

	// Wait for the typing to pause before asking for suggestions
	private static final long QUERY_DELAY = 300;

	private EditText queryField;
	private ListView suggestionList;
	private View progress;

	// Location the suggestions are biased to, may be null
	private LatLng queryLocation = null;
	private Runnable queryRunnable = null;

	/**
	 * suggestions holds PlaceSuggestion objects by position and must line up with the adapter
	 * rows, since onItemClick maps a row position straight to an entry; runPlaceSearch resets
	 * suggestions, addressNames and the adapter together.
	 */
	ArrayAdapter<String> adapter;
	List suggestions = new ArrayList();
	String[] addressNames = new String[]{};

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_address_search;
	}

	@Override
	protected int getRootViewId() {
		return R.id.root_layout_address_search;
	}

	@Override
	protected void initLayout(Bundle savedInstanceState) {
		super.initLayout(savedInstanceState);

		if(getIntent().hasExtra("asr_query_loc")) {
			queryLocation = getIntent().getParcelableExtra("asr_query_loc");
		}

		findViewById(R.id.button_address_search_back).setOnClickListener(this);

		progress = findViewById(R.id.progress_address_search);
		progress.setVisibility(View.GONE);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		suggestionList = (ListView) findViewById(R.id.list_address_search_suggestions);
		suggestionList.setAdapter(adapter);
		suggestionList.setOnItemClickListener(this);

		queryField = (EditText) findViewById(R.id.edit_address_search_query);
		queryField.setHint(getLocalizedString(R.string.address_search_generic_hint));
		queryField.addTextChangedListener(new AddressQueryWatcher(this));
		queryField.setOnEditorActionListener(this);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.button_address_search_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		hideKeyboard(queryField);
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
			hideKeyboard(queryField);
			// A keyboard search or done action skips the typing delay; the search is still posted
			// to the handler rather than run inline, and it replaces any search still waiting.
			scheduleSearch(queryField.getText().toString(), 0);
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The bound check keeps a row position from reading past suggestions if the list and the
		// adapter rows fall out of step.
		if(position < suggestions.size()) {
			hideKeyboard(queryField);
			runAddressDetailsSearch((PlaceSuggestion) suggestions.get(position));
		}
	}

	@Override
	public void showProgress() {
		progress.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideProgress() {
		progress.setVisibility(View.GONE);
	}

	/**
	 * Runs the search after the delay, dropping one still waiting
	 */
	final void scheduleSearch(String query, long delay) {
		if(queryRunnable != null) {
			getHandler().removeCallbacks(queryRunnable);
		}
		// The query is trimmed here, so the length check in runPlaceSearch counts only non-blank
		// text: "  a " is one character and clears the list.
		queryRunnable = new AddressQueryRunnable(this, query.trim());
		// The handler runs on the main looper and BaseActivity.onDestroy removes its callbacks, so
		// a waiting search is dropped when the activity is destroyed.
		getHandler().postDelayed(queryRunnable, delay);
	}

	final void scheduleSearch(String query) {
		scheduleSearch(query, QUERY_DELAY);
	}

	final void runPlaceSearch(String query) {
		// Fewer than two characters clears the list without a request: "a" clears it, "ab"
		// queries.
		if(query.length() < 2) {
			suggestions = new ArrayList();
			addressNames = new String[]{};
			adapter.clear();
			adapter.notifyDataSetChanged();
			return;
		}

		Log2.debug("searching places for: " + query);
		showProgress();
		GeocodingClient.autocomplete(getFleetParams(), query, queryLocation, new PlaceSearchCallback(this, query));
	}

	final void runAddressDetailsSearch(PlaceSuggestion suggestion) {
		Log2.debug("[runAddressDetailsSearch] " + suggestion.getDescription());
		showProgress();
		GeocodingClient.placeDetails(getFleetParams(), suggestion.getPlaceId(), new AddressDetailsSearchCallback(this, suggestion));
	}

	final void runAddressTextSearch(PlaceSuggestion suggestion) {
		Log2.debug("[runAddressTextSearch] " + suggestion.getDescription());
		showProgress();
		GeocodingClient.textSearch(getFleetParams(), suggestion.getDescription(), queryLocation, new AddressTextSearchCallback(this, suggestion));
	}
}
