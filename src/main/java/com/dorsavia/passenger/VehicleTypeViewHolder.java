/*
 * Holds the four views of one vehicle type row, so the adapter can refill a recycled row without
 * looking them up again.
 */
package com.dorsavia.passenger;

import android.widget.ImageView;
import android.widget.TextView;

class VehicleTypeViewHolder {
    public TextView  nameText;
    public TextView  passengerCapacityText;
    public TextView  luggageCapacityText;
    public ImageView iconImage;
}
