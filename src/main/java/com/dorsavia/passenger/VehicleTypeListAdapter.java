/*
 * Renders the vehicle types of a VehicleTypeSelectorActivity as list rows, reusing recycled row
 * views through a VehicleTypeViewHolder kept in each view's tag. Item lookups lock the activity's
 * vehicleTypes list, which is the same object the load task locks while refilling it. Each row
 * shows the fleet's icon for the subtype (or a default), a name, and passenger and luggage
 * capacities. The "any" subtype shows dashes where other types without data show an unknown label.
 */
package com.dorsavia.passenger;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.model.VehicleType;

import java.util.List;

import utilslib.Log2;

class VehicleTypeListAdapter extends ArrayAdapter<VehicleType> {

    final VehicleTypeSelectorActivity activity;

    /**
     * Field initializers run after super() has stored the context, so getContext() is already
     * usable here.
     */
    private LayoutInflater inflater = LayoutInflater.from(getContext());

    public VehicleTypeListAdapter(VehicleTypeSelectorActivity activity, Context context, List<VehicleType> objects) {
        super(context, 0, objects);
        this.activity = activity;
    }

    /**
     * Looks up the four child views once per inflated row and stores the holder as the view's tag,
     * which getView reads back when the row is reused; the type argument is not used.
     */
    private VehicleTypeViewHolder createViewHolder(View convertView, VehicleType type){

        VehicleTypeViewHolder holder = new VehicleTypeViewHolder();
        holder.nameText              = (TextView)  convertView.findViewById(R.id.text_vehicle_type_list_item_name);
        holder.passengerCapacityText = (TextView)  convertView.findViewById(R.id.text_vehicle_type_list_item_passenger_capacity);
        holder.luggageCapacityText   = (TextView)  convertView.findViewById(R.id.text_vehicle_type_list_item_luggage_capacity);
        holder.iconImage             = (ImageView) convertView.findViewById(R.id.icon_vehicle_type_list_item);

        convertView.setTag(holder);

        return holder;
    }

    @Override
    public boolean hasStableIds(){
        // Stable ids let the list view follow items across notifyDataSetChanged; they come from
        // getItemId below.
        return true;
    }

    /** The vehicle type object's identity hash, so the id follows the object, not its row. */
    @Override
    public long getItemId(int position) {
        // Locked on the same monitor the load task holds while clearing and refilling the list.
        synchronized(activity.vehicleTypes) {
            return getItem(position).hashCode();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        VehicleType vehicleType;
        synchronized(activity.vehicleTypes) {
            vehicleType     = getItem(position);
        }

        VehicleTypeViewHolder holder;
        // A null convertView means no recycled row is available, so a new one is inflated using
        // parent for layout params but not attached to it.
        if (convertView == null) {

            Log2.debug("[VEHICLETYPESELECTORACTIVITY] inflating, pos=" + position + ", vehicleType = '" + vehicleType.getSubtype() + "'");

            convertView = inflater.inflate(R.layout.list_item_vehicle_type, parent, false);

            holder = createViewHolder(convertView, vehicleType);
        } else {

            Log2.debug("[VEHICLETYPESELECTORACTIVITY] reusing, pos=" + position + ", vehicleType = '" + vehicleType.getSubtype() + "'");

            // A reused row always came from the branch above, so its tag holds a holder.
            holder = (VehicleTypeViewHolder)convertView.getTag();
        }

        // A null icon from the fleet params falls back to the bundled blue vehicle icon.
        Drawable vehicleIcon = activity.getFleetParams().getVehicleTypeIcon(vehicleType.getSubtype());
        if(vehicleIcon != null)
            holder.iconImage.setImageDrawable(vehicleIcon);
        else
            holder.iconImage.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_vehicle_type_blue));

        // Name precedence is the type's own name, then the localized "any vehicle" text for the
        // "any" subtype, else "---".
        String name = "---";
        if(vehicleType.hasName())
            name = vehicleType.getName();
        else if("any".equals(vehicleType.getSubtype()))
            name = activity.getLocalizedString(R.string.any_vehicle);
        holder.nameText.setText(name);

        // Boxed so that null can mean "not provided". For example, maxPassengers 4 shows "4", an
        // "any" type without a capacity shows "---", and any other type without one shows the
        // unknown status string.
        Integer passengerCapacity;
        if(vehicleType.hasPassengerCapacity())
            passengerCapacity = vehicleType.getMaxPassengers();
        else
            passengerCapacity = null;

        if(passengerCapacity == null) {
            if("any".equals(vehicleType.getSubtype()))
                holder.passengerCapacityText.setText("---");
            else
                holder.passengerCapacityText.setText(R.string.booking_status_unknown);
        } else
            holder.passengerCapacityText.setText(passengerCapacity.toString());

        // Luggage follows the same three-way rule as passengers.
        Integer luggageCapacity;
        if(vehicleType.hasLuggageCapacity())
            luggageCapacity = vehicleType.getMaxLuggage();
        else
            luggageCapacity = null;

        if(luggageCapacity == null) {
            if("any".equals(vehicleType.getSubtype()))
                holder.luggageCapacityText.setText("---");
            else
                holder.luggageCapacityText.setText(R.string.booking_status_unknown);
        } else
            holder.luggageCapacityText.setText(luggageCapacity.toString());

        return convertView;
    }
}
