/*
 * Fills list rows from CountryItem entries, showing each country's name, dial code and flag. Each
 * row's child views are looked up once and kept in a holder stored as the row's tag. When Android
 * hands back a recycled row, getView reads that holder instead of searching again. Flags are
 * resolved through the owning CountryListFragment's activity, so rows are drawn only while that
 * fragment is attached.
 */
package com.dorsavia.passenger.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cabmeapp.android.passenger.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.dorsavia.passenger.util.DebugLog;

import java.util.List;

class CountryAdapter extends ArrayAdapter<CountryItem> {

    final CountryListFragment fragment;
    private PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    private LayoutInflater inflater;

    public CountryAdapter(CountryListFragment fragment, Context context, List<CountryItem> countries) {
        super(context, 0, countries);
        this.fragment = fragment;
        inflater = LayoutInflater.from(getContext());
    }

    /**
     * Stores the holder as the row's tag. getView's recycled branch relies on every row it
     * inflated carrying this tag.
     */
    private CountryViewHolder createViewHolder(View convertView) {
        CountryViewHolder holder = new CountryViewHolder();
        holder.flag = (ImageView) convertView.findViewById(R.id.image_country_list_item_flag);
        holder.name = (TextView) convertView.findViewById(R.id.text_country_list_item_name);
        holder.code = (TextView) convertView.findViewById(R.id.text_country_list_item_code);
        convertView.setTag(holder);
        return holder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryItem countryItem = getItem(position);
        CountryViewHolder holder;

        // A null convertView means there is no row to reuse. The new row is inflated without
        // attaching it to parent, because the list adds it itself.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_country_sel, parent, false);
            holder = createViewHolder(convertView);
        } else {
            holder = (CountryViewHolder) convertView.getTag();
        }

        holder.name.setText(countryItem.name);
        holder.code.setText(countryItem.dialCode);

        Drawable flagImage = DebugLog.getCountryFlag(fragment.getActivity(), countryItem.regionCode);
        // When no flag is found, the ImageView is cleared, so a recycled row shows no earlier flag.
        holder.flag.setImageDrawable(flagImage);
        return convertView;
    }
}
