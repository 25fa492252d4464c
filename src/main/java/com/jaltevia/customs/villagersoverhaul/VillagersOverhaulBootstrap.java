/*
 * Wires the overhaul into the server loop and gates all of its per-tick work behind one shared
 * flag. init registers onServerTick with the end-of-server-tick event, using a double-checked lock
 * so that repeated or concurrent calls register it only once. Each server tick runs the village
 * registry before the village tick coordinator. onVillagerTick is public and is not registered
 * here, so callers invoke it for each villager; it runs the registry before the AI coordinator.
 * setEnabled changes the flag that both tick paths read, without unregistering anything.
 */
package com.jaltevia.customs.villagersoverhaul;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.villagersoverhaul.ai.VillagerAiCoordinator;
import com.jaltevia.customs.villagersoverhaul.village.VillageRegistryService;
import com.jaltevia.customs.villagersoverhaul.village.VillageTickCoordinator;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1646;
import net.minecraft.server.MinecraftServer;

public final class VillagersOverhaulBootstrap {
    /**
     * Volatile so the unlocked first check in init sees a true written by another thread inside
     * the lock.
     */
    private static volatile boolean initialized;
    /**
     * Starts true, so ticks are handled as soon as init has registered the listener. Volatile so a
     * setEnabled call from any thread takes effect on the next tick.
     */
    private static volatile boolean enabled = true;

    private VillagersOverhaulBootstrap() {
    }

    public static void init() {
        if (initialized) {
            return;
        }

        // The second check inside the lock stops a thread that lost the race from registering a
        // second listener.
        synchronized (VillagersOverhaulBootstrap.class) {
            if (initialized) {
                return;
            }

            ServerTickEvents.END_SERVER_TICK.register(VillagersOverhaulBootstrap::onServerTick);
            // Set only after registration succeeds, so a failure in register leaves init
            // retryable.
            initialized = true;
            FBXMoffler.LOGGER.info("Villagers Overhaul bootstrap initialized.");
        }
    }

    public static void onServerTick(MinecraftServer server) {
        if (server == null) {
            return;
        }

        if (!enabled) {
            return;
        }

        // The registry runs first so that the coordinator sees village data already updated for
        // this tick.
        VillageRegistryService.onServerTick(server);
        VillageTickCoordinator.onServerTick(server);
    }

    public static void onVillagerTick(class_1646 villager) {
        if (villager == null || villager.method_37908() == null) {
            return;
        }

        // Skips when field_9236 on the method_37908() result is set or method_31481() is true.
        // Both are checked before the enabled flag, so these villagers never reach the services.
        if (villager.method_37908().field_9236 || villager.method_31481()) {
            return;
        }

        if (!enabled) {
            return;
        }

        // Registry before AI, matching the order used in onServerTick.
        VillageRegistryService.onVillagerTick(villager);
        VillagerAiCoordinator.onVillagerTick(villager);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Only the flag changes; the tick listener stays registered, and with the flag false each tick
     * returns early.
     */
    public static void setEnabled(boolean enabled) {
        VillagersOverhaulBootstrap.enabled = enabled;

        if (enabled) {
            FBXMoffler.LOGGER.info("Villagers Overhaul enabled.");
        } else {
            FBXMoffler.LOGGER.info("Villagers Overhaul disabled.");
        }
    }
}
