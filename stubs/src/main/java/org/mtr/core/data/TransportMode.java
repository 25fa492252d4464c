package org.mtr.core.data;

/** Stand-in for MTR's transport mode (not the real mod): whether its vehicles pitch up and down slopes. */
public enum TransportMode {
    TRAIN(true, true),
    BOAT(false, false);

    public final boolean hasPitchAscending;
    public final boolean hasPitchDescending;

    TransportMode(boolean hasPitchAscending, boolean hasPitchDescending) {
        this.hasPitchAscending = hasPitchAscending;
        this.hasPitchDescending = hasPitchDescending;
    }
}
