/*
 * Loads vehicle types from FleetManager off the main thread, then on the main thread copies them
 * into the activity's vehicleTypes list and notifies the adapter. If the activity reports its
 * types as already loaded, the background step returns early and loaded stays false. In that case
 * the list is left untouched and only an error is logged. refreshEmptyState runs after either
 * outcome.
 */
package com.dorsavia.passenger;

import android.os.AsyncTask;

import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.util.DebugLog;

import java.util.List;

import utilslib.Log2;

class VehicleTypeLoadTask extends AsyncTask<Void,Void,Void> {

    final VehicleTypeSelectorActivity activity;

    private List       loadedVehicleTypes;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes background results
     * visible to the main-thread callback.
     */
    private boolean    loaded             = false;

    VehicleTypeLoadTask(VehicleTypeSelectorActivity activity){
        this.activity = activity;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        DebugLog.log("SCS", "SCSI ...... loadAllVehicleTypesFromLocalDb / onPreExecute");
    }

    @Override
    protected Void doInBackground(Void... nothing){

        DebugLog.log("SCS", "SCSI ...... loadAllVehicleTypesFromLocalDb / doInBackground");

        if(activity.isVehicleTypesLoaded())
            return null;

        FleetManager fleetManager = FleetManager.getInstance(activity);

        loadedVehicleTypes = fleetManager.getVehicleTypes();
        loaded = true;

        return null;
    }

    @Override
    protected void onPostExecute(Void nothing){
        if(loaded){
            // Clearing, refilling and notifying happen under the same lock the adapter uses for
            // item lookups.
            synchronized(activity.vehicleTypes){
                activity.vehicleTypes.clear();
                activity.vehicleTypes.addAll(loadedVehicleTypes);
                activity.adapter.notifyDataSetChanged();
            }
        } else {
            Log2.error("[VEHICLETYPESELECTORACTIVITY] failed");
        }

        activity.refreshEmptyState();
    }
}
