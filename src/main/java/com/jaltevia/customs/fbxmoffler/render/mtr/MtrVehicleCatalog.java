/*
 * Keeps one process-wide set of trimmed vehicle IDs: register adds to it and listVehicleIds reads
 * back a sorted copy, while clear empties it. Null or blank IDs are ignored, and IDs that match
 * after trimming are stored once.
 */
package com.jaltevia.customs.fbxmoffler.render.mtr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Catalog of MTR vehicle IDs registered so far.
 */
public final class MtrVehicleCatalog {
    private static final Set<String> seenIds = new LinkedHashSet<>();

    private MtrVehicleCatalog() {}

    static void register(String vehicleId) {
        if (vehicleId == null || vehicleId.isBlank()) return;
        seenIds.add(vehicleId.trim());
    }

    public static List<String> listVehicleIds() {
        // Sorting a copy leaves the shared set in insertion order and gives the caller a list it
        // can change freely.
        List<String> ids = new ArrayList<>(seenIds);
        Collections.sort(ids);
        return ids;
    }

    public static void clear() {
        seenIds.clear();
    }
}
