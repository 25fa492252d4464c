/*
 * Screen that edits the global render settings for custom presets and writes them back to
 * PresetRenderGlobalSettingsStore. On its first init it reads the stored settings; on later inits
 * it keeps the values already being edited. The toggle and cycle buttons change local fields,
 * while the two sliders hold the draw distance and FBO values themselves. Save builds a fresh
 * Settings object from those values, stores and saves it, asks the client to refresh, and returns
 * to the parent screen. Cancel returns to the parent without writing anything. GL modes that need
 * OpenGL 4.5 are skipped or downgraded when the profile reports no 4.5 support.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.preset.PresetRenderGlobalSettingsStore;
import com.jaltevia.customs.fbxmoffler.render.PresetRenderGlProfile;
import com.jaltevia.customs.fbxmoffler.ui.commons.CyberSliderWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Global settings panel for custom preset rendering features.
 */
public final class PresetRenderSettingsScreen extends Screen {
    private final Screen parent;

    /**
     * The sliders are the only holders of the draw distance and FBO values, so a repeated init
     * reads them back from the previous instances.
     */
    private ChunkDistanceSlider distanceSlider;
    private FboSelectSlider fboSlider;
    private Button passPrevBtn;
    private Button passNextBtn;
    private Button rawGlToggleBtn;
    private Button glModeBtn;
    private Button logsToggleBtn;
    private Button saveBtn;
    private Button cancelBtn;

    /**
     * Filled from the store on each init and never left empty, because of the fallback added
     * there.
     */
    private final List<String> passOptions = new ArrayList<>();
    private int passIndex = 0;
    private boolean rawGlEnabled = true;
    private boolean logsEnabled = true;
    private PresetRenderGlobalSettingsStore.GlMode glMode = PresetRenderGlobalSettingsStore.GlMode.GL_32_DEFAULT;
    private boolean supportsOpenGl45 = false;
    /**
     * Becomes true at the end of the first init; it switches the later init calls to reuse the
     * edited values.
     */
    private boolean loaded = false;

    public PresetRenderSettingsScreen(Screen parent) {
        super(Component.literal("Preset Render Settings"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        PresetRenderGlobalSettingsStore.Settings settings = PresetRenderGlobalSettingsStore.getSettings();
        // On a repeated init the values already being edited are kept instead of the stored ones.
        String selectedPass = loaded ? currentPass() : settings.shaderPass;
        // Safe only because loaded implies the sliders were created by an earlier init.
        int chunks = loaded ? distanceSlider.getChunks() : settings.maxDrawDistanceChunks;
        int fbo = loaded ? fboSlider.getFbo() : settings.fboSelect;

        passOptions.clear();
        passOptions.addAll(PresetRenderGlobalSettingsStore.getAvailableShaderPasses());
        if (passOptions.isEmpty()) {
            passOptions.add("TERRAIN_SOLID");
        }
        // A stored pass is trimmed and uppercased before matching, so " terrain_solid " selects
        // TERRAIN_SOLID if that option is present.
        passIndex = findPassIndex(selectedPass);
        if (!loaded) {
            rawGlEnabled = settings.useRawGlForShaders;
            // A stored null means logs default to on.
            logsEnabled = settings.logsEnabled == null || settings.logsEnabled.booleanValue();
        }
        supportsOpenGl45 = PresetRenderGlProfile.supportsOpenGl45();
        if (!loaded) {
            glMode = PresetRenderGlobalSettingsStore.GlMode.fromValue(settings.glMode);
        }
        // A saved 4.5 mode is downgraded on hardware without 4.5, so the button never shows a mode
        // that cannot be used.
        if (glMode.requiresOpenGl45() && !supportsOpenGl45) {
            glMode = PresetRenderGlobalSettingsStore.GlMode.GL_32_DEFAULT;
        }

        // These layout numbers must stay in step with extractRenderState, which draws each label
        // at a matching offset from the same panelY of 56.
        int cx = width / 2;
        int panelX = cx - 180;
        int panelY = 56;
        int panelW = 360;

        int y = panelY + 14;
        distanceSlider = new ChunkDistanceSlider(panelX + 12, y + 22, panelW - 24, 20);
        distanceSlider.setChunks(chunks);
        addRenderableWidget(distanceSlider);
        y += 66;
        rawGlToggleBtn = Button.builder(rawGlButtonText(), b -> toggleRawGl())
                .bounds(panelX + 12, y, panelW - 24, 20).build();
        addRenderableWidget(rawGlToggleBtn);
        y += 26;
        glModeBtn = Button.builder(glModeButtonText(), b -> cycleGlMode())
                .bounds(panelX + 12, y, panelW - 24, 20).build();
        addRenderableWidget(glModeBtn);
        y += 26;
        logsToggleBtn = Button.builder(logsButtonText(), b -> toggleLogs())
                .bounds(panelX + 12, y, panelW - 24, 20).build();
        addRenderableWidget(logsToggleBtn);

        // The arrow buttons sit on the row where extractRenderState centers the current pass name,
        // at panelY + 176.
        int selectY = panelY + 170;
        passPrevBtn = Button.builder(Component.literal("<"), b -> shiftPass(-1))
                .bounds(panelX + 12, selectY, 24, 20).build();
        passNextBtn = Button.builder(Component.literal(">"), b -> shiftPass(1))
                .bounds(panelX + panelW - 36, selectY, 24, 20).build();
        addRenderableWidget(passPrevBtn);
        addRenderableWidget(passNextBtn);

        fboSlider = new FboSelectSlider(panelX + 12, selectY + 32, panelW - 24, 20);
        fboSlider.setFbo(fbo);
        addRenderableWidget(fboSlider);

        int buttonY = panelY + 256;
        saveBtn = Button.builder(Component.literal("Save"), b -> saveAndClose())
                .bounds(cx - 74, buttonY, 68, 20).build();
        cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 6, buttonY, 68, 20).build();
        addRenderableWidget(saveBtn);
        addRenderableWidget(cancelBtn);
        // Set last, so the early reads of the sliders above never happen on the first init.
        loaded = true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        int cx = width / 2;
        int panelX = cx - 180;
        int panelY = 56;
        int panelW = 360;
        int panelH = 284;

        // -1 is the ARGB value 0xFFFFFFFF, opaque white.
        context.centeredText(font, title, cx, 14, -1);
        context.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xAA121212);
        context.outline(panelX, panelY, panelW, panelH, 0xFF555555);

        context.text(font, "Max Draw Distance (chunks)", panelX + 12, panelY + 22, 0xFFEAEAEA);
        context.text(font, "Use Raw GL Override", panelX + 12, panelY + 68, 0xFFEAEAEA);
        context.text(font, "MODE: GL X", panelX + 12, panelY + 94, 0xFFEAEAEA);
        context.text(font, "Logs", panelX + 12, panelY + 120, 0xFFEAEAEA);
        context.text(font, "Shader Pass", panelX + 12, panelY + 158, 0xFFEAEAEA);
        context.centeredText(font, currentPass(), cx, panelY + 176, 0xFFBDE2FF);
        context.text(font, "FBO Select", panelX + 12, panelY + 188, 0xFFEAEAEA);
        context.text(font, glModeDescription(), panelX + 12, panelY + 228, 0xFF9DB4C7);
        if (!supportsOpenGl45) {
            context.text(font, "OpenGL < 4.5 detected: 4.5 SSBO is unavailable.", panelX + 12, panelY + 240, 0xFFFF8888);
        }
        context.text(font, "Applied to legacy pass routing for custom preset draws.", panelX + 12, panelY + 252, 0xFF9DB4C7);

        // Called after the panel and labels are drawn, so the widgets appear on top of them.
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        // Edits are discarded; nothing reaches the store unless Save is used.
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    private void saveAndClose() {
        PresetRenderGlobalSettingsStore.Settings current = PresetRenderGlobalSettingsStore.getSettings();
        PresetRenderGlobalSettingsStore.Settings next = new PresetRenderGlobalSettingsStore.Settings();
        // Checked again here so a 4.5 mode is never saved when the profile lacks 4.5 support.
        PresetRenderGlobalSettingsStore.GlMode effectiveGlMode = glMode;
        if (effectiveGlMode.requiresOpenGl45() && !supportsOpenGl45) {
            effectiveGlMode = PresetRenderGlobalSettingsStore.GlMode.GL_32_DEFAULT;
        }
        next.maxDrawDistanceChunks = distanceSlider.getChunks();
        next.useRawGlForShaders = rawGlEnabled;
        next.logsEnabled = logsEnabled;
        // This field is not edited on this screen, so its stored value is carried over instead of
        // being reset on the new object.
        next.useMmdCustomPlayerShader = current.useMmdCustomPlayerShader;
        next.shaderPass = currentPass();
        next.fboSelect = fboSlider.getFbo();
        next.glMode = effectiveGlMode.value();

        // setSettings runs before save, so save persists the new values and the refresh below sees
        // them.
        PresetRenderGlobalSettingsStore.setSettings(next);
        PresetRenderGlobalSettingsStore.save();

        FBXMofflerClient owner = FBXMofflerClient.getInstance();
        if (owner != null) {
            owner.refreshPresetRenderSettings();
        }

        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    private void toggleRawGl() {
        rawGlEnabled = !rawGlEnabled;
        if (rawGlToggleBtn != null) {
            rawGlToggleBtn.setMessage(rawGlButtonText());
        }
    }

    private void toggleLogs() {
        logsEnabled = !logsEnabled;
        if (logsToggleBtn != null) {
            logsToggleBtn.setMessage(logsButtonText());
        }
    }

    private void cycleGlMode() {
        PresetRenderGlobalSettingsStore.GlMode[] modes = PresetRenderGlobalSettingsStore.GlMode.values();
        // Steps forward through the ordinals with wraparound and skips any mode that needs 4.5
        // when it is unsupported. The loop is bounded by the number of modes, so in the worst case
        // it ends back on the current mode.
        int nextOrdinal = glMode.ordinal();
        for (int i = 0; i < modes.length; i++) {
            nextOrdinal = (nextOrdinal + 1) % modes.length;
            PresetRenderGlobalSettingsStore.GlMode candidate = modes[nextOrdinal];
            if (!candidate.requiresOpenGl45() || supportsOpenGl45) {
                glMode = candidate;
                break;
            }
        }
        if (glModeBtn != null) {
            glModeBtn.setMessage(glModeButtonText());
        }
    }

    private void shiftPass(int dir) {
        if (passOptions.isEmpty()) {
            passIndex = 0;
            return;
        }
        int size = passOptions.size();
        // The Java remainder keeps the sign of the dividend: with 3 options, index 0 and dir -1
        // give -1 % 3 = -1, and adding 3 wraps it to 2.
        passIndex = (passIndex + dir) % size;
        if (passIndex < 0) {
            passIndex += size;
        }
    }

    private String currentPass() {
        if (passOptions.isEmpty()) {
            return "TERRAIN_SOLID";
        }
        // Keeps the index valid if the options list shrank since it was set.
        if (passIndex < 0 || passIndex >= passOptions.size()) {
            passIndex = 0;
        }
        return passOptions.get(passIndex);
    }

    private int findPassIndex(String selected) {
        String wanted = selected == null ? "" : selected.trim().toUpperCase(Locale.ROOT);
        for (int i = 0; i < passOptions.size(); i++) {
            // The match is exact, so only options that are already uppercase and trimmed can match
            // the normalized value.
            if (passOptions.get(i).equals(wanted)) {
                return i;
            }
        }
        // An unknown stored pass falls back to TERRAIN_SOLID if it is listed, and to the first
        // option otherwise.
        for (int i = 0; i < passOptions.size(); i++) {
            if ("TERRAIN_SOLID".equals(passOptions.get(i))) {
                return i;
            }
        }
        return 0;
    }

    private Component rawGlButtonText() {
        return Component.literal("Use Raw GL: " + (rawGlEnabled ? "ON" : "OFF"));
    }

    private Component glModeButtonText() {
        return Component.literal("MODE: GL " + glMode.value());
    }

    private Component logsButtonText() {
        return Component.literal("Logs: " + (logsEnabled ? "ON" : "OFF"));
    }

    private String glModeDescription() {
        // The switch has no default branch, so adding a GlMode constant requires adding a case
        // here.
        return switch (glMode) {
            case GL_32_DEFAULT -> "3.2 default: keeps current behavior unchanged.";
            case GL_32_UBO_VAO -> "3.2 UBO/VAO: UBO + VAO cache + state sort + orphaning + instancing.";
            case GL_45_SSBO -> "4.5 SSBO: persistent mapped + triple buffer + MDI + SSBO + bindless + GPU cull.";
        };
    }

    private static final class ChunkDistanceSlider extends CyberSliderWidget {
        private static final int MIN = 1;
        private static final int MAX = 128;

        ChunkDistanceSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), 0.0D);
            configureLinearStepping(1.0D, (double) MAX, 1.0D);
            setChunks(12);
        }

        int getChunks() {
            // Maps the slider position in [0, 1] onto 1 to 128 chunks: a position of 0.5 gives 1 +
            // 63.5 = 64.5, which rounds to 65.
            double domain = MIN + (this.value * (MAX - MIN));
            return Math.max(MIN, Math.min(MAX, (int) Math.round(domain)));
        }

        void setChunks(int chunks) {
            int clamped = Math.max(MIN, Math.min(MAX, chunks));
            // The inverse of getChunks: 12 chunks gives a position of 11 / 127.
            this.value = (clamped - MIN) / (double) (MAX - MIN);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal("Distance: " + getChunks() + " chunk(s)"));
        }

        @Override
        protected void applyValue() {
            // Re-setting from the rounded value snaps a dragged position onto a whole chunk.
            setChunks(getChunks());
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            int keyCode = event.key();
            int scanCode = event.scancode();
            int modifiers = event.modifiers();
            // A nonzero direction moves the value by one chunk, clamped by setChunks; any other
            // key goes to the base slider.
            int dir = keyDirection(keyCode);
            if (dir != 0) {
                setChunks(getChunks() + dir);
                return true;
            }
            return super.keyPressed(event);
        }
    }

    private static final class FboSelectSlider extends CyberSliderWidget {
        private static final int MIN = 1;
        private static final int MAX = 40;

        FboSelectSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), 0.0D);
            configureLinearStepping(1.0D, (double) MAX, 1.0D);
            setFbo(1);
        }

        int getFbo() {
            // Same mapping over 1 to 40: a position of 0.5 gives 1 + 19.5 = 20.5, which rounds to
            // 21.
            double domain = MIN + (this.value * (MAX - MIN));
            return Math.max(MIN, Math.min(MAX, (int) Math.round(domain)));
        }

        void setFbo(int fbo) {
            int clamped = Math.max(MIN, Math.min(MAX, fbo));
            this.value = (clamped - MIN) / (double) (MAX - MIN);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal("FBO: " + getFbo()));
        }

        @Override
        protected void applyValue() {
            // Snaps the dragged position onto a whole FBO number.
            setFbo(getFbo());
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            int keyCode = event.key();
            int scanCode = event.scancode();
            int modifiers = event.modifiers();
            // A nonzero direction steps the FBO value by one within 1 to 40; any other key goes to
            // the base slider.
            int dir = keyDirection(keyCode);
            if (dir != 0) {
                setFbo(getFbo() + dir);
                return true;
            }
            return super.keyPressed(event);
        }
    }
}
