package org.mtr.core.data;

/** Stand-in for MTR's vehicle car (not the real mod): one car, named by the id of its vehicle resource. */
public class VehicleCar {
    private final String vehicleId;

    public VehicleCar(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getVehicleId() {
        return vehicleId;
    }
}
