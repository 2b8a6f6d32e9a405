package com.dorsavia.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.model.VehicleType;

import java.util.ArrayList;
import java.util.List;

import utilslib.Log2;

/**
 * Lists the fleet's vehicle types; the one picked is returned to the caller under "vt_id".
 */
public class VehicleTypeSelectorActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {

    /**
     * The listed vehicle types. Also the lock around list reads and refills.
     */
    final List<VehicleType> vehicleTypes = new ArrayList<VehicleType>();
    /** vehicle type list adapter */
    VehicleTypeListAdapter adapter;
    private ListView vehicleTypeListView;
    private TextView emptyLabel;
    private Button cancelButton;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_vehicle_type_selector;
    }

    @Override
    protected int getRootViewId() {
        return R.id.root_layout_vehicle_type_selector_activity;
    }

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState);

        cancelButton = (Button) findViewById(R.id.button_vehicle_type_cancel);
        cancelButton.setOnClickListener(this);

        emptyLabel = (TextView) findViewById(R.id.label_vehicle_type_list_empty);
        vehicleTypeListView = (ListView) findViewById(R.id.list_vehicle_types);

        // The adapter gets the list object itself, not a copy. A refill must hold the vehicleTypes
        // lock, as reads here do.
        adapter = new VehicleTypeListAdapter(this, this, vehicleTypes);
        vehicleTypeListView.setAdapter(adapter);
        vehicleTypeListView.setOnItemClickListener(this);

        // The list is still empty at this point, so the empty label shows until the types are
        // loaded.
        refreshEmptyState();

        // load the vehicle types
        new VehicleTypeLoadTask(this).execute();
    }

    /**
     * @return true when the list already holds the vehicle types
     */
    boolean isVehicleTypesLoaded() {
        // Same lock as the refills, so the emptiness check never sees a half-filled list.
        synchronized (vehicleTypes) {
            return !vehicleTypes.isEmpty();
        }
    }

    /**
     * Shows the empty label while the list has no vehicle type.
     */
    void refreshEmptyState() {
        if (isVehicleTypesLoaded()) {
            emptyLabel.setVisibility(View.GONE);
        } else {
            emptyLabel.setVisibility(View.VISIBLE);
        }
    }

    //-------------------------------------------------------------------
    // Button handlers
    //-------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_vehicle_type_cancel: {
                closeScreen();
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VehicleType vehicleType;

        // Read under the list lock, so a refill running at the same time cannot change the item
        // mid-read.
        synchronized (vehicleTypes) {
            vehicleType = (VehicleType) parent.getItemAtPosition(position);
        }
        // A null item is ignored, and the screen stays open.
        if (vehicleType != null) {
            Log2.debug("vehicle type selected: " + vehicleType.getId());

            Intent intent = new Intent();
            // The chosen vehicle type id goes back to the caller under the key "vt_id".
            intent.putExtra("vt_id", vehicleType.getId());

            // RESULT_OK always carries "vt_id". Cancel and back give RESULT_CANCELED with no data.
            setResult(RESULT_OK, intent);

            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Shared by the cancel button and back, so both leave the same way without a result.
     */
    private void closeScreen() {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
