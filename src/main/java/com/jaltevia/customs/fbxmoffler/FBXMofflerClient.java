/*
 * Connects the mod's renderers, preset libraries, binding stores, key bindings, HUD overlays and
 * network receiver to Fabric client events. On client start every preset library is reloaded and
 * every store loaded, then the preset render settings are checked (OpenGL mode fallback, logging
 * switch, shader override); on client stop the stores are saved and the renderers cleaned up. Two
 * per-preset counters form shared state: they are cleared each client tick, at the start of each
 * main level render, on join and when pipelines are recreated, and the budget methods count
 * entities against them between clears. The four renderer fields are replaced when the OpenGL mode
 * changes, so a renderer reference kept elsewhere points at a cleaned-up instance after a switch.
 * Local preset selection always passes through applyLocalPresetInternal, which checks the id,
 * selects it, stores it under the world key and can send it to the server.
 */
package com.jaltevia.customs.fbxmoffler;

import com.jaltevia.customs.fbxmoffler.block.entity.LuminaDecoratorBlockEntity;
import com.jaltevia.customs.fbxmoffler.network.packets.C2SSelectModelPacket;
import com.jaltevia.customs.fbxmoffler.network.packets.S2CPlayerModelPacket;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;
import com.jaltevia.customs.fbxmoffler.preset.LocalPlayerPresetStore;
import com.jaltevia.customs.fbxmoffler.preset.PresetManager;
import com.jaltevia.customs.fbxmoffler.preset.PresetRenderGlobalSettingsStore;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockPresetManager;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.ActiveBlockRenderPreset;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderGlobalSettingsStore;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetBindingStore;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetManager;
import com.jaltevia.customs.fbxmoffler.preset.entity.EntityPresetBindingStore;
import com.jaltevia.customs.fbxmoffler.preset.entity.EntityPresetManager;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemPresetBindingStore;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemPresetManager;
import com.jaltevia.customs.fbxmoffler.preset.item.WorldItemPresetBindingStore;
import com.jaltevia.customs.fbxmoffler.preset.staticentity.StaticEntityPresetBindingStore;
import com.jaltevia.customs.fbxmoffler.preset.staticentity.StaticEntityPresetManager;
import com.jaltevia.customs.fbxmoffler.registry.FBXBlockEntities;
import com.jaltevia.customs.fbxmoffler.registry.FBXBlocks;
import com.jaltevia.customs.fbxmoffler.render.FBXPlayerRenderer;
import com.jaltevia.customs.fbxmoffler.render.PresetRenderGlProfile;
import com.jaltevia.customs.fbxmoffler.render.ShaderpackCompatDetector;
import com.jaltevia.customs.fbxmoffler.render.block.LuminaDecoratorBlockEntityRenderer;
import com.jaltevia.customs.fbxmoffler.render.blockrender.BlockRenderWorldRenderer;
import com.jaltevia.customs.fbxmoffler.render.blockrender.IrisRawGlSolidOverride;
import com.jaltevia.customs.fbxmoffler.render.staticentity.StaticEntityWorldRenderer;
import com.jaltevia.customs.fbxmoffler.render.worlditem.WorldItemIsmRenderer;
import com.jaltevia.customs.fbxmoffler.ui.MmdCpuProfilerOverlay;
import com.jaltevia.customs.fbxmoffler.ui.ItemSelectionScreen;
import com.jaltevia.customs.fbxmoffler.ui.ModelSelectScreen;
import com.jaltevia.customs.fbxmoffler.ui.PresetLoadOverlay;
import com.jaltevia.customs.fbxmoffler.ui.block.BlockQuickSelectScreen;
import com.jaltevia.customs.fbxmoffler.ui.blockrender.BlockRenderModelManagerScreen;
import com.jaltevia.customs.inspector3d.session.InspectorSourceRef;
import com.jaltevia.customs.inspector3d.ui.Lumina3DInspectorScreen;
import com.jaltevia.customs.villagersoverhaul.client.VillageEventOverlay;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientBlockEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Client-side entry point for FBXMoffler.
 *
 * Responsibilities:
 *  - Initialises the renderers and loads the preset stores when the client starts.
 *  - Registers the key bindings (player preset menu defaults to K).
 *  - Clears entity-preset render budgets every client tick and at main-start.
 *  - Resets world renderers and restores the per-world local preset on JOIN.
 *  - Draws HUD overlays only while no screen is open.
 *  - Opens the quick-select screen when the decorator block is used.
 */
public class FBXMofflerClient implements ClientModInitializer {

    /**
     * Id under which registerBuiltinShaderResourcePack adds the mod's own resource pack as always
     * enabled; the same id appears in both log messages.
     */
    private static final Identifier BUILTIN_SHADER_PACK_ID =
        Identifier.fromNamespaceAndPath("fbxmoffler", "fbxmoffler_shader_core");
    /**
     * Registered once when the class loads and shared by all six key mappings, so they appear
     * together in the controls screen.
     */
    private static final KeyMapping.Category KEY_CATEGORY = KeyMapping.Category.register(
        Identifier.fromNamespaceAndPath("fbxmoffler", "general"));

    /**
     * Assigned at the very start of onInitializeClient; getInstance returns null before Fabric has
     * called it.
     */
    private static FBXMofflerClient INSTANCE;

    /**
     * Replaced by recreatePresetRenderPipelines, along with the three world renderers below, when
     * the preset OpenGL mode changes.
     */
    private FBXPlayerRenderer renderer;
    private BlockRenderWorldRenderer blockRenderWorldRenderer;
    private StaticEntityWorldRenderer staticEntityWorldRenderer;
    private WorldItemIsmRenderer worldItemIsmRenderer;
    private KeyMapping openMenuKey;
    private KeyMapping openItemMenuKey;
    private KeyMapping openBlockMenuKey;
    private KeyMapping openInspectorKey;
    private KeyMapping toggleMmdCpuProfilerOverlayKey;
    private KeyMapping bakeSimulationKey;
    /**
     * Bake key presses not yet taken by consumeBakeSimulationRequest. For example, two presses
     * before any consumer runs give two true returns and then false. Reset to 0 on client stop.
     */
    private int pendingBakeSimulationRequests = 0;
    /**
     * Preset id to number of entities granted a render slot since the last clear; read and written
     * by the entity budget methods.
     */
    private final Map<String, Integer> entityPresetRenderCounts = new HashMap<>();
    /**
     * Same bookkeeping for static entity presets, kept apart so the two budgets never share
     * counts.
     */
    private final Map<String, Integer> staticEntityPresetRenderCounts = new HashMap<>();
    /**
     * Mode currently in effect, compared by refreshPresetRenderSettings to decide whether
     * pipelines must be rebuilt. Volatile so a write is visible to other threads reading it.
     */
    private volatile PresetRenderGlobalSettingsStore.GlMode activePresetGlMode =
        PresetRenderGlobalSettingsStore.GlMode.GL_32_DEFAULT;



    public static FBXMofflerClient getInstance() { return INSTANCE; }

    public void refreshBlockRenderBindings() {
        // Reruns the block world renderer's world-join hook outside a join event; does nothing
        // before onInitializeClient has created the renderer.
        if (blockRenderWorldRenderer != null) blockRenderWorldRenderer.onWorldJoin();
    }

    public void markBlockRenderWorldDirty() {
        // Only flags the block world renderer; the work happens in its own later pass. Skipped
        // while the renderer is not yet created.
        if (blockRenderWorldRenderer != null) blockRenderWorldRenderer.markDirty();
    }

    /** Forces a block world-render rebuild so changed settings take effect. */
    public void refreshBlockRenderSettings() {
        if (blockRenderWorldRenderer != null) blockRenderWorldRenderer.markDirty();
    }

    /** Applies the current preset render settings immediately. */
    public void refreshPresetRenderSettings() {
        // Repeats the settings checks from CLIENT_STARTED, and also rebuilds pipelines when the
        // effective OpenGL mode differs from the one in effect.
        PresetRenderGlobalSettingsStore.Settings settings = PresetRenderGlobalSettingsStore.getSettings();
        settings = enforceBuildLockedPresetSettings(settings);

        // A missing logsEnabled value counts as enabled; only an explicit false turns logging off.
        FBXMoffler.setLoggingEnabled(settings.logsEnabled == null || settings.logsEnabled);
        // Runs before applyRequestedMode, so a mode needing OpenGL 4.5 on hardware without it has
        // already been rewritten to GL_32_DEFAULT.
        settings = enforceSupportedPresetGlMode(settings);
        PresetRenderGlobalSettingsStore.GlMode previousMode = activePresetGlMode;
        // The profile may settle on a different mode than requested; when it does, that mode is
        // written back and saved so the stored value matches what is in effect.
        PresetRenderGlobalSettingsStore.GlMode effectiveMode = PresetRenderGlProfile.applyRequestedMode(settings.glMode);
        if (!effectiveMode.value().equals(settings.glMode)) {
            settings.glMode = effectiveMode.value();
            PresetRenderGlobalSettingsStore.setSettings(settings);
            PresetRenderGlobalSettingsStore.save();
        }
        activePresetGlMode = effectiveMode;
        // Rebuilds only on a real change; repeated calls with the same mode just reapply the
        // shader override and player shader flag.
        if (previousMode != effectiveMode) {
            recreatePresetRenderPipelines(previousMode, effectiveMode);
        }

        // Pushed on every call, whether or not the mode changed.
        IrisRawGlSolidOverride.applyRuntimeSettings(
            settings.useRawGlForShaders,
            settings.shaderPass,
            settings.fboSelect
        );
        // Static flag that every FBXPlayerRenderer instance sees, including ones created later by
        // a pipeline rebuild.
        FBXPlayerRenderer.USE_MMD_CUSTOM_PLAYER_SHADER = settings.useMmdCustomPlayerShader;
    }

    @Override
    public void onInitializeClient() {
        INSTANCE = this;
        FBXMoffler.LOGGER.info("[FBXMoffler] Client initialising...");

        // The built-in shader pack is registered before any renderer is created.
        registerBuiltinShaderResourcePack();

        // The renderers are only constructed here; the player renderer's init waits for
        // CLIENT_STARTED.
        renderer = new FBXPlayerRenderer();
        blockRenderWorldRenderer = new BlockRenderWorldRenderer();
        staticEntityWorldRenderer = new StaticEntityWorldRenderer();
        worldItemIsmRenderer = new WorldItemIsmRenderer();

        BlockEntityRenderers.register(
            FBXBlockEntities.LUMINA_DECORATOR,
            LuminaDecoratorBlockEntityRenderer::new
        );
        // A decorator block broken or unloaded on the client frees the renderer's state for it.
        ClientBlockEntityEvents.BLOCK_ENTITY_UNLOAD.register((blockEntity, level) -> {
            // The decorator renderer may not exist yet, and unloads of other block entity types
            // are ignored by the instanceof check.
            LuminaDecoratorBlockEntityRenderer blockRenderer = LuminaDecoratorBlockEntityRenderer.getInstance();
            if (blockRenderer != null && blockEntity instanceof LuminaDecoratorBlockEntity decorator) {
                blockRenderer.releaseBlock(decorator);
            }
        });

        // Each preset manager is reloaded before its binding store loads, and the render settings
        // store loads last so the checks below see its saved values.
        ClientLifecycleEvents.CLIENT_STARTED.register(mc -> {
            renderer.init();
            PresetManager.getInstance().reload();
            LocalPlayerPresetStore.load();
            BlockPresetManager.getInstance().reload();
            BlockRenderPresetManager.getInstance().reload();
            BlockRenderPresetBindingStore.load();
            BlockRenderGlobalSettingsStore.load();
            EntityPresetManager.getInstance().reload();
            EntityPresetBindingStore.load();
            ItemPresetManager.getInstance().reload();
            ItemPresetBindingStore.load();
            WorldItemPresetBindingStore.load();
            StaticEntityPresetManager.getInstance().reload();
            StaticEntityPresetBindingStore.load();
            PresetRenderGlobalSettingsStore.load();
            PresetRenderGlobalSettingsStore.Settings presetSettings =
                PresetRenderGlobalSettingsStore.getSettings();
            // Same sequence as refreshPresetRenderSettings, without the pipeline rebuild.
            presetSettings = enforceBuildLockedPresetSettings(presetSettings);
            FBXMoffler.setLoggingEnabled(
                presetSettings.logsEnabled == null || presetSettings.logsEnabled
            );
            presetSettings = enforceSupportedPresetGlMode(presetSettings);
            PresetRenderGlobalSettingsStore.GlMode effectiveMode =
                PresetRenderGlProfile.applyRequestedMode(presetSettings.glMode);
            if (!effectiveMode.value().equals(presetSettings.glMode)) {
                presetSettings.glMode = effectiveMode.value();
                PresetRenderGlobalSettingsStore.setSettings(presetSettings);
                PresetRenderGlobalSettingsStore.save();
            }
            // Set without rebuilding because the renderers were just created and the player
            // renderer was just initialised.
            activePresetGlMode = effectiveMode;
            IrisRawGlSolidOverride.applyRuntimeSettings(
                presetSettings.useRawGlForShaders,
                presetSettings.shaderPass,
                presetSettings.fboSelect
            );
            FBXPlayerRenderer.USE_MMD_CUSTOM_PLAYER_SHADER = presetSettings.useMmdCustomPlayerShader;
            FBXMoffler.LOGGER.info("[FBXMoffler] Renderer ready.");
        });
        // Every store is saved first, then counters and pending bake requests are reset, then each
        // renderer frees its resources.
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
            LocalPlayerPresetStore.save();
            EntityPresetBindingStore.save();
            ItemPresetBindingStore.save();
            WorldItemPresetBindingStore.save();
            BlockRenderPresetBindingStore.save();
            BlockRenderGlobalSettingsStore.save();
            StaticEntityPresetBindingStore.save();
            PresetRenderGlobalSettingsStore.save();
            entityPresetRenderCounts.clear();
            staticEntityPresetRenderCounts.clear();
            pendingBakeSimulationRequests = 0;
            renderer.cleanup();
            if (blockRenderWorldRenderer != null) {
                blockRenderWorldRenderer.cleanup();
            }
            if (staticEntityWorldRenderer != null) {
                staticEntityWorldRenderer.cleanup();
            }
            if (worldItemIsmRenderer != null) {
                worldItemIsmRenderer.cleanup();
            }
            // The decorator renderer is cleaned through its static instance, since this class
            // holds no field for it.
            LuminaDecoratorBlockEntityRenderer blockRenderer =
                LuminaDecoratorBlockEntityRenderer.getInstance();
            if (blockRenderer != null) {
                blockRenderer.cleanup();
            }
        });

        // Only the player menu (K), profiler overlay (F8) and bake (keypad 1) keys have defaults;
        // the item menu, block menu and inspector keys start unbound.
        openMenuKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.fbxmoffler.open_player_menu",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_K,
            KEY_CATEGORY
        ));
        openItemMenuKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.fbxmoffler.open_item_menu",
            InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(),
            KEY_CATEGORY
        ));
        openBlockMenuKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.fbxmoffler.open_block_menu",
            InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(),
            KEY_CATEGORY
        ));
        openInspectorKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.fbxmoffler.open_inspector",
            InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(),
            KEY_CATEGORY
        ));
        toggleMmdCpuProfilerOverlayKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.fbxmoffler.toggle_gl_memory_budget_overlay",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_F8,
            KEY_CATEGORY
        ));
        bakeSimulationKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.fbxmoffler.bake_simulation",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_KP_1,
            KEY_CATEGORY
        ));
        // Clears both render budgets, advances the load overlay, then drains each key's queued
        // clicks. Every queued click is handled, so two presses in one tick open the screen twice,
        // each time with the current screen as parent.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            entityPresetRenderCounts.clear();
            staticEntityPresetRenderCounts.clear();
            PresetLoadOverlay.getInstance().tick();

            while (openMenuKey.consumeClick()) {
                mc.gui.setScreen(new ModelSelectScreen(mc.gui.screen()));
            }
            while (openItemMenuKey.consumeClick()) {
                mc.gui.setScreen(new ItemSelectionScreen(mc.gui.screen()));
            }
            while (openBlockMenuKey.consumeClick()) {
                mc.gui.setScreen(new BlockRenderModelManagerScreen(mc.gui.screen()));
            }
            if (openInspectorKey != null) {
                while (openInspectorKey.consumeClick()) {
                    // A null source makes openInspector fall back to the local player's preset.
                    openInspector(null, mc.gui.screen());
                }
            }
            while (toggleMmdCpuProfilerOverlayKey.consumeClick()) {
                MmdCpuProfilerOverlay.getInstance().toggle();
            }
            while (bakeSimulationKey.consumeClick()) {
                // Capped so rapid presses never overflow the counter.
                if (pendingBakeSimulationRequests < Integer.MAX_VALUE) {
                    pendingBakeSimulationRequests++;
                }
            }
        });

        // Draw HUD overlays last, only while no screen is open.
        HudElementRegistry.addLast(
            Identifier.fromNamespaceAndPath("fbxmoffler", "preset_overlays"),
            (drawContext, tickCounter) -> {
                Minecraft mc = Minecraft.getInstance();
                // Both preset overlays are skipped while any screen is open.
                if (mc.gui.screen() == null) {
                    PresetLoadOverlay.getInstance().render(drawContext);
                    MmdCpuProfilerOverlay.getInstance().render(drawContext);
                }
            }
        );

        // The villagers overhaul's village event banners and status panel.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> VillageEventOverlay.getInstance().tick(mc));
        // Unlike the preset overlays, the village overlay draws whether or not a screen is open.
        HudElementRegistry.addLast(
            Identifier.fromNamespaceAndPath("fbxmoffler", "village_event_overlay"),
            (drawContext, tickCounter) -> VillageEventOverlay.getInstance().render(drawContext)
        );

        // Budgets are cleared again here so counts restart every frame, not just every tick.
        // beginFrame runs before either draw stage below.
        LevelRenderEvents.START_MAIN.register(context -> {
            entityPresetRenderCounts.clear();
            staticEntityPresetRenderCounts.clear();
            if (staticEntityWorldRenderer != null) {
                staticEntityWorldRenderer.beginFrame();
            }
            if (worldItemIsmRenderer != null) {
                worldItemIsmRenderer.beginFrame();
            }
        });

        // Without a shader pack, draw the world renderers after solid features.
        LevelRenderEvents.AFTER_SOLID_FEATURES.register(context -> {
            // Read each frame, so turning a shader pack on or off moves drawing to the other stage
            // on the next frame. This handler and the BEFORE_GIZMOS one test the same flag in
            // opposite ways, so each renderer draws once per frame, in the order item, static
            // entity, block.
            boolean shaderPackActive = ShaderpackCompatDetector.isShaderPackActive();
            if (!shaderPackActive && worldItemIsmRenderer != null) {
                worldItemIsmRenderer.renderWorld(context);
            }
            if (!shaderPackActive && staticEntityWorldRenderer != null) {
                staticEntityWorldRenderer.renderWorld(context);
            }
            if (shaderPackActive) {
                return;
            }
            if (blockRenderWorldRenderer != null) {
                blockRenderWorldRenderer.renderWorld(context);
            }
        });

        // With a shader pack active, draw the world renderers before gizmos instead.
        LevelRenderEvents.BEFORE_GIZMOS.register(context -> {
            // Complement of the AFTER_SOLID_FEATURES check; returns at once when no shader pack is
            // active.
            if (!ShaderpackCompatDetector.isShaderPackActive()) {
                return;
            }
            if (worldItemIsmRenderer != null) {
                worldItemIsmRenderer.renderWorld(context);
            }
            if (staticEntityWorldRenderer != null) {
                staticEntityWorldRenderer.renderWorld(context);
            }
            if (blockRenderWorldRenderer != null) {
                blockRenderWorldRenderer.renderWorld(context);
            }
        });

        // Open the quick-select screen on decorator use (main hand, client side only).
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            // Use callbacks fire per hand, so only the main hand passes through, which stops one
            // click opening the screen twice.
            if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            if (!world.isClientSide()) return InteractionResult.PASS;
            // Any block other than the decorator is passed on unchanged.
            if (!world.getBlockState(hitResult.getBlockPos()).is(FBXBlocks.QUAREREL_3D_DECORATOR)) {
                return InteractionResult.PASS;
            }

            Minecraft mc = Minecraft.getInstance();
            // The screen opens with no parent only when nothing is open and the block entity is a
            // decorator; otherwise the current screen, possibly null, becomes the parent.
            if (mc.gui.screen() == null
                    && world.getBlockEntity(hitResult.getBlockPos()) instanceof LuminaDecoratorBlockEntity) {
                mc.gui.setScreen(new BlockQuickSelectScreen(null, hitResult.getBlockPos()));
            } else {
                // Keep the current screen as parent.
                mc.gui.setScreen(new BlockQuickSelectScreen(mc.gui.screen(), hitResult.getBlockPos()));
            }
            // SUCCESS ends the interaction here, so no other use handler runs.
            return InteractionResult.SUCCESS;
        });

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // The work is queued with client.execute. Counters and renderers are reset before the
            // stored preset is restored, and restoring may send a selection packet to the server.
            client.execute(() -> {
                entityPresetRenderCounts.clear();
                staticEntityPresetRenderCounts.clear();
                renderer.onWorldJoin();
                if (blockRenderWorldRenderer != null) {
                    blockRenderWorldRenderer.onWorldJoin();
                }
                if (staticEntityWorldRenderer != null) {
                    staticEntityWorldRenderer.onWorldJoin();
                }
                if (worldItemIsmRenderer != null) {
                    worldItemIsmRenderer.onWorldJoin();
                }
                restoreWorldScopedLocalPreset(client);
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(
            S2CPlayerModelPacket.ID,
            (payload, context) -> {
                UUID playerUuid = payload.playerUuid();
                String presetId = payload.presetId();
                // Recorded as a remote preset for every UUID, the local player's included.
                PresetManager.getInstance().setRemotePlayerPreset(playerUuid, presetId);

                Minecraft mc = context.client();
                if (mc.player != null && mc.player.getUUID().equals(playerUuid)) {
                    // When the packet names the local player, the preset is applied and stored for
                    // the world, but not sent back to the server that sent it.
                    applyLocalPresetInternal(presetId, false, true);
                }
            }
        );

        FBXMoffler.LOGGER.info("[FBXMoffler] Client init complete. Press K for player presets.");
    }

    private static void registerBuiltinShaderResourcePack() {
        // Neither outcome throws: a failed registration or a missing mod container only logs a
        // warning.
        FabricLoader.getInstance()
            .getModContainer("fbxmoffler")
            .ifPresentOrElse(container -> {
                boolean ok = ResourceManagerHelper.registerBuiltinResourcePack(
                    BUILTIN_SHADER_PACK_ID,
                    container,
                    Component.literal("FBXMoffler Shader Core"),
                    ResourcePackActivationType.ALWAYS_ENABLED
                );
                if (ok) {
                    FBXMoffler.LOGGER.info(
                        "[FBXMoffler] Built-in shader resource pack '{}' registered (ALWAYS_ENABLED).",
                        BUILTIN_SHADER_PACK_ID
                    );
                } else {
                    FBXMoffler.LOGGER.warn(
                        "[FBXMoffler] Failed to register built-in shader resource pack '{}'.",
                        BUILTIN_SHADER_PACK_ID
                    );
                }
            }, () -> FBXMoffler.LOGGER.warn(
                "[FBXMoffler] Could not find mod container for '{}' while registering shader resource pack.",
                "fbxmoffler"
            ));
    }

    /**
     * Logs the bound framebuffer, its depth attachment and the main depth, blend and cull state
     * using raw GL queries on the current context.
     */
    private static void logTerrainDepthAndGlState() {
        final int GL_FRAMEBUFFER_BINDING     = 0x8CA6;
        final int GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME   = 0x8CD1;
        final int GL_DEPTH_ATTACHMENT                     = 0x8D00;
        final int GL_FRAMEBUFFER                          = 0x8D40;

        // Reads whichever framebuffer is bound when this runs.
        int terrainFbo = GL11.glGetInteger(GL_FRAMEBUFFER_BINDING);

        // Depth attachment name
        int terrainDepthName = 0;
        // If this query throws, the error is swallowed and depthName is logged as 0.
        try {
            terrainDepthName = GL30.glGetFramebufferAttachmentParameteri(
                GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
        } catch (Throwable ignored) {}

        FBXMoffler.LOGGER.info("[FBXMoffler] TERRAIN-DEPTH fbo={} depthName={}",
            terrainFbo, terrainDepthName);

        // Depth attachment type (0=none, 0x1702=texture, 0x8D41=renderbuffer)
        int depthAttachmentType = GL30.glGetFramebufferAttachmentParameteri(
            GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
        // The attachment name is queried only when an attachment exists; otherwise 0 is logged.
        int depthAttachmentName = depthAttachmentType != 0
            ? GL30.glGetFramebufferAttachmentParameteri(
                GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME)
            : 0;
        FBXMoffler.LOGGER.info("[FBXMoffler] DEPTH-INFO fbo={} depthType=0x{} depthName={}",
            GL11.glGetInteger(GL_FRAMEBUFFER_BINDING),
            Integer.toHexString(depthAttachmentType), depthAttachmentName);

        // Depth / blend state
        boolean depthTest    = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        // Each value is read straight from GL, not from any cached render state.
        boolean depthWrite   = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        boolean blend        = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cullFace     = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        int     depthFunc    = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        FBXMoffler.LOGGER.info("[FBXMoffler] GL-STATE depthTest={} depthWrite={} blend={} cull={} depthFunc=0x{}",
            depthTest, depthWrite, blend, cullFace, Integer.toHexString(depthFunc));
    }

    /**
     * Returns the active preset for the given world client player.
     * Local player → PresetManager.getLocalActivePreset().
     * Remote players → PresetManager.getRemoteActivePreset(uuid).
     */
    public ActivePreset getActivePresetFor(AbstractClientPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        java.util.UUID uuid = player.getUUID();
        // With no local player, as when not in a world, every player is looked up as remote.
        if (mc.player != null && mc.player.getUUID().equals(uuid)) {
            return PresetManager.getInstance().getLocalActivePreset();
        }
        return PresetManager.getInstance().getRemoteActivePreset(uuid);
    }

    /**
     * Returns the active preset bound to the entity, or null.
     * Requests loading of the bound preset if it is not active yet.
     */
    public ActivePreset getActivePresetForEntity(LivingEntity entity) {
        String presetId = EntityPresetBindingStore.resolvePresetId(entity);
        // An empty id means no binding, so the entity renders without a preset.
        if (presetId.isEmpty()) return null;
        ActivePreset active = EntityPresetManager.getInstance().getActivePresetById(presetId);
        if (active != null) return active;
        // Requests the load and still returns null for this call; a later call returns the preset
        // once getActivePresetById finds it.
        EntityPresetManager.getInstance().ensureLoaded(presetId);
        return null;
    }

    /** Shared per-frame budget check for entity preset rendering. */
    public boolean tryConsumeEntityRenderBudget(String presetId, LivingEntity entity) {
        // Invalid input is refused without touching the counts.
        if (presetId == null || presetId.isBlank() || entity == null) return false;

        EntityPresetBindingStore.PerformanceSettings settings =
            EntityPresetBindingStore.getPerformanceSettings();
        // The distance check runs first so out-of-range entities never use a slot. With
        // maxEntitiesPerPreset 3, the first three in-range calls for one preset get true (count 1,
        // 2, 3) and later calls get false until the next clear.
        if (!isEntityWithinRenderDistance(entity, settings.maxRenderDistanceBlocks)) {
            return false;
        }
        int current = entityPresetRenderCounts.getOrDefault(presetId, 0);
        if (current >= settings.maxEntitiesPerPreset) {
            return false;
        }
        entityPresetRenderCounts.put(presetId, current + 1);
        return true;
    }

    /** Read-only variant of the entity render budget check. */
    public boolean canRenderEntityPreset(String presetId, LivingEntity entity) {
        // Same checks as tryConsumeEntityRenderBudget but never increments; true means a slot
        // remains at this moment.
        if (presetId == null || presetId.isBlank() || entity == null) return false;

        EntityPresetBindingStore.PerformanceSettings settings =
            EntityPresetBindingStore.getPerformanceSettings();
        if (!isEntityWithinRenderDistance(entity, settings.maxRenderDistanceBlocks)) {
            return false;
        }

        int current = entityPresetRenderCounts.getOrDefault(presetId, 0);
        return current < settings.maxEntitiesPerPreset;
    }

    /** Returns the active static-entity preset bound to the entity, or null. */
    public ActiveBlockRenderPreset getActiveStaticEntityPresetForEntity(Entity entity) {
        // Unlike the living-entity lookup, no load is requested when the preset is not active.
        if (entity == null) return null;
        String presetId = StaticEntityPresetBindingStore.resolvePresetId(entity);
        if (presetId.isEmpty()) return null;
        return StaticEntityPresetManager.getInstance().getActivePreset(presetId);
    }

    /** Shared per-frame budget check for static entity preset rendering. */
    public boolean tryConsumeStaticEntityRenderBudget(String presetId, Entity entity) {
        // Counts against staticEntityPresetRenderCounts with the static entity store's limits,
        // independent of the living-entity budget.
        if (presetId == null || presetId.isBlank() || entity == null) return false;

        StaticEntityPresetBindingStore.PerformanceSettings settings =
            StaticEntityPresetBindingStore.getPerformanceSettings();
        if (!isEntityWithinRenderDistance(entity, settings.maxRenderDistanceBlocks)) {
            return false;
        }
        int current = staticEntityPresetRenderCounts.getOrDefault(presetId, 0);
        if (current >= settings.maxEntitiesPerPreset) {
            return false;
        }
        staticEntityPresetRenderCounts.put(presetId, current + 1);
        return true;
    }

    /** Applies and persists local preset selection for current world (vanilla if empty). */
    public void setLocalPreset(String presetId) {
        // Sends the selection to the server and stores it under the current world key.
        applyLocalPresetInternal(presetId, true, true);
    }

    /** Consume one requested one-shot simulation bake pass. */
    public boolean consumeBakeSimulationRequest() {
        // The counter never drops below zero.
        if (pendingBakeSimulationRequests <= 0) {
            return false;
        }
        pendingBakeSimulationRequests--;
        return true;
    }

    public FBXPlayerRenderer getRenderer() { return renderer; }

    public StaticEntityWorldRenderer getStaticEntityWorldRenderer() {
        return staticEntityWorldRenderer;
    }

    public WorldItemIsmRenderer getWorldItemIsmRenderer() {
        return worldItemIsmRenderer;
    }

    public void openInspector(InspectorSourceRef sourceRef, Screen parent) {
        Minecraft mc = Minecraft.getInstance();
        // Without an explicit parent the current screen, possibly null, becomes the inspector's
        // parent.
        Screen host = parent != null ? parent : mc.gui.screen();
        InspectorSourceRef source = sourceRef == null
            ? InspectorSourceRef.preset(PresetManager.getInstance().getLocalPresetId())
            : sourceRef;
        mc.gui.setScreen(new Lumina3DInspectorScreen(host, source));
    }

    public void openInspectorForPreset(String presetId, Screen parent) {
        // Null becomes the empty id and surrounding spaces are trimmed before building the source.
        String id = presetId == null ? "" : presetId.trim();
        openInspector(InspectorSourceRef.preset(id), parent);
    }

    public void openInspectorForItemPreset(String presetId, Screen parent) {
        String id = presetId == null ? "" : presetId.trim();
        openInspector(InspectorSourceRef.preset(id, InspectorSourceRef.PresetDomain.ITEM), parent);
    }

    private void restoreWorldScopedLocalPreset(Minecraft client) {
        String worldKey = LocalPlayerPresetStore.resolveCurrentWorldKey(client);
        // If no world key can be resolved, the current selection stays as it is.
        if (worldKey.isEmpty()) return;

        String presetId = LocalPlayerPresetStore.getPresetIdForWorld(worldKey);
        // The stored id is normalised first, so one no longer in the library is replaced by ""
        // (vanilla), and "" is then written back for this world and sent to the server.
        applyLocalPresetInternal(presetId, true, true);
    }

    private void applyLocalPresetInternal(String presetId, boolean sendPacket, boolean persistForCurrentWorld) {
        // Normalising first means an unknown id becomes "" before it is selected, stored or sent,
        // so all three always agree.
        String normalizedId = normalizeAndValidateLocalPresetId(presetId);
        PresetManager.getInstance().selectLocalPreset(normalizedId);
        if (persistForCurrentWorld) {
            Minecraft client = Minecraft.getInstance();
            String worldKey = LocalPlayerPresetStore.resolveCurrentWorldKey(client);
            // Storage is skipped when no world key resolves, while selection still happens.
            if (!worldKey.isEmpty()) {
                LocalPlayerPresetStore.setPresetIdForWorld(worldKey, normalizedId);
            }
        }
        // Without a connection the packet is skipped, but selection and storage are not affected.
        if (sendPacket && Minecraft.getInstance().getConnection() != null) {
            ClientPlayNetworking.send(new C2SSelectModelPacket(normalizedId));
        }
    }

    private static boolean isEntityWithinRenderDistance(Entity entity, float maxDistanceBlocks) {
        if (entity == null) return false;
        // A non-finite or non-positive limit disables rendering for every entity rather than
        // removing the limit.
        if (!Float.isFinite(maxDistanceBlocks) || maxDistanceBlocks <= 0f) return false;

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return false;

        // The camera position is preferred, with the player's eye position as fallback; with
        // neither, the entity counts as out of range.
        Vec3 cameraPos = null;
        if (mc.gameRenderer != null && mc.gameRenderer.mainCamera() != null) {
            cameraPos = mc.gameRenderer.mainCamera().position();
        }
        if (cameraPos == null && mc.player != null) {
            cameraPos = mc.player.getEyePosition(1f);
        }
        if (cameraPos == null) return false;

        // Compared squared to avoid a square root. For example, a limit of 64 gives 4096, and an
        // entity offset by 50, 0, 30 is 2500 + 900 = 3400 away squared, so it is in range.
        double maxDistSq = (double) maxDistanceBlocks * (double) maxDistanceBlocks;
        return entity.distanceToSqr(cameraPos.x, cameraPos.y, cameraPos.z) <= maxDistSq;
    }

    private String normalizeAndValidateLocalPresetId(String presetId) {
        // "  abc " becomes "abc", which is kept only if the library has it; null, blank and
        // unknown ids all yield "".
        String id = presetId == null ? "" : presetId.trim();
        if (id.isEmpty()) return "";
        if (PresetManager.getInstance().getById(id).isPresent()) return id;

        FBXMoffler.LOGGER.warn(
            "[FBXMoffler] Local preset '{}' was not found in library; reverting to vanilla.",
            id
        );
        return "";
    }

    private static PresetRenderGlobalSettingsStore.Settings enforceSupportedPresetGlMode(
        PresetRenderGlobalSettingsStore.Settings settings
    ) {
        // A null input yields fresh default settings, which are not stored.
        if (settings == null) return new PresetRenderGlobalSettingsStore.Settings();

        PresetRenderGlobalSettingsStore.GlMode requestedMode =
            PresetRenderGlobalSettingsStore.GlMode.fromValue(settings.glMode);
        // Only a mode needing OpenGL 4.5 can be rejected, and only when the profile reports no 4.5
        // support.
        if (!requestedMode.requiresOpenGl45()) return settings;
        if (hasOpenGl45Support()) return settings;

        PresetRenderGlobalSettingsStore.GlMode fallbackMode =
            PresetRenderGlobalSettingsStore.GlMode.GL_32_DEFAULT;
        // Already on the fallback mode, so nothing is rewritten or saved again.
        if (fallbackMode.value().equals(settings.glMode)) return settings;

        // The fallback is saved so later starts do not request 4.5 again, and the requested mode
        // is logged.
        settings.glMode = fallbackMode.value();
        PresetRenderGlobalSettingsStore.setSettings(settings);
        PresetRenderGlobalSettingsStore.save();
        FBXMoffler.LOGGER.warn(
            "[FBXMoffler][GL] Preset render mode '{}' requested but OpenGL 4.5 is unavailable. Falling back to '{}'.",
            requestedMode.value(), fallbackMode.value()
        );
        return settings;
    }

    private static boolean hasOpenGl45Support() {
        return PresetRenderGlProfile.supportsOpenGl45();
    }

    private static PresetRenderGlobalSettingsStore.Settings enforceBuildLockedPresetSettings(
        PresetRenderGlobalSettingsStore.Settings settings
    ) {
        // A null input becomes fresh default settings; otherwise the same object is returned.
        PresetRenderGlobalSettingsStore.Settings out =
            settings == null ? new PresetRenderGlobalSettingsStore.Settings() : settings;

        boolean changed = false;

        if (changed) {
            PresetRenderGlobalSettingsStore.setSettings(out);
            PresetRenderGlobalSettingsStore.save();
        }

        return out;
    }

    private void recreatePresetRenderPipelines(
        PresetRenderGlobalSettingsStore.GlMode fromMode,
        PresetRenderGlobalSettingsStore.GlMode toMode
    ) {
        FBXMoffler.LOGGER.info(
            "[FBXMoffler][GL] Switching preset render mode '{}' -> '{}': destroying and recreating render pipelines.",
            fromMode.value(), toMode.value()
        );

        // Old renderers are cleaned before new ones are built, so both sets never hold resources
        // at once.
        if (renderer != null) {
            renderer.cleanup();
        }
        if (blockRenderWorldRenderer != null) {
            blockRenderWorldRenderer.cleanup();
        }
        if (staticEntityWorldRenderer != null) {
            staticEntityWorldRenderer.cleanup();
        }
        if (worldItemIsmRenderer != null) {
            worldItemIsmRenderer.cleanup();
        }

        renderer = new FBXPlayerRenderer();
        blockRenderWorldRenderer = new BlockRenderWorldRenderer();
        staticEntityWorldRenderer = new StaticEntityWorldRenderer();
        worldItemIsmRenderer = new WorldItemIsmRenderer();

        // Only the player renderer gets an explicit init here, matching CLIENT_STARTED.
        renderer.init();

        Minecraft mc = Minecraft.getInstance();
        // When a level is loaded, the new renderers run their join hooks right away instead of
        // waiting for the next JOIN event.
        if (mc != null && mc.level != null) {
            renderer.onWorldJoin();
            if (blockRenderWorldRenderer != null) {
                blockRenderWorldRenderer.onWorldJoin();
            }
            if (staticEntityWorldRenderer != null) {
                staticEntityWorldRenderer.onWorldJoin();
            }
            worldItemIsmRenderer.onWorldJoin();
        }

        // Counts may refer to entities drawn by the old pipelines, so they start over.
        entityPresetRenderCounts.clear();
        staticEntityPresetRenderCounts.clear();
    }
}
