package com.jaltevia.customs.fbxmoffler;

import com.jaltevia.customs.fbxmoffler.logging.ConditionalLogger;
import com.jaltevia.customs.fbxmoffler.network.FBXNetworkHandler;
import com.jaltevia.customs.fbxmoffler.registry.FBXBlockEntities;
import com.jaltevia.customs.fbxmoffler.registry.FBXBlocks;
import com.jaltevia.customs.villagersoverhaul.VillagersOverhaulBootstrap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FBX Moffler — main mod entrypoint.
 *
 * <p>Logging in the mod is gated by a global flag — see {@link ConditionalLogger}.
 */
public class FBXMoffler implements ModInitializer {

    public static final String MOD_ID = "fbxmoffler";

    /**
     * Kept private so all mod logging outside this class goes through the gated LOGGER below.
     */
    private static final Logger BASE_LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Mod-wide logger, wrapped so every call honours the
     * {@code loggingEnabled} toggle.
     */
    public static final Logger LOGGER = ConditionalLogger.wrap(BASE_LOGGER);

    /**
     * Flip the global logging flag. Exposed so callers don't need to dig
     * into {@link ConditionalLogger} directly.
     */
    public static void setLoggingEnabled(boolean enabled) {
        // The flag is global: it switches the wrapped LOGGER here and any other logger wrapped by
        // ConditionalLogger.
        ConditionalLogger.setEnabled(enabled);
    }

    /** Read-only view of the current toggle. */
    public static boolean isLoggingEnabled() {
        return ConditionalLogger.isEnabled();
    }

    @Override
    public void onInitialize() {
        // This line is dropped silently when logging has been switched off before init.
        LOGGER.info("FBX Moffler initialising...");
        FBXBlocks.register();
        // Blocks register before block entities, which are normally built against block instances.
        FBXBlockEntities.register();

        // Common registration runs before server receivers are attached; keep this order if
        // receivers rely on anything it registers.
        FBXNetworkHandler.registerCommon();
        FBXNetworkHandler.registerServerReceivers();

        // Clean up per-player state when a player disconnects
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Per-player network state is keyed by UUID, so this releases it on every disconnect.
            FBXNetworkHandler.onPlayerDisconnect(handler.player.getUUID());
        });
        VillagersOverhaulBootstrap.init();
    }
}
