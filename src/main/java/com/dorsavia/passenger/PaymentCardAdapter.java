package com.dorsavia.passenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cabmeapp.android.passenger.R;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;
import com.dorsavia.passenger.model.CardModel;

import java.util.List;

/**
 * Custom adapter for listing of payment cards
 */

class PaymentCardAdapter extends ArrayAdapter<CardModel> implements
        UndoAdapter {

    final PaymentManagementActivity activity;
    private LayoutInflater inflater;

    public PaymentCardAdapter(PaymentManagementActivity activity,
                              Context context, List<CardModel> models) {
        // Resource 0 is unused because getView builds every row itself.
        super(context, 0, models);
        this.activity = activity;
        inflater = LayoutInflater.from(getContext());
    }

    /**
     * Stable ids are claimed so the swipe-dismiss library can track rows across changes.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /** The card object's identity hash, so the id follows the object, not its row. */
    @Override
    public long getItemId(int position) {
        return getItem(position).hashCode();
    }

    /**
     * Create the view holder and fill it in
     *
     * @param convertView The view to configure
     * @param item        The data object to bind
     * @return The configured ViewHolder
     */
    private CardViewHolder createViewHolder(View convertView,
                                            CardModel item) {
        CardViewHolder holder = new CardViewHolder();
        holder.textName = (TextView) convertView
                .findViewById(R.id.text_card_list_item_name);
        holder.textNumber = (TextView) convertView
                .findViewById(R.id.text_card_list_item_number);
        holder.textExpired = (TextView) convertView.findViewById(R.id.label_card_list_item_expired);
        holder.icon = (ImageView) convertView
                .findViewById(R.id.icon_card_list_item);
        holder.undoButton = (Button) convertView
                .findViewById(R.id.button_card_list_item_undo);
        convertView.setTag(holder);
        return holder;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        return bindRow(pos, convertView, parent, false);
    }

    /**
     * The undo view is the same row layout, dimmed and with the undo button shown.
     */
    @Override
    public View getUndoView(int pos, View convertView,
                         ViewGroup parent) {
        return bindRow(pos, convertView, parent, true);
    }

    /**
     * Get a View that displays the data at the specified position in the data
     * set.
     *
     * @param position    The position of the item within the adapter's data set
     * @param convertView The old view to reuse, if possible.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position
     */
    private View bindRow(int position, View convertView,
                           ViewGroup parent, boolean isUndoState) {
        CardViewHolder cardViewHolder;
        // get the data item for this position
        final CardModel item;
        // Read under the cards lock shared with loading and dismissal, which change the same list.
        synchronized (activity.cards) {
            item = getItem(position);
        }

        // check to see if we have an existing view we can reuse
        if (convertView == null) {
            // apparently not, so we inflate a new one and make a new holder
            // for it and dump all the default data in
            utilslib.Log2.debug("inflating, pos=" + position
                    + ", booking = '" + item.getId() + "'");
            convertView = inflater.inflate(
                    R.layout.list_item_card, parent, false);
            cardViewHolder = createViewHolder(convertView, item);
        } else {
            /**
             * the existing view can be reused and we load in the new data (if
             * any)
             */
            utilslib.Log2.debug("reusing, pos=" + position
                    + ", booking = '" + item.getId() + "'");
            // A reused view always carries a CardViewHolder tag, because every row is created
            // through createViewHolder.
            cardViewHolder = (CardViewHolder) convertView.getTag();
        }

        final String name;
        if (item.hasName()) {
            name = item.getName();
        } else {
            // A card with no name or number shows "---".
            name = "---";
        }
        cardViewHolder.textName.setText(name);

        final String number;
        if (item.hasNumber()) {
            number = item.getNumber();
        } else {
            number = "---";
        }
        cardViewHolder.textNumber.setText(number);

        if (item.isExpired()) {
            cardViewHolder.textExpired
                    .setVisibility(View.VISIBLE);
        } else {
            cardViewHolder.textExpired.setVisibility(View.GONE);
        }

        cardViewHolder.icon.setImageDrawable(activity.getResources()
                .getDrawable(item.getIconResId()));

        // Every property is set in both branches, because a recycled view may keep values from the
        // other state.
        if (isUndoState) {
            cardViewHolder.undoButton.setVisibility(View.VISIBLE);
            cardViewHolder.textName.setAlpha(0.3f);
            cardViewHolder.textNumber.setAlpha(0.3f);
            cardViewHolder.textExpired.setAlpha(0.3f);
            cardViewHolder.icon.setAlpha(0.3f);
        } else {
            // INVISIBLE rather than GONE keeps the row layout the same in both states.
            cardViewHolder.undoButton.setVisibility(View.INVISIBLE);
            cardViewHolder.textName.setAlpha(1f);
            cardViewHolder.textNumber.setAlpha(1f);
            cardViewHolder.textExpired.setAlpha(1f);
            cardViewHolder.icon.setAlpha(1f);
        }

        return convertView;
    }

    @Override
    public View getUndoClickView(View convertView) {
        return convertView
                .findViewById(R.id.button_card_list_item_undo);
    }

}
