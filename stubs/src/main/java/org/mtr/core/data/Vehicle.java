package org.mtr.core.data;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectObjectImmutablePair;

/** Stand-in for MTR's vehicle (not the real mod): its cars, each with the poses of its bogies, standing still. */
public class Vehicle {
    private final TransportMode transportMode;
    private final ObjectArrayList<ObjectObjectImmutablePair<VehicleCar, ObjectArrayList<BogiePositions>>> cars;

    public Vehicle(TransportMode transportMode,
                   ObjectArrayList<ObjectObjectImmutablePair<VehicleCar, ObjectArrayList<BogiePositions>>> cars) {
        this.transportMode = transportMode;
        this.cars = cars;
    }

    public TransportMode getTransportMode() {
        return transportMode;
    }

    /** Each car with its bogie poses as of the given time; a vehicle that stands still is where it is. */
    public ObjectArrayList<ObjectObjectImmutablePair<VehicleCar, ObjectArrayList<BogiePositions>>> getSmoothedVehicleCarsAndPositions(
        long millisElapsed) {
        return cars;
    }
}
