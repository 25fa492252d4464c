package org.mtr.client;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import org.mtr.core.data.Vehicle;

/** Stand-in for MTR's client data (not the real mod): the vehicles the client knows of; none unless added. */
public class MinecraftClientData {
    private static final MinecraftClientData INSTANCE = new MinecraftClientData();

    public final ObjectArrayList<Vehicle> vehicles = new ObjectArrayList<>();

    public static MinecraftClientData getInstance() {
        return INSTANCE;
    }
}
