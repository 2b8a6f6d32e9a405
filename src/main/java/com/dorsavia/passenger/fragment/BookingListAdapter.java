/*
 * Fills one list row per Booking, reusing the recycled row when one is given and inflating
 * item_booking otherwise. Each text field is set on every call, to an empty string when the
 * booking lacks the value. Otherwise a recycled row would keep the text of the booking it showed
 * before. The phase label is localized through the owning fragment.
 */
package com.dorsavia.passenger.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.model.Booking;

import java.text.DateFormat;
import java.util.Date;

/**
 * One row per booking: number, pickup address, pickup time and status.
 */
class BookingListAdapter extends ArrayAdapter<Booking> {

    final BookingListFragment fragment;

    BookingListAdapter(BookingListFragment fragment) {
        super(fragment.getActivity(), R.layout.item_booking);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.item_booking, parent, false);
        }
        Booking booking = getItem(position);

        TextView key = (TextView) row.findViewById(R.id.text_booking_item_key);
        TextView address = (TextView) row.findViewById(R.id.text_booking_item_address);
        TextView time = (TextView) row.findViewById(R.id.text_booking_item_time);
        TextView status = (TextView) row.findViewById(R.id.text_booking_item_status);

        // A booking whose key is 42 shows as "#42".
        key.setText(booking.hasKey() ? "#" + booking.getKey() : "");
        address.setText(booking.hasPickupLocation() ? booking.getPickupLocation().getAddress() : "");
        // getPickupTime is taken as epoch milliseconds, as new Date requires, and is shown in the
        // default locale's short date and short time.
        time.setText(booking.hasPickupTime()
                ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(booking.getPickupTime()))
                : "");
        if (booking.hasPhase()) {
            // The phase supplies both the string resource for the label and the color resource for
            // its text.
            status.setText(fragment.getStringResource(booking.getPhase().getStringResId()));
            status.setTextColor(getContext().getResources().getColor(booking.getPhase().getColorResId()));
        } else {
            status.setText("");
        }
        return row;
    }
}
