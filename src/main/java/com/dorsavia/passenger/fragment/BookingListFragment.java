/*
 * Shows the stored bookings in the order BookingManager returns them, latest pickup first, and
 * lets the user pick one to track. The list is rebuilt on resume and on each BookingEvent while
 * resumed, because the fragment registers with the EventBus only between onResume and onPause. A
 * click passes the booking id to the host activity as START_TRACKING; the host must implement
 * MainNavigator.
 */
package com.dorsavia.passenger.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.MainActivity;
import com.dorsavia.passenger.MainNavigator;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.model.Booking;

import de.greenrobot.event.EventBus;

import utilslib.Log2;

/**
 * Right menu with the user's bookings; choosing one starts tracking it.
 */
public class BookingListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView bookingList;
    private View emptyView;
    private BookingListAdapter adapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.list_bookings;
    }

    @Override
    public void setupViews(View view, Bundle savedState) {
        Log2.debug("");

        bookingList = (ListView) findView(R.id.list_bookings);
        emptyView = findView(R.id.text_bookings_empty);
        adapter = new BookingListAdapter(this);
        bookingList.setAdapter(adapter);
        bookingList.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // No events arrive while the fragment is paused, so reloading right after registering
        // catches up on any changes made in that time.
        refreshBookings();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Bookings are read from the store again whenever one of them changes.
     */
    public void onEventMainThread(BookingEvent event) {
        // Every BookingEvent type, ERROR included, triggers a full reload.
        refreshBookings();
    }

    final void refreshBookings() {
        adapter.clear();
        // getBookings builds a new sorted list from the manager's map, so the adapter holds its
        // own list.
        adapter.addAll(BookingManager.getInstance(getActivity()).getBookings());
        adapter.notifyDataSetChanged();
        // The empty text is shown only when the reload left no booking in the adapter.
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Booking booking = adapter.getItem(position);
        Log2.debug("booking " + booking.getId() + " chosen from the list");
        ((MainNavigator) getActivity()).handleAction(MainActivity.ACTION.START_TRACKING, booking.getId());
    }
}
