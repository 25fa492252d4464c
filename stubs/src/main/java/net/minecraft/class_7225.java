package net.minecraft;

import net.minecraft.core.HolderLookup;

/** Stand-in for Minecraft's registry wrapper under its intermediary name (not the real game). */
public interface class_7225 {
    /** The registry lookup saved data is read and written with; the mod only passes it on. */
    interface class_7874 extends HolderLookup.Provider {
    }
}
