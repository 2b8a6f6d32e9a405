/*
 * Caches the views of one payment card row; the adapter stores it as the row's tag so a recycled
 * row is rebound without new lookups.
 */
package com.dorsavia.passenger;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

class CardViewHolder {
    public TextView textNumber;
    public TextView textExpired;
    public TextView textName;
    public ImageView icon;
    public Button undoButton;
}
