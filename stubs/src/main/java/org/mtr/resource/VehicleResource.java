package org.mtr.resource;

/** Stand-in for MTR's vehicle resource (not the real mod): a vehicle id and its built models. */
public class VehicleResource {
    private final String id;
    private final VehicleResourceCache cache;

    public VehicleResource(String id, VehicleResourceCache cache) {
        this.id = id;
        this.cache = cache;
    }

    public String getId() {
        return id;
    }

    /** The models for one car and bogie; one set serves every car here. */
    public VehicleResourceCache getCachedVehicleResource(int bogieIndex, int carIndex) {
        return cache;
    }
}
