package com.dorsavia.passenger.fragment;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one country list row, kept in the row's tag.
 */
class CountryViewHolder {

    /**
     * No constructor sets these; they stay null until assigned.
     */
    ImageView flag;
    TextView name;
    TextView code;
}
