package org.mtr.resource;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

/** Stand-in for MTR's built vehicle models (not the real mod): three model lists, the floors and the doorways. */
public record VehicleResourceCache(ObjectArrayList<?> carModels, ObjectArrayList<?> bogie1Models,
                                   ObjectArrayList<?> bogie2Models, ObjectArrayList<?> floors,
                                   ObjectArrayList<?> doorways) {
}
