package com.dorsavia.passenger.model;

/**
 * Loads the icon of one vehicle type into the owner's cache.
 */
public class VehicleIconTask implements Runnable {

    final FleetParams owner;
    private String vehicleTypeKey;

    public VehicleIconTask(FleetParams owner, String vehicleTypeKey) {
        this.owner = owner;
        this.vehicleTypeKey = vehicleTypeKey;
    }

    @Override
    public void run() {
        // The fetched icon is ignored here; the call fills the owner's cache as a side effect.
        owner.getVehicleTypeIcon(vehicleTypeKey);
    }
}
