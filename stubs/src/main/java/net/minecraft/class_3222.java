package net.minecraft;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Minecraft's server player under its intermediary name (not the real game): a Mojang ServerPlayer. */
public class class_3222 extends ServerPlayer {
    public class_3222(ServerLevel level, UUID uuid) {
        super(level, uuid);
    }

    /** Whether the player is a spectator: never (the host's player plays). */
    public boolean method_7325() {
        return false;
    }
}
