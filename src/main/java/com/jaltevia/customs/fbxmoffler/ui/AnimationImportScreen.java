/*
 * Builds a Minecraft screen where the user picks an animation file and sets how it is imported,
 * then copies the file into the preset's animations folder and hands the relative path and an
 * AnimationImportConfig to an ImportResultHandler. All widget values are mirrored in fields on the
 * screen, so init can run again after a nested retarget or blocked-bones screen returns without
 * losing edits. Every path edit runs through onPathChanged and refreshOverrideControls, which show
 * the override widgets only when override is on and the file is not .vmd. The accepted file types
 * come from an AnimationFormatGate that is resolved from the preset.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.animation.StateAnimationEntry;
import com.jaltevia.customs.fbxmoffler.core.FBXAnimation;
import com.jaltevia.customs.fbxmoffler.core.FBXLoader;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.core.VmdLoader;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.ui.commons.CyberSliderWidget;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;
import com.quarerel.custom.lib.DollCandice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * 动画导入浮窗（2列布局，无滚动）。
 *
 * <p>功能：
 * <ul>
 *   <li>文件选择：原生文件对话框</li>
 *   <li>覆盖开关：控制是否启用下列导入覆盖参数（.vmd 强制关闭）</li>
 *   <li>基础变换：缩放 / 旋转-X/Y/Z / 播放倍率（Play Rate）</li>
 *   <li>导入策略：预设模板 / 导入策略 / 覆盖空间 / 上轴选项</li>
 *   <li>Manual 乘子：仅 Manual 策略时可编辑</li>
 *   <li>高级开关：Bind Pose Compensation / Ignore Scale Keys</li>
 * </ul>
 *
 */
public class AnimationImportScreen extends Screen {
    /**
     * Preset ids that start with this prefix, compared after lowercasing the id, mark a global
     * template editor session, and that changes how resolveAnimationGate chooses the allowed
     * animation formats.
     */
    private static final String GLOBAL_TEMPLATE_EDITOR_PRESET_PREFIX = "global_template_editor_";

    // 颜色常量
    private static final int LABEL_COLOR    = 0xFFAAAAAA;

    // 2列布局参数
    private static final int COL_W = 200;
    /**
     * Gap between the two columns. On a screen 854 wide the left column starts at 427 - 200 - 5 =
     * 222 and the right one at 222 + 200 + 10 = 432.
     */
    private static final int GAP   = 10;
    /**
     * Each row advances by ROW_H + 6 = 28 pixels, both in init for widgets and in
     * extractRenderState for labels, so changing it moves both together.
     */
    private static final int ROW_H = 22;

    /**
     * Receives the result of a successful import: the state, the chain index passed in (-1 when a
     * new entry is being added), the copied file's path relative to the preset folder with forward
     * slashes, and the newly built config. doImport calls it once and then returns to the parent
     * screen.
     */
    @FunctionalInterface
    public interface ImportResultHandler {
        void onAnimationImported(AnimationState state,
                                 int chainIndexToEdit,
                                 String relativeAnimPath,
                                 ModelPresetConfig.AnimationImportConfig importConfig);
    }

    private final Screen parentScreen;
    private final ModelPreset preset;
    private final AnimationState state;
    /**
     * A non-negative value means an existing chain entry is being edited. It switches the title to
     * Edit and the confirm button to Save, and it is passed back to the handler unchanged.
     */
    private final int chainIndexToEdit;
    /**
     * Path of the already-imported file relative to preset.folder, or null for a fresh import. It
     * prefills the path field and lets doImport skip the copy when the same file is saved again.
     */
    private final String existingRelativePath;
    /**
     * Previously saved settings; null leaves every widget at its built-in default.
     */
    private final ModelPresetConfig.AnimationImportConfig existingConfig;
    private final ImportResultHandler importResultHandler;
    /**
     * True only when the parent is one of the two item mapping screens. It adds the Blocked Bones
     * row and allows the picker to open.
     */
    private final boolean itemPresetMode;

    // UI 组件
    private EditBox pathField;
    private net.minecraft.client.gui.components.Button browseBtn;
    private net.minecraft.client.gui.components.Button retargetBtn;
    private net.minecraft.client.gui.components.Button retargetToggleBtn;
    // 覆盖/预设（两列）
    private net.minecraft.client.gui.components.Button overrideBtn;
    private ScaleSlider scaleSlider;
    private PlayRateSlider playRateSlider;
    private net.minecraft.client.gui.components.Button axisPresetBtn, upAxisBtn, policyBtn, overrideSpaceBtn;
    private net.minecraft.client.gui.components.Button bindPoseCompBtn;
    // 旋转 + Manual 乘子
    private RotSlider rotSliderX, rotSliderY, rotSliderZ;
    private EditBox manualMultiplierField;
    // 分轴乘子
    private EditBox translationXField, translationYField, translationZField;
    private EditBox scaleXField, scaleYField, scaleZField;
    // 根运动骨骼与分轴乘子
    private EditBox rootMotionBoneField, rootMotionXField, rootMotionYField, rootMotionZField;
    // 额外开关（两列）
    private net.minecraft.client.gui.components.Button ignoreScaleKeysBtn;
    private net.minecraft.client.gui.components.Button lockInPlaceBtn;
    private net.minecraft.client.gui.components.Button reversedBtn;
    private net.minecraft.client.gui.components.Button loopOnEndBtn;
    private net.minecraft.client.gui.components.Button blockedBonesBtn;
    // 底部按钮
    private net.minecraft.client.gui.components.Button importBtn;
    private net.minecraft.client.gui.components.Button cancelBtn;

    // 状态
    private ModelPresetConfig.UpAxis currentUpAxis = ModelPresetConfig.UpAxis.Y;
    private ModelPresetConfig.ImportScalePolicy currentPolicy = ModelPresetConfig.ImportScalePolicy.MANUAL;
    private ModelPresetConfig.AnimationImportConfig.AxisPreset currentAxisPreset =
            ModelPresetConfig.AnimationImportConfig.AxisPreset.CUSTOM;
    private ModelPresetConfig.AnimationImportConfig.OverrideSpace currentOverrideSpace =
            ModelPresetConfig.AnimationImportConfig.OverrideSpace.MODEL_SPACE;
    private boolean overrideEnabled = false;
    /**
     * Bind pose compensation and lock in place start on, and the other toggles start off. Without
     * a saved config these are the values that get imported.
     */
    private boolean bindPoseCompensation = true;
    private boolean ignoreScaleKeys = false;
    private boolean lockInPlace = true;
    private boolean reversed = false;
    private boolean loopOnEnd = false;
    /**
     * Sent with the config on import. The constructor also turns it on when a saved config brings
     * a non-empty bone map.
     */
    private boolean retargetEnabled = false;
    /**
     * Maps source bone names to target bone names, with trimmed, non-blank keys and values kept in
     * insertion order. onRetargetMappingsUpdated replaces it as a whole.
     */
    private final Map<String, String> retargetBoneMap = new LinkedHashMap<>();
    /**
     * Bone names that are blocked in item preset mode. It is changed only through the picker and
     * setBlockedBones, and every write passes through sanitizeBlockedBones.
     */
    private final LinkedHashSet<String> blockedBones = new LinkedHashSet<>();

    /**
     * An empty message draws nothing. A message stays on screen until the next setStatus call
     * replaces it.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFFFFFFF;

    /**
     * Opens an import for a new entry, with chain index -1, no existing path, and the parent's
     * onAnimationImported as the handler.
     */
    public AnimationImportScreen(AnimationMappingScreen parent,
                                  ModelPreset preset,
                                  AnimationState state,
                                  ModelPresetConfig.AnimationImportConfig existingConfig) {
        this(parent, preset, state, -1, null, existingConfig, parent::onAnimationImported);
    }

    /**
     * Same as the general constructor, with the mapping screen's onAnimationImported as the
     * handler.
     */
    public AnimationImportScreen(AnimationMappingScreen parent,
                                  ModelPreset preset,
                                  AnimationState state,
                                  int chainIndexToEdit,
                                  String existingRelativePath,
                                  ModelPresetConfig.AnimationImportConfig existingConfig) {
        this(parent, preset, state, chainIndexToEdit, existingRelativePath, existingConfig, parent::onAnimationImported);
    }

    public AnimationImportScreen(Screen parentScreen,
                                  ModelPreset preset,
                                  AnimationState state,
                                  int chainIndexToEdit,
                                  String existingRelativePath,
                                  ModelPresetConfig.AnimationImportConfig existingConfig,
                                  ImportResultHandler importResultHandler) {
        // Builds the title. A chain index of 2 for a state named WALK gives "Edit Animation -
        // WALK", and -1 gives "Import Animation - WALK".
        super(Component.literal((chainIndexToEdit >= 0 ? "Edit" : "Import") + " Animation - " + state.name()));
        this.parentScreen = parentScreen;
        this.preset = preset;
        this.state = state;
        this.chainIndexToEdit = chainIndexToEdit;
        this.existingRelativePath = existingRelativePath;
        this.existingConfig = existingConfig;
        this.importResultHandler = importResultHandler;
        this.itemPresetMode = parentScreen instanceof com.jaltevia.customs.fbxmoffler.ui.ItemAnimationMappingScreen
                || parentScreen instanceof com.jaltevia.customs.fbxmoffler.ui.ItemDirectedTransitionMappingScreen;

        // Copies the saved flags. Each enum that may be null in saved data falls back to the same
        // default its field starts with, so a config without axisPreset loads as CUSTOM.
        if (existingConfig != null) {
            this.overrideEnabled = existingConfig.overrideEnabled;
            this.currentAxisPreset = existingConfig.axisPreset != null ? existingConfig.axisPreset
                    : ModelPresetConfig.AnimationImportConfig.AxisPreset.CUSTOM;
            this.currentUpAxis = existingConfig.upAxis != null ? existingConfig.upAxis : ModelPresetConfig.UpAxis.Y;
            this.currentPolicy = existingConfig.importPolicy != null ? existingConfig.importPolicy
                    : ModelPresetConfig.ImportScalePolicy.MANUAL;
            this.currentOverrideSpace = existingConfig.overrideSpace != null ? existingConfig.overrideSpace
                    : ModelPresetConfig.AnimationImportConfig.OverrideSpace.MODEL_SPACE;
            this.bindPoseCompensation = existingConfig.bindPoseCompensation;
            this.ignoreScaleKeys = existingConfig.ignoreScaleKeys;
            this.lockInPlace = existingConfig.lockInPlace;
            this.reversed = existingConfig.reversed;
            this.loopOnEnd = existingConfig.loopOnEnd;
            this.retargetEnabled = existingConfig.retargetEnabled;
            this.blockedBones.addAll(StateAnimationEntry.sanitizeBlockedBones(existingConfig.blockedBones));
            // Bone-map entries are trimmed and dropped when either side ends up blank, so " Hips "
            // -> "hips" is kept as "Hips" -> "hips", while "Spine" -> "" is skipped.
            if (existingConfig.retargetBoneMap != null && !existingConfig.retargetBoneMap.isEmpty()) {
                for (Map.Entry<String, String> e : existingConfig.retargetBoneMap.entrySet()) {
                    if (e == null) continue;
                    String key = e.getKey() == null ? "" : e.getKey().trim();
                    String value = e.getValue() == null ? "" : e.getValue().trim();
                    if (key.isEmpty() || value.isEmpty()) continue;
                    this.retargetBoneMap.put(key, value);
                }
                // A saved map that was non-empty before cleanup turns retargeting on even if the
                // saved flag was off. Only the flag changes here, because the map was already
                // copied above.
                if (!this.retargetEnabled && !existingConfig.retargetEnabled) {
                    this.retargetEnabled = true;
                }
            }
        }
    }

    /**
     * Lays out every widget from top to bottom in two columns, starting at y 44 and moving 28
     * pixels per row. It then fills the widgets from existingConfig, and on a rebuild from the
     * values captured first. Minecraft calls init again on resize and whenever this screen is
     * shown again, so the capture at the top must run before any widget field is reassigned.
     */
    @Override
    protected void init() {
        // The left column starts where the two columns plus the gap end up centered: width / 2 -
        // 200 - 5.
        int colLeftX  = this.width / 2 - COL_W - GAP / 2;
        int colRightX = colLeftX + COL_W + GAP;
        int y = 44;
        // On a rebuild (e.g. returning from the bone picker or retarget screen) the previous widget values are kept.
        EditBox[] oldFields = pathField == null ? null : new EditBox[] { pathField, manualMultiplierField,
                translationXField, translationYField, translationZField, scaleXField, scaleYField, scaleZField,
                rootMotionBoneField, rootMotionXField, rootMotionYField, rootMotionZField };
        // Slider positions are captured as numbers because the sliders are new objects after a
        // rebuild. This order, like the order of oldFields, must match the restore block near the
        // end of init.
        float[] oldSliders = scaleSlider == null ? null : new float[] { scaleSlider.getScale(), playRateSlider.getRate(),
                rotSliderX.getAngle(), rotSliderY.getAngle(), rotSliderZ.getAngle() };

        // 文件选择
        this.pathField = new EditBox(this.font, colLeftX, y, COL_W - 6, 20, Component.literal("Animation path"));
        // Accepts paths up to 512 characters. A saved relative path is resolved against
        // preset.folder and shown as an absolute path, because every later check reads the field
        // as an absolute or working-directory path.
        this.pathField.setMaxLength(512);
        // On a rebuild the path the user typed wins over the saved one, so a new selection
        // survives a trip to a nested screen.
        if (oldFields != null) {
            this.pathField.setValue(oldFields[0].getValue());
        } else if (existingRelativePath != null && !existingRelativePath.isBlank()) {
            Path existingAbs = preset.folder.resolve(existingRelativePath).normalize().toAbsolutePath();
            this.pathField.setValue(existingAbs.toString());
        }
        // The responder is attached after the initial setValue, so filling the field above does
        // not trigger onPathChanged. The explicit call at the end of init covers that.
        this.pathField.setResponder(text -> onPathChanged());
        this.addRenderableWidget(pathField);

        // Browse starts at +198 from the left column, Retarget at +262, and the toggle at +326
        // with width 84. The toggle's right edge therefore sits at +410, the same as the right
        // column's edge (210 + 200).
        browseBtn = net.minecraft.client.gui.components.Button.builder(
                Component.literal("Browse"),
                b -> browseAnimationFile()
        ).bounds(colLeftX + COL_W - 2, y, 60, 20).build();
        retargetBtn = net.minecraft.client.gui.components.Button.builder(
                Component.literal("Retarget"),
                b -> openRetargetScreen()
        ).bounds(colLeftX + COL_W + 62, y, 60, 20).build();
        retargetToggleBtn = net.minecraft.client.gui.components.Button.builder(
                retargetToggleLabel(),
                b -> toggleRetargetEnabled()
        ).bounds(colLeftX + COL_W + 126, y, 84, 20).build();
        this.addRenderableWidget(browseBtn);
        this.addRenderableWidget(retargetBtn);
        this.addRenderableWidget(retargetToggleBtn);

        y += ROW_H + 6;

        // 覆盖开关（全宽）
        overrideBtn = net.minecraft.client.gui.components.Button.builder(
                overrideLabel(),
                b -> toggleOverride()
        ).bounds(colLeftX, y, COL_W * 2 + GAP, 20).build();
        this.addRenderableWidget(overrideBtn);
        y += ROW_H + 6;

        // Row 1：Base Scale + Play Rate
        scaleSlider    = new ScaleSlider(colLeftX, y, COL_W, 20);
        playRateSlider = new PlayRateSlider(colRightX, y, COL_W, 20);
        this.addRenderableWidget(scaleSlider);
        this.addRenderableWidget(playRateSlider);
        y += ROW_H + 6;

        // Row 2：Axis Preset + Override Space
        axisPresetBtn = net.minecraft.client.gui.components.Button.builder(
                axisPresetLabel(),
                b -> cycleAxisPreset()
        ).bounds(colLeftX, y, COL_W, 20).build();
        overrideSpaceBtn = net.minecraft.client.gui.components.Button.builder(
                overrideSpaceLabel(),
                b -> cycleOverrideSpace()
        ).bounds(colRightX, y, COL_W, 20).build();
        this.addRenderableWidget(axisPresetBtn);
        this.addRenderableWidget(overrideSpaceBtn);
        y += ROW_H + 6;

        // Row 3：Up Axis + Import Policy
        upAxisBtn = net.minecraft.client.gui.components.Button.builder(
                upAxisLabel(),
                b -> cycleUpAxis()
        ).bounds(colLeftX, y, COL_W, 20).build();
        policyBtn = net.minecraft.client.gui.components.Button.builder(
                policyLabel(),
                b -> cyclePolicy()
        ).bounds(colRightX, y, COL_W, 20).build();
        this.addRenderableWidget(upAxisBtn);
        this.addRenderableWidget(policyBtn);
        y += ROW_H + 6;

        // Row 4：Bind Pose + Ignore Scale Keys
        bindPoseCompBtn = net.minecraft.client.gui.components.Button.builder(
                bindPoseCompLabel(),
                b -> toggleBindPoseComp()
        ).bounds(colLeftX, y, COL_W, 20).build();
        ignoreScaleKeysBtn = net.minecraft.client.gui.components.Button.builder(
                ignoreScaleKeysLabel(),
                b -> toggleIgnoreScaleKeys()
        ).bounds(colRightX, y, COL_W, 20).build();
        this.addRenderableWidget(bindPoseCompBtn);
        this.addRenderableWidget(ignoreScaleKeysBtn);
        y += ROW_H + 6;

        // Row 5：Rotation X + Rotation Y
        rotSliderX = new RotSlider(colLeftX, y, COL_W, 20, "X");
        rotSliderY = new RotSlider(colRightX, y, COL_W, 20, "Y");
        this.addRenderableWidget(rotSliderX);
        this.addRenderableWidget(rotSliderY);
        y += ROW_H + 6;

        // Row 6：Rotation Z + Manual Multiplier
        rotSliderZ = new RotSlider(colLeftX, y, COL_W, 20, "Z");
        // The multiplier field is created enabled. refreshOverrideControls later disables it
        // unless override is on and the policy is MANUAL.
        manualMultiplierField = new EditBox(this.font, colRightX, y, COL_W, 20, Component.literal("1.0"));
        manualMultiplierField.setMaxLength(16);
        manualMultiplierField.setValue("1.0");
        this.addRenderableWidget(rotSliderZ);
        this.addRenderableWidget(manualMultiplierField);
        y += ROW_H + 6;

        // Row 7：分轴乘子（位移/缩放）
        translationXField = new EditBox(this.font, colLeftX, y, COL_W, 20, Component.literal("1.0"));
        translationYField = new EditBox(this.font, colRightX, y, COL_W, 20, Component.literal("1.0"));
        translationXField.setMaxLength(16);
        translationYField.setMaxLength(16);
        translationXField.setValue("1.0");
        translationYField.setValue("1.0");
        this.addRenderableWidget(translationXField);
        this.addRenderableWidget(translationYField);
        y += ROW_H + 6;

        translationZField = new EditBox(this.font, colLeftX, y, COL_W, 20, Component.literal("1.0"));
        scaleXField = new EditBox(this.font, colRightX, y, COL_W, 20, Component.literal("1.0"));
        translationZField.setMaxLength(16);
        scaleXField.setMaxLength(16);
        translationZField.setValue("1.0");
        scaleXField.setValue("1.0");
        this.addRenderableWidget(translationZField);
        this.addRenderableWidget(scaleXField);
        y += ROW_H + 6;

        scaleYField = new EditBox(this.font, colLeftX, y, COL_W, 20, Component.literal("1.0"));
        scaleZField = new EditBox(this.font, colRightX, y, COL_W, 20, Component.literal("1.0"));
        scaleYField.setMaxLength(16);
        scaleZField.setMaxLength(16);
        scaleYField.setValue("1.0");
        scaleZField.setValue("1.0");
        this.addRenderableWidget(scaleYField);
        this.addRenderableWidget(scaleZField);
        y += ROW_H + 6;

        // 根运动：骨骼名 + 分轴乘子
        rootMotionBoneField = new EditBox(this.font, colLeftX, y, COL_W, 20, Component.literal("Root bone"));
        rootMotionXField = new EditBox(this.font, colRightX, y, COL_W, 20, Component.literal("1.0"));
        // The root bone name allows 128 characters and starts empty. At import it is trimmed and
        // stored as it is, so an empty name goes into the config as an empty string.
        rootMotionBoneField.setMaxLength(128);
        rootMotionXField.setMaxLength(16);
        rootMotionXField.setValue("1.0");
        this.addRenderableWidget(rootMotionBoneField);
        this.addRenderableWidget(rootMotionXField);
        y += ROW_H + 6;

        rootMotionYField = new EditBox(this.font, colLeftX, y, COL_W, 20, Component.literal("1.0"));
        rootMotionZField = new EditBox(this.font, colRightX, y, COL_W, 20, Component.literal("1.0"));
        rootMotionYField.setMaxLength(16);
        rootMotionZField.setMaxLength(16);
        rootMotionYField.setValue("1.0");
        rootMotionZField.setValue("1.0");
        this.addRenderableWidget(rootMotionYField);
        this.addRenderableWidget(rootMotionZField);
        y += ROW_H + 6;

        // Row 8：状态开关
        lockInPlaceBtn = net.minecraft.client.gui.components.Button.builder(
                lockInPlaceLabel(),
                b -> toggleLockInPlace()
        ).bounds(colLeftX, y, COL_W, 20).build();
        reversedBtn = net.minecraft.client.gui.components.Button.builder(
                reversedLabel(),
                b -> toggleReversed()
        ).bounds(colRightX, y, COL_W, 20).build();
        this.addRenderableWidget(lockInPlaceBtn);
        this.addRenderableWidget(reversedBtn);
        y += ROW_H + 6;

        // Row 9：循环开关（全宽）
        loopOnEndBtn = net.minecraft.client.gui.components.Button.builder(
                loopOnEndLabel(),
                b -> toggleLoopOnEnd()
        ).bounds(colLeftX, y, COL_W * 2 + GAP, 20).build();
        this.addRenderableWidget(loopOnEndBtn);
        y += ROW_H + 6;

        // The Blocked Bones row is built only in item preset mode. Otherwise blockedBonesBtn stays
        // null, which setBlockedBones checks for.
        if (itemPresetMode) {
            blockedBonesBtn = net.minecraft.client.gui.components.Button.builder(
                    blockedBonesLabel(),
                    b -> openBlockedBonesPicker()
            ).bounds(colLeftX, y, COL_W * 2 + GAP, 20).build();
            this.addRenderableWidget(blockedBonesBtn);
        }

        // 底部确认/取消
        int btnY = this.height - 28;
        importBtn = net.minecraft.client.gui.components.Button.builder(
                Component.literal(chainIndexToEdit >= 0 ? "Save" : "Import"),
                b -> doImport()
        ).bounds(this.width / 2 - 72, btnY, 70, 20).build();
        cancelBtn = net.minecraft.client.gui.components.Button.builder(
                Component.literal("Cancel"),
                b -> onClose()
        ).bounds(this.width / 2 + 4, btnY, 70, 20).build();
        this.addRenderableWidget(importBtn);
        this.addRenderableWidget(cancelBtn);

        // 回填已有配置
        if (existingConfig != null) {
            // setScale clamps the value, so a saved scale of 8 shows as 5.000 and saves back as
            // 5.0.
            scaleSlider.setScale(existingConfig.scale);
            playRateSlider.setRate(existingConfig.playRate);
            rotSliderX.setAngle(existingConfig.rotationX);
            rotSliderY.setAngle(existingConfig.rotationY);
            rotSliderZ.setAngle(existingConfig.rotationZ);
            manualMultiplierField.setValue(String.valueOf(existingConfig.manualScaleMultiplier));
            translationXField.setValue(formatField(existingConfig.translationMultiplierX, "1.0"));
            translationYField.setValue(formatField(existingConfig.translationMultiplierY, "1.0"));
            translationZField.setValue(formatField(existingConfig.translationMultiplierZ, "1.0"));
            scaleXField.setValue(formatField(existingConfig.scaleMultiplierX, "1.0"));
            scaleYField.setValue(formatField(existingConfig.scaleMultiplierY, "1.0"));
            scaleZField.setValue(formatField(existingConfig.scaleMultiplierZ, "1.0"));
            rootMotionBoneField.setValue(existingConfig.rootMotionBone == null ? "" : existingConfig.rootMotionBone);
            rootMotionXField.setValue(formatField(existingConfig.rootMotionMultiplierX, "1.0"));
            rootMotionYField.setValue(formatField(existingConfig.rootMotionMultiplierY, "1.0"));
            rootMotionZField.setValue(formatField(existingConfig.rootMotionMultiplierZ, "1.0"));
        }
        // Runs after the saved-config block so that, on a rebuild, the edits made before leaving
        // replace the saved values. Index 0, the path, was already restored before its responder
        // was attached, so the loop starts at 1.
        if (oldFields != null) {
            EditBox[] newFields = { pathField, manualMultiplierField,
                    translationXField, translationYField, translationZField, scaleXField, scaleYField, scaleZField,
                    rootMotionBoneField, rootMotionXField, rootMotionYField, rootMotionZField };
            for (int i = 1; i < newFields.length; i++) {
                newFields[i].setValue(oldFields[i].getValue());
            }
            scaleSlider.setScale(oldSliders[0]);
            playRateSlider.setRate(oldSliders[1]);
            rotSliderX.setAngle(oldSliders[2]);
            rotSliderY.setAngle(oldSliders[3]);
            rotSliderZ.setAngle(oldSliders[4]);
        }

        // Visibility must be set last, after all values are in place, because it reads
        // overrideEnabled, the policy, and the path text.
        refreshOverrideControls();
        onPathChanged();
    }

    /**
     * Draws each label 10 pixels above its widget row (labels at 34 + 28k, widgets at 44 + 28k),
     * then lets super draw the widgets on top. labelY advances even when a label is hidden, so the
     * rows stay matched to init's layout whether override is on or off.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // 标题
        ctx.centeredText(this.font, this.title, this.width / 2, 12, 0xFFFFFFFF);

        // 左列标签
        int colLeftX = this.width / 2 - COL_W - GAP / 2;
        int labelY = 34;
        ctx.text(this.font, "Animation File", colLeftX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        ctx.text(this.font, "Override", colLeftX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        if (overrideEnabled) ctx.text(this.font, "Translation Base Scale", colLeftX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        if (overrideEnabled) ctx.text(this.font, "Axis Preset", colLeftX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        if (overrideEnabled) ctx.text(this.font, "Up Axis", colLeftX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        if (overrideEnabled) ctx.text(this.font, "Bind Pose Compensation", colLeftX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        if (overrideEnabled) ctx.text(this.font, "Rotation X", colLeftX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        if (overrideEnabled) ctx.text(this.font, "Rotation Z", colLeftX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        if (overrideEnabled) ctx.text(this.font, "Translation Mult X", colLeftX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        if (overrideEnabled) ctx.text(this.font, "Translation Mult Z", colLeftX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        if (overrideEnabled) ctx.text(this.font, "Scale Mult Y", colLeftX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        if (overrideEnabled) ctx.text(this.font, "Root Motion Bone", colLeftX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        if (overrideEnabled) ctx.text(this.font, "Root Motion Mult Y", colLeftX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        ctx.text(this.font, "Lock In Place", colLeftX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        ctx.text(this.font, "Loop On End", colLeftX, labelY, LABEL_COLOR);
        if (itemPresetMode) {
            labelY += ROW_H + 6;
            ctx.text(this.font, "Blocked Bones", colLeftX, labelY, LABEL_COLOR);
        }

        // 右列标签
        int colRightX = colLeftX + COL_W + GAP;
        // Right-column labels start at the third row, y 90, which is the Play Rate row. They must
        // follow init's right-column order.
        labelY = 34 + (ROW_H + 6) * 2;  // 跳过文件选择和覆盖开关行
        ctx.text(this.font, "Play Rate", colRightX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        if (overrideEnabled) ctx.text(this.font, "Override Space", colRightX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        if (overrideEnabled) ctx.text(this.font, "Import Policy", colRightX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        if (overrideEnabled) ctx.text(this.font, "Ignore Scale Keys", colRightX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        if (overrideEnabled) ctx.text(this.font, "Rotation Y", colRightX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        // The label turns grey whenever the policy is not MANUAL, matching the field that
        // refreshOverrideControls disables.
        if (overrideEnabled) ctx.text(this.font, "Manual Multiplier", colRightX, labelY,
                currentPolicy == ModelPresetConfig.ImportScalePolicy.MANUAL ? LABEL_COLOR : 0xFF666666);
        labelY += ROW_H + 6;
        if (overrideEnabled) ctx.text(this.font, "Translation Mult Y", colRightX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        if (overrideEnabled) ctx.text(this.font, "Scale Mult X", colRightX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        if (overrideEnabled) ctx.text(this.font, "Scale Mult Z", colRightX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        if (overrideEnabled) ctx.text(this.font, "Root Motion Mult X", colRightX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        if (overrideEnabled) ctx.text(this.font, "Root Motion Mult Z", colRightX, labelY, LABEL_COLOR);
        labelY += ROW_H + 6;
        ctx.text(this.font, "Reversed", colRightX, labelY, LABEL_COLOR);

        // 状态消息
        if (!statusMessage.isEmpty()) {
            // The status line sits at height - 46, just above the buttons at height - 28.
            ctx.centeredText(this.font, statusMessage, this.width / 2,
                    this.height - 46, statusColor);
        }

        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        // Closing by Cancel or Escape returns to the parent without calling the handler, so no
        // file is copied and nothing is saved.
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(parentScreen);
        }
    }

    // ── 回调 ──────────────────────────────────────────────────────────────────

    private void browseAnimationFile() {
        // Opens a native file dialog that starts in the user's home directory and only offers the
        // patterns for the current format gate, then writes the chosen path into pathField.
        String result;
        // The pattern strings and the pointer buffer live on the LWJGL memory stack, so the dialog
        // call must stay inside this try block. The memory is released when the block exits.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            AssetFormatSupport.AnimationFormatGate gate = resolveAnimationGate();
            String[] patterns = AssetFormatSupport.animationDialogPatterns(gate);
            PointerBuffer filterPatterns = stack.mallocPointer(patterns.length);
            for (String pattern : patterns) {
                filterPatterns.put(stack.UTF8(pattern));
            }
            // flip() sets the buffer limit to the number of patterns written, which is how many
            // the native dialog reads.
            filterPatterns.flip();

            result = TinyFileDialogs.tinyfd_openFileDialog(
                    "Select Animation File",
                    System.getProperty("user.home"),
                    filterPatterns,
                    AssetFormatSupport.animationDialogTitle(gate),
                    false
            );
        }
        // The dialog returns null on cancel, which leaves the path untouched. A real choice goes
        // through setValue, and so through the responder to onPathChanged.
        if (result != null && !result.isBlank()) {
            pathField.setValue(result);
        }
    }

    /**
     * With a .vmd path the toggle cannot turn override on; it only reasserts false and refreshes
     * the widgets. Otherwise it flips the flag and updates the dependent widgets.
     */
    private void toggleOverride() {
        if (isVmdSelected()) {
            overrideEnabled = false;
            overrideBtn.setMessage(overrideLabel());
            refreshOverrideControls();
            return;
        }
        overrideEnabled = !overrideEnabled;
        overrideBtn.setMessage(overrideLabel());
        refreshOverrideControls();
    }

    /**
     * Reports FORCED OFF whenever the path ends in .vmd, whatever the stored flag says.
     */
    private Component overrideLabel() {
        if (isVmdSelected()) {
            return Component.literal("Override: FORCED OFF (.vmd)");
        }
        return Component.literal("Override: " + (overrideEnabled ? "ON" : "OFF"));
    }

    /**
     * Advances to the next preset by ordinal, wrapping from the last constant back to the first.
     */
    private void cycleAxisPreset() {
        var vals = ModelPresetConfig.AnimationImportConfig.AxisPreset.values();
        currentAxisPreset = vals[(currentAxisPreset.ordinal() + 1) % vals.length];

        // 应用预设默认值。CUSTOM 不改写当前的轴与旋转配置。
        if (currentAxisPreset == ModelPresetConfig.AnimationImportConfig.AxisPreset.FBX_STYLE) {
            currentUpAxis = ModelPresetConfig.UpAxis.Z;
            rotSliderX.setAngle(0f);
            rotSliderY.setAngle(0f);
            rotSliderZ.setAngle(180f);
        } else if (currentAxisPreset == ModelPresetConfig.AnimationImportConfig.AxisPreset.GLTF_STYLE) {
            currentUpAxis = ModelPresetConfig.UpAxis.Y;
            rotSliderX.setAngle(0f);
            rotSliderY.setAngle(0f);
            rotSliderZ.setAngle(0f);
        } else if (currentAxisPreset == ModelPresetConfig.AnimationImportConfig.AxisPreset.BLENDER_STYLE) {
            currentUpAxis = ModelPresetConfig.UpAxis.Z;
            rotSliderX.setAngle(0f);
            rotSliderY.setAngle(0f);
            rotSliderZ.setAngle(0f);
        }
        // Both labels are refreshed because a preset may have changed the up axis.
        axisPresetBtn.setMessage(axisPresetLabel());
        upAxisBtn.setMessage(upAxisLabel());
    }

    private Component axisPresetLabel() {
        String s = switch (currentAxisPreset) {
            case CUSTOM        -> "Custom";
            case FBX_STYLE     -> "FBX-style";
            case GLTF_STYLE    -> "glTF-style";
            case BLENDER_STYLE -> "Blender-style";
        };
        return Component.literal("Preset: " + s);
    }

    /**
     * An up axis picked by hand no longer matches a named preset, so the preset drops back to
     * CUSTOM.
     */
    private void cycleUpAxis() {
        var vals = ModelPresetConfig.UpAxis.values();
        currentUpAxis = vals[(currentUpAxis.ordinal() + 1) % vals.length];
        currentAxisPreset = ModelPresetConfig.AnimationImportConfig.AxisPreset.CUSTOM;
        upAxisBtn.setMessage(upAxisLabel());
        axisPresetBtn.setMessage(axisPresetLabel());
    }

    private Component upAxisLabel() {
        String s = switch (currentUpAxis) {
            case Y -> "Y";
            case Z -> "Z";
            case X -> "X";
        };
        return Component.literal("Up Axis: " + s);
    }

    /**
     * Changing the policy reruns refreshOverrideControls, because only MANUAL leaves the
     * multiplier field editable.
     */
    private void cyclePolicy() {
        var vals = ModelPresetConfig.ImportScalePolicy.values();
        currentPolicy = vals[(currentPolicy.ordinal() + 1) % vals.length];
        policyBtn.setMessage(policyLabel());
        refreshOverrideControls();
    }

    private Component policyLabel() {
        String s = switch (currentPolicy) {
            case RAW             -> "Raw";
            case FBX_METADATA    -> "FBX Metadata";
            case MANUAL          -> "Manual Multiplier";
            case UE_CENTIMETERS  -> "UE Centimeters";
            case BLENDER_METERS  -> "Blender Meters";
        };
        return Component.literal("Policy: " + s);
    }

    /**
     * Only the label changes here; the chosen space is read once, at import.
     */
    private void cycleOverrideSpace() {
        var vals = ModelPresetConfig.AnimationImportConfig.OverrideSpace.values();
        currentOverrideSpace = vals[(currentOverrideSpace.ordinal() + 1) % vals.length];
        overrideSpaceBtn.setMessage(overrideSpaceLabel());
    }

    private Component overrideSpaceLabel() {
        String s = switch (currentOverrideSpace) {
            case MODEL_SPACE     -> "Model";
            case BONE_LOCAL_SPACE -> "Bone Local";
        };
        return Component.literal("Space: " + s);
    }

    private void toggleBindPoseComp() {
        bindPoseCompensation = !bindPoseCompensation;
        bindPoseCompBtn.setMessage(bindPoseCompLabel());
    }

    private Component bindPoseCompLabel() {
        return Component.literal("Bind Pose: " + (bindPoseCompensation ? "ON" : "OFF"));
    }

    private void toggleIgnoreScaleKeys() {
        ignoreScaleKeys = !ignoreScaleKeys;
        ignoreScaleKeysBtn.setMessage(ignoreScaleKeysLabel());
    }

    private Component ignoreScaleKeysLabel() {
        return Component.literal("Ignore Scale Keys: " + (ignoreScaleKeys ? "ON" : "OFF"));
    }

    private void toggleLockInPlace() {
        lockInPlace = !lockInPlace;
        lockInPlaceBtn.setMessage(lockInPlaceLabel());
    }

    private Component lockInPlaceLabel() {
        return Component.literal("Lock In Place: " + (lockInPlace ? "ON" : "OFF"));
    }

    private void toggleReversed() {
        reversed = !reversed;
        reversedBtn.setMessage(reversedLabel());
    }

    private Component reversedLabel() {
        return Component.literal("Reversed: " + (reversed ? "ON" : "OFF"));
    }

    private void toggleLoopOnEnd() {
        loopOnEnd = !loopOnEnd;
        loopOnEndBtn.setMessage(loopOnEndLabel());
    }

    private Component loopOnEndLabel() {
        return Component.literal("Loop On End: " + (loopOnEnd ? "ON" : "OFF"));
    }

    /**
     * Shows how many bones are blocked right now. setBlockedBones refreshes it after the picker's
     * Done.
     */
    private Component blockedBonesLabel() {
        return Component.literal("Blocked Bones: " + blockedBones.size());
    }

    private void openBlockedBonesPicker() {
        // Checks the path in the same order as doImport: non-blank, parseable, existing, and
        // allowed by the gate. It then reads the file's animated bone names and opens the picker
        // with them and the current selection.
        if (!itemPresetMode || minecraft == null) {
            return;
        }
        String pathStr = pathField == null ? "" : pathField.getValue().trim();
        if (pathStr.isBlank()) {
            setStatus("Select an animation file first.", 0xFFFF5555);
            return;
        }
        Path source;
        try {
            // Paths.get can throw for characters the file system rejects. That is reported in the
            // status line instead of escaping the click handler.
            source = Paths.get(pathStr).toAbsolutePath().normalize();
        } catch (Exception e) {
            setStatus("Invalid animation path.", 0xFFFF5555);
            return;
        }
        if (!Files.exists(source)) {
            setStatus("Animation file not found.", 0xFFFF5555);
            return;
        }
        AssetFormatSupport.AnimationFormatGate gate = resolveAnimationGate();
        if (!AssetFormatSupport.isSupportedAnimationFile(source.getFileName().toString(), gate)) {
            setStatus(AssetFormatSupport.animationImportError(gate), 0xFFFF5555);
            return;
        }

        try {
            List<String> bones = detectAnimationBoneNames(source);
            if (bones.isEmpty()) {
                setStatus("No anim bones found in selected file.", 0xFFFF5555);
                return;
            }
            // The picker copies the current selection, and only its Done button writes back
            // through setBlockedBones. Cancel therefore leaves blockedBones as it was.
            minecraft.gui.setScreen(new BlockedBonesPickerScreen(this, bones, blockedBones));
        } catch (Exception e) {
            // Any loader failure appears in the status line with the exception message.
            setStatus("Failed to read animation bones: " + e.getMessage(), 0xFFFF5555);
        }
    }

    /**
     * Replaces the selection rather than merging into it. The label is refreshed only when the
     * button exists, which is only in item preset mode.
     */
    private void setBlockedBones(Iterable<String> names) {
        blockedBones.clear();
        blockedBones.addAll(StateAnimationEntry.sanitizeBlockedBones(names));
        if (blockedBonesBtn != null) {
            blockedBonesBtn.setMessage(blockedBonesLabel());
        }
    }

    /**
     * A .vmd file is read directly as one clip; any other file is loaded as a model and one of its
     * animations is chosen. Either way the clip's channel keys are the bone names, and a missing
     * clip or channel map gives an empty list.
     */
    private static List<String> detectAnimationBoneNames(Path source) throws Exception {
        String ext = com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport.extensionOf(source.getFileName().toString());
        if (".vmd".equals(ext)) {
            FBXAnimation clip = VmdLoader.load(source);
            return sortedBoneNames(clip != null && clip.channels != null ? clip.channels.keySet() : List.of());
        }
        FBXModel animModel = FBXLoader.load(source);
        FBXAnimation clip = pickBestAnimation(animModel, source);
        return sortedBoneNames(clip != null && clip.channels != null ? clip.channels.keySet() : List.of());
    }

    /**
     * Prefers the animation whose key equals the file name without its extension, otherwise takes
     * the first value the map iterates. "run.fbx" looks up "run", while ".fbx" has its dot at 0,
     * so the whole name is the key. Returns null when the model has no animations.
     */
    private static FBXAnimation pickBestAnimation(FBXModel animModel, Path sourcePath) {
        if (animModel == null || animModel.animations == null || animModel.animations.isEmpty()) {
            return null;
        }
        String filename = sourcePath.getFileName().toString();
        int dot = filename.lastIndexOf('.');
        String stem = dot > 0 ? filename.substring(0, dot) : filename;
        FBXAnimation named = animModel.animations.get(stem);
        if (named != null) {
            return named;
        }
        return animModel.animations.values().iterator().next();
    }

    /**
     * Trims and lowercases names, drops nulls and blanks, removes duplicates, then sorts. {"
     * Hips", "hips", "Spine", null} becomes ["hips", "spine"].
     */
    private static List<String> sortedBoneNames(Iterable<String> names) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (names != null) {
            for (String raw : names) {
                if (raw == null) continue;
                String bone = raw.trim().toLowerCase(Locale.ROOT);
                if (!bone.isEmpty()) out.add(bone);
            }
        }
        List<String> sorted = new ArrayList<>(out);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        return sorted;
    }

    // ── 确认导入 ──────────────────────────────────────────────────────────────

    private void doImport() {
        // Builds the config from the widgets, copies the file into the preset when needed, hands
        // the result to the handler, and returns to the parent. Any validation or I/O failure sets
        // a red status and keeps the screen open with every edit intact.
        String pathStr = pathField.getValue().trim();
        if (pathStr.isBlank()) {
            setStatus("Please select an animation file.", 0xFFFF5555);
            return;
        }
        Path source;
        try {
            // Relative input resolves against the working directory. Normalizing lets a path such
            // as "a/../b.fbx" compare equal to "b.fbx" in the same-file check below.
            source = Paths.get(pathStr).toAbsolutePath().normalize();
        } catch (Exception e) {
            setStatus("Invalid animation path.", 0xFFFF5555);
            return;
        }
        AssetFormatSupport.AnimationFormatGate gate = resolveAnimationGate();
        if (!AssetFormatSupport.isSupportedAnimationFile(source.getFileName().toString(), gate)) {
            setStatus(AssetFormatSupport.animationImportError(gate), 0xFFFF5555);
            return;
        }
        // The .vmd rule is applied again here, not only in the UI, so the saved config never has
        // override on for a .vmd file. Such files also always save bindPoseCompensation as true.
        boolean forceVmdOverrideOff = ".vmd".equals(AssetFormatSupport.extensionOf(source.getFileName().toString()));
        if (forceVmdOverrideOff) {
            overrideEnabled = false;
            overrideBtn.setMessage(overrideLabel());
        }

        ModelPresetConfig.AnimationImportConfig config = new ModelPresetConfig.AnimationImportConfig();
        config.overrideEnabled = forceVmdOverrideOff ? false : overrideEnabled;
        config.axisPreset = currentAxisPreset;
        config.upAxis = currentUpAxis;
        config.rotationX = rotSliderX.getAngle();
        config.rotationY = rotSliderY.getAngle();
        config.rotationZ = rotSliderZ.getAngle();
        config.overrideSpace = currentOverrideSpace;
        config.bindPoseCompensation = forceVmdOverrideOff ? true : bindPoseCompensation;
        config.importPolicy = currentPolicy;
        // The manual multiplier must be positive, so "0", "-2" and "abc" all save as 1.0. The
        // per-axis fields accept zero and negatives, so "-1" is kept as -1.0.
        config.manualScaleMultiplier = parseFloatField(manualMultiplierField, 1.0f, false);
        config.scale         = scaleSlider.getScale();
        config.translationMultiplierX = parseFloatField(translationXField, 1.0f, true);
        config.translationMultiplierY = parseFloatField(translationYField, 1.0f, true);
        config.translationMultiplierZ = parseFloatField(translationZField, 1.0f, true);
        config.scaleMultiplierX       = parseFloatField(scaleXField, 1.0f, true);
        config.scaleMultiplierY       = parseFloatField(scaleYField, 1.0f, true);
        config.scaleMultiplierZ       = parseFloatField(scaleZField, 1.0f, true);
        config.ignoreScaleKeys = ignoreScaleKeys;
        config.rootMotionBone = rootMotionBoneField.getValue().trim();
        config.rootMotionMultiplierX = parseFloatField(rootMotionXField, 1.0f, true);
        config.rootMotionMultiplierY = parseFloatField(rootMotionYField, 1.0f, true);
        config.rootMotionMultiplierZ = parseFloatField(rootMotionZField, 1.0f, true);
        config.lockInPlace   = lockInPlace;
        config.playRate      = playRateSlider.getRate();
        config.reversed      = reversed;
        config.loopOnEnd     = loopOnEnd;
        // Both collections are stored as new copies, so later edits on this screen do not reach
        // the config already handed out.
        config.blockedBones  = new ArrayList<>(StateAnimationEntry.sanitizeBlockedBones(blockedBones));
        config.retargetEnabled = retargetEnabled;
        config.retargetBoneMap = sanitizeRetargetMap(retargetBoneMap);

        try {
            Path existingAbs = null;
            // existingAbs is resolved to an absolute, normalized path like source, so re-saving an
            // unchanged path compares equal.
            if (existingRelativePath != null && !existingRelativePath.isBlank()) {
                existingAbs = preset.folder.resolve(existingRelativePath).toAbsolutePath().normalize();
            }

            String relativePath;
            // 重新编辑同一文件时不重复拷贝。
            if (existingAbs != null && existingAbs.equals(source) && Files.exists(existingAbs)) {
                relativePath = existingRelativePath.replace('\\', '/');
            } else {
                if (!Files.exists(source)) {
                    setStatus("File not found.", 0xFFFF5555);
                    return;
                }
                // New files go into <preset>/animations, which is created if absent. The name is
                // the lowercased state name, an underscore, and the source file name with every
                // character outside letters, digits, dot, underscore and hyphen replaced. State
                // WALK with "Run Cycle.fbx" gives "walk_Run_Cycle.fbx".
                Path animDir = preset.folder.resolve("animations");
                Files.createDirectories(animDir);
                String fileName = sanitizeFilename(state.name().toLowerCase(Locale.ROOT) + "_" + source.getFileName());
                // Files.copy without options throws when the target exists, so uniquePath picks an
                // unused name first.
                Path dest = uniquePath(animDir.resolve(fileName));
                Files.copy(source, dest);
                // The copy, not the source, is passed to DollCandice.encryptFileIfPresetManaged
                // before the relative path is computed.
                DollCandice.encryptFileIfPresetManaged(dest);
                // The path is relative to preset.folder with forward slashes, for example
                // "animations/walk_Run_Cycle.fbx".
                relativePath = preset.folder.relativize(dest).toString().replace('\\', '/');
            }

            if (importResultHandler == null) {
                setStatus("Import handler is not configured.", 0xFFFF5555);
                return;
            }
            // The handler runs before the screen switch. If it throws, the catch below shows the
            // error and the screen stays open.
            importResultHandler.onAnimationImported(state, chainIndexToEdit, relativePath, config);
            if (this.minecraft != null) {
                this.minecraft.gui.setScreen(parentScreen);
            }
        } catch (Exception e) {
            setStatus("Import failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    // ── Override 控件刷新 ─────────────────────────────────────────────────────

    private void refreshOverrideControls() {
        // Applies the visibility rule for every override widget: shown and active only when
        // override is on and the path is not .vmd. It needs init to have created the widgets; only
        // the three top-row buttons are null-checked.
        boolean on = overrideEnabled && !isVmdSelected();
        if (overrideBtn != null) {
            // The override toggle itself is disabled for .vmd paths, where override is forced off.
            overrideBtn.active = !isVmdSelected();
            overrideBtn.setMessage(overrideLabel());
        }
        if (retargetBtn != null) {
            retargetBtn.active = canOpenRetarget();
        }
        if (retargetToggleBtn != null) {
            // The retarget on/off toggle stays usable for every file type.
            retargetToggleBtn.active = true;
            retargetToggleBtn.setMessage(retargetToggleLabel());
        }
        setWidgetVisible(scaleSlider, on);
        setWidgetVisible(axisPresetBtn, on);
        setWidgetVisible(upAxisBtn, on);
        setWidgetVisible(policyBtn, on);
        setWidgetVisible(overrideSpaceBtn, on);
        setWidgetVisible(bindPoseCompBtn, on);
        setWidgetVisible(ignoreScaleKeysBtn, on);
        setWidgetVisible(rotSliderX, on);
        setWidgetVisible(rotSliderY, on);
        setWidgetVisible(rotSliderZ, on);
        setWidgetVisible(manualMultiplierField, on);
        // This runs after setWidgetVisible so it overrides the active flag just set. The field is
        // visible whenever override is on, but editable only under the MANUAL policy.
        manualMultiplierField.active = on && currentPolicy == ModelPresetConfig.ImportScalePolicy.MANUAL;
        setWidgetVisible(translationXField, on);
        setWidgetVisible(translationYField, on);
        setWidgetVisible(translationZField, on);
        setWidgetVisible(scaleXField, on);
        setWidgetVisible(scaleYField, on);
        setWidgetVisible(scaleZField, on);
        setWidgetVisible(rootMotionBoneField, on);
        setWidgetVisible(rootMotionXField, on);
        setWidgetVisible(rootMotionYField, on);
        setWidgetVisible(rootMotionZField, on);
    }

    /**
     * Runs on every path edit and once at the end of init. A .vmd path clears overrideEnabled, and
     * switching to another extension afterwards does not restore it, so the user has to toggle it
     * on again.
     */
    private void onPathChanged() {
        if (isVmdSelected() && overrideEnabled) {
            overrideEnabled = false;
        }
        if (overrideBtn != null) {
            overrideBtn.setMessage(overrideLabel());
        }
        if (retargetBtn != null) {
            retargetBtn.active = canOpenRetarget();
        }
        if (retargetToggleBtn != null) {
            retargetToggleBtn.setMessage(retargetToggleLabel());
        }
        refreshOverrideControls();
    }

    /**
     * Opens the bone-mapping screen for the chosen file after the same checks the import path
     * uses, passing a cleaned copy of the current map.
     */
    private void openRetargetScreen() {
        if (minecraft == null) {
            return;
        }
        String raw = pathField == null ? "" : pathField.getValue().trim();
        if (raw.isBlank()) {
            setStatus("Select an animation file first.", 0xFFFF5555);
            return;
        }

        Path animPath = Paths.get(raw).toAbsolutePath().normalize();
        if (!Files.exists(animPath)) {
            setStatus("Animation file not found.", 0xFFFF5555);
            return;
        }
        AssetFormatSupport.AnimationFormatGate gate = resolveAnimationGate();
        if (!AssetFormatSupport.isSupportedAnimationFile(animPath.getFileName().toString(), gate)) {
            setStatus(AssetFormatSupport.animationImportError(gate), 0xFFFF5555);
            return;
        }

        minecraft.gui.setScreen(new AnimationRetargetScreen(this, preset, animPath, sanitizeRetargetMap(retargetBoneMap)));
    }

    /**
     * Replaces the whole map with a cleaned copy of the given one, and null or empty input clears
     * it. The enabled flag is not touched, so saving a mapping does not switch retargeting on by
     * itself.
     */
    public void onRetargetMappingsUpdated(Map<String, String> mappings) {
        retargetBoneMap.clear();
        if (mappings != null && !mappings.isEmpty()) {
            retargetBoneMap.putAll(sanitizeRetargetMap(mappings));
        }
        if (retargetBoneMap.isEmpty()) {
            setStatus("Retarget mapping cleared.", 0xFFAAAAAA);
        } else {
            setStatus("Retarget mapping saved (" + retargetBoneMap.size() + ").", 0xFF55FF55);
        }
        if (retargetToggleBtn != null) {
            retargetToggleBtn.setMessage(retargetToggleLabel());
        }
    }

    private void toggleRetargetEnabled() {
        retargetEnabled = !retargetEnabled;
        if (retargetToggleBtn != null) {
            retargetToggleBtn.setMessage(retargetToggleLabel());
        }
    }

    private Component retargetToggleLabel() {
        return Component.literal("Retarget: " + (retargetEnabled ? "ON" : "OFF"));
    }

    /**
     * Decides whether the Retarget button is enabled. The trimmed path must parse, name an
     * existing regular file, and be allowed by the current gate; a directory fails here even
     * though Files.exists would accept it.
     */
    private boolean canOpenRetarget() {
        if (pathField == null) {
            return false;
        }
        String raw = pathField.getValue();
        if (raw == null || raw.isBlank()) {
            return false;
        }
        Path p;
        try {
            p = Paths.get(raw.trim()).toAbsolutePath().normalize();
        } catch (Exception ignored) {
            return false;
        }
        if (!Files.isRegularFile(p)) {
            return false;
        }
        return AssetFormatSupport.isSupportedAnimationFile(p.getFileName().toString(), resolveAnimationGate());
    }

    /**
     * Checks only the extension of the trimmed text, not whether the file exists, so typing a name
     * that ends in .vmd is enough to force override off.
     */
    private boolean isVmdSelected() {
        if (pathField == null) {
            return false;
        }
        String raw = pathField.getValue();
        if (raw == null || raw.isBlank()) {
            return false;
        }
        String ext = com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport.extensionOf(raw.trim());
        return ".vmd".equals(ext);
    }

    /**
     * Hides and disables in one step, so hidden widgets get no clicks or key input. A widget of
     * any other type is left unchanged.
     */
    private static void setWidgetVisible(net.minecraft.client.gui.components.events.GuiEventListener widget, boolean visible) {
        if (widget instanceof net.minecraft.client.gui.components.Button btn) {
            btn.visible = visible;
            btn.active = visible;
        } else if (widget instanceof EditBox edit) {
            edit.visible = visible;
            edit.active = visible;
        } else if (widget instanceof net.minecraft.client.gui.components.AbstractSliderButton slider) {
            slider.visible = visible;
            slider.active = visible;
        }
    }

    // ── 辅助方法 ──────────────────────────────────────────────────────────────

    private void setStatus(String msg, int color) {
        // Red marks errors, green a saved mapping, and grey a cleared one; the message is drawn
        // every frame until it is replaced.
        statusMessage = msg;
        statusColor = color;
    }

    /**
     * In a global template editor session the format follows the animations the preset already
     * references, and then any file in its animations folder. Otherwise it follows the preset's
     * model file, which is passed as null when the preset or its config is missing.
     */
    private AssetFormatSupport.AnimationFormatGate resolveAnimationGate() {
        if (isGlobalTemplateEditorSession()) {
            AssetFormatSupport.AnimationFormatGate gate = detectGateFromConfiguredAnimations();
            if (gate != AssetFormatSupport.AnimationFormatGate.NONE) {
                return gate;
            }
            // Reached only when no configured animation gives a format.
            return detectGateFromAnimationsFolder();
        }
        String modelFile = preset != null && preset.config != null
                ? preset.config.modelFile
                : null;
        return AssetFormatSupport.gateForModelFile(modelFile);
    }

    /**
     * Checks sources in a fixed order: the path being edited, then the state chains, the single
     * state files, and the directed transitions. It returns as soon as one entry gives a format
     * other than NONE; NONE means nothing matched.
     */
    private AssetFormatSupport.AnimationFormatGate detectGateFromConfiguredAnimations() {
        AssetFormatSupport.AnimationFormatGate gate = AssetFormatSupport.AnimationFormatGate.NONE;
        // mergeGate keeps the first non-NONE result, so the path being edited outranks everything
        // stored in the preset.
        gate = mergeGate(gate, AssetFormatSupport.gateForAnimationFile(existingRelativePath));

        if (preset == null || preset.config == null) {
            return gate;
        }

        if (preset.config.stateAnimationChains != null) {
            for (List<String> chain : preset.config.stateAnimationChains.values()) {
                if (chain == null || chain.isEmpty()) {
                    continue;
                }
                for (String relPath : chain) {
                    gate = mergeGate(gate, AssetFormatSupport.gateForAnimationFile(relPath));
                    if (gate != AssetFormatSupport.AnimationFormatGate.NONE) {
                        return gate;
                    }
                }
            }
        }
        if (preset.config.stateAnimationFiles != null) {
            for (String relPath : preset.config.stateAnimationFiles.values()) {
                gate = mergeGate(gate, AssetFormatSupport.gateForAnimationFile(relPath));
                if (gate != AssetFormatSupport.AnimationFormatGate.NONE) {
                    return gate;
                }
            }
        }
        if (preset.config.directedTransitionAnimations != null) {
            for (ModelPresetConfig.DirectedTransitionAnimationConfig cfg : preset.config.directedTransitionAnimations.values()) {
                if (cfg == null) {
                    continue;
                }
                gate = mergeGate(gate, AssetFormatSupport.gateForAnimationFile(cfg.animationFile));
                if (gate != AssetFormatSupport.AnimationFormatGate.NONE) {
                    return gate;
                }
            }
        }
        return gate;
    }

    /**
     * Falls back to the files on disk. It walks the animations folder recursively, sorts by
     * lowercased full path so the result does not depend on walk order, and returns the gate of
     * the first file that maps to one. A missing folder or any I/O error gives NONE.
     */
    private AssetFormatSupport.AnimationFormatGate detectGateFromAnimationsFolder() {
        if (preset == null || preset.folder == null) {
            return AssetFormatSupport.AnimationFormatGate.NONE;
        }
        Path animationsDir = preset.folder.resolve("animations");
        if (!Files.isDirectory(animationsDir)) {
            return AssetFormatSupport.AnimationFormatGate.NONE;
        }

        // try-with-resources closes the directory stream that Files.walk keeps open.
        try (Stream<Path> stream = Files.walk(animationsDir)) {
            return stream
                    .filter(Files::isRegularFile)
                    .sorted(Comparator.comparing(path -> path.toString().toLowerCase(Locale.ROOT)))
                    .map(path -> AssetFormatSupport.gateForAnimationFile(path.getFileName().toString()))
                    .filter(gate -> gate != AssetFormatSupport.AnimationFormatGate.NONE)
                    .findFirst()
                    .orElse(AssetFormatSupport.AnimationFormatGate.NONE);
        } catch (Exception ignored) {
            return AssetFormatSupport.AnimationFormatGate.NONE;
        }
    }

    /**
     * The prefix test ignores case, so an id such as "Global_Template_Editor_x" matches.
     */
    private boolean isGlobalTemplateEditorSession() {
        return preset != null
                && preset.id != null
                && preset.id.toLowerCase(Locale.ROOT).startsWith(GLOBAL_TEMPLATE_EDITOR_PRESET_PREFIX);
    }

    /**
     * Null on either side counts as NONE. A current value that is already set always wins over the
     * candidate, so merging keeps the first one found rather than combining them.
     */
    private static AssetFormatSupport.AnimationFormatGate mergeGate(
            AssetFormatSupport.AnimationFormatGate current,
            AssetFormatSupport.AnimationFormatGate candidate
    ) {
        AssetFormatSupport.AnimationFormatGate safeCurrent = current == null
                ? AssetFormatSupport.AnimationFormatGate.NONE
                : current;
        AssetFormatSupport.AnimationFormatGate safeCandidate = candidate == null
                ? AssetFormatSupport.AnimationFormatGate.NONE
                : candidate;
        if (safeCurrent != AssetFormatSupport.AnimationFormatGate.NONE) {
            return safeCurrent;
        }
        return safeCandidate;
    }

    /**
     * Parses the trimmed text and returns the fallback for a null field, unparsable text, and the
     * NaN or Infinity values that Float.parseFloat accepts. With allowNegative false, zero is
     * rejected too, so only strictly positive values pass; with it true, any finite value,
     * including 0, passes.
     */
    private static float parseFloatField(EditBox field, float fallback, boolean allowNegative) {
        if (field == null) return fallback;
        try {
            float v = Float.parseFloat(field.getValue().trim());
            if (!Float.isFinite(v)) return fallback;
            if (!allowNegative && v <= 0f) return fallback;
            return v;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A non-finite float such as NaN is shown as the fallback text, so the field never starts with
     * a value parseFloatField would throw away.
     */
    private static String formatField(float value, String fallback) {
        return Float.isFinite(value) ? String.valueOf(value) : fallback;
    }

    /**
     * Returns a new insertion-ordered map, even for null input. Keys and values are trimmed and
     * entries with a blank side are dropped; keys that become equal after trimming collapse into
     * one, and the later entry's value wins.
     */
    private static Map<String, String> sanitizeRetargetMap(Map<String, String> src) {
        Map<String, String> out = new LinkedHashMap<>();
        if (src == null || src.isEmpty()) {
            return out;
        }
        for (Map.Entry<String, String> e : src.entrySet()) {
            if (e == null) continue;
            String key = e.getKey() == null ? "" : e.getKey().trim();
            String value = e.getValue() == null ? "" : e.getValue().trim();
            if (key.isEmpty() || value.isEmpty()) continue;
            out.put(key, value);
        }
        return out;
    }

    /**
     * "idle_My Anim (1).fbx" becomes "idle_My_Anim__1_.fbx". Each disallowed character, including
     * any non-ASCII letter, becomes one underscore.
     */
    private static String sanitizeFilename(CharSequence input) {
        return input.toString().replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Returns the desired path if it is free, otherwise appends _1, _2 and so on before the
     * extension until a name is unused, so a taken "walk.fbx" gives "walk_1.fbx". When the only
     * dot is at position 0 it stays in the stem, so ".vmd" becomes ".vmd_1". The existence check
     * and the later copy are separate steps.
     */
    private static Path uniquePath(Path desired) {
        if (!Files.exists(desired)) return desired;
        String name = desired.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        Path dir = desired.getParent();
        int i = 1;
        while (true) {
            Path candidate = dir.resolve(stem + "_" + i + ext);
            if (!Files.exists(candidate)) return candidate;
            i++;
        }
    }

    // ── 内部 Widget：缩放滑块 ─────────────────────────────────────────────────

    private static final class ScaleSlider extends CyberSliderWidget {
        /**
         * Maps the slider's 0..1 value linearly onto 0.01..5.0 and displays three decimals.
         */
        private static final float MIN = 0.01f;
        private static final float MAX = 5.0f;

        ScaleSlider(int x, int y, int w, int h) {
            // Starts at the position for 1.0, which is (1.0 - 0.01) / 4.99, about 0.198.
            super(x, y, w, h, Component.literal("Scale: 1.000"), (1.0f - MIN) / (MAX - MIN));
            configureLinearStepping(MIN, MAX, 0.001f);
        }

        float getScale() {
            // A value of 0.5 gives 0.01 + 0.5 * 4.99 = 2.505. Rounding to thousandths keeps saved
            // numbers at the precision shown.
            float raw = MIN + (float) value * (MAX - MIN);
            return Math.round(raw * 1000f) / 1000f;
        }

        void setScale(float s) {
            // The position is clamped to the track, so 0 saves as 0.01 and 10 saves as 5.0.
            value = Math.max(0.0f, Math.min(1.0f, (s - MIN) / (MAX - MIN)));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(String.format(Locale.ROOT, "Scale: %.3f", getScale())));
        }

        /**
         * Nothing happens while dragging; the scale is read from the slider only at import.
         */
        @Override
        protected void applyValue() { }
    }

    // ── 内部 Widget：播放倍率滑块 (0 ~ 4) ────────────────────────────────────

    private static final class PlayRateSlider extends CyberSliderWidget {
        /**
         * Maps 0..1 onto a rate of 0..4 with two decimals, so 1.0 sits at a quarter of the track.
         */
        private static final float MIN = 0.0f;
        private static final float MAX = 4.0f;

        PlayRateSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.literal("Rate: 1.00"), (1.0f - MIN) / (MAX - MIN));
            configureLinearStepping(MIN, MAX, 0.01f);
        }

        float getRate() {
            float raw = MIN + (float) value * (MAX - MIN);
            return Math.round(raw * 100f) / 100f;
        }

        void setRate(float rate) {
            // The rate goes through sanitizePlayRate before mapping, so a sanitized 2.0 lands at
            // position 0.5.
            float sanitized = StateAnimationEntry.sanitizePlayRate(rate);
            value = (sanitized - MIN) / (MAX - MIN);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(String.format(Locale.ROOT, "Rate: %.2f", getRate())));
        }

        @Override
        protected void applyValue() { }
    }

    // ── 内部 Widget：旋转角度滑块 (-180 ~ +180) ───────────────────────────────

    private static final class RotSlider extends CyberSliderWidget {
        /**
         * Maps 0..1 onto -180..180 degrees in whole-degree steps, with 0.5 at 0 degrees.
         */
        private static final float MIN = -180f;
        private static final float MAX =  180f;

        /**
         * The axis letter is used only in the displayed text.
         */
        private final String axis;

        RotSlider(int x, int y, int w, int h, String axis) {
            super(x, y, w, h, Component.literal(axis + ": 0deg"), 0.5);
            this.axis = axis;
            configureLinearStepping(MIN, MAX, 1.0);
        }

        float getAngle() {
            // Rounds to the nearest degree, so a value of 0.75 gives -180 + 0.75 * 360 = 90.
            return Math.round(MIN + (float) value * (MAX - MIN));
        }

        void setAngle(float angle) {
            // Out-of-range angles are clamped, so 270 shows as 180 rather than wrapping around to
            // -90.
            value = Math.max(0.0f, Math.min(1.0f, (angle - MIN) / (MAX - MIN)));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(axis + ": " + (int) getAngle() + "deg"));
        }

        @Override
        protected void applyValue() { }
    }

    /**
     * Full-screen checklist of bone names for blocking. It edits its own copy of the selection and
     * passes it to the parent only through Done. Rendering, clicking and scrolling each recompute
     * the same list geometry, so all three must change together.
     */
    private static final class BlockedBonesPickerScreen extends Screen {
        /**
         * Row height of the list. It shadows the outer screen's ROW_H inside this class.
         */
        private static final int ROW_H = 18;

        private final AnimationImportScreen parent;
        private final List<String> availableBones;
        private final LinkedHashSet<String> selectedBones = new LinkedHashSet<>();
        /**
         * Index of the first visible row. The scroll handler keeps it within 0..maxScroll, and
         * each render clamps it again when the list area shrinks.
         */
        private int scroll = 0;

        private BlockedBonesPickerScreen(AnimationImportScreen parent, List<String> availableBones, Set<String> selectedBones) {
            super(Component.literal("Blocked Bones"));
            this.parent = parent;
            // A null bone list is treated as empty.
            this.availableBones = availableBones == null ? List.of() : new ArrayList<>(availableBones);
            this.selectedBones.addAll(StateAnimationEntry.sanitizeBlockedBones(selectedBones));
        }

        @Override
        protected void init() {
            int btnY = this.height - 28;
            addRenderableWidget(net.minecraft.client.gui.components.Button.builder(
                    Component.literal("Done"),
                    b -> {
                        // The selection is written back before switching screens, so the parent's
                        // rebuilt init already shows the new count on its button.
                        parent.setBlockedBones(selectedBones);
                        if (this.minecraft != null) {
                            this.minecraft.gui.setScreen(parent);
                        }
                    }
            ).bounds(this.width / 2 - 72, btnY, 70, 20).build());

            addRenderableWidget(net.minecraft.client.gui.components.Button.builder(
                    Component.literal("Cancel"),
                    b -> {
                        if (this.minecraft != null) {
                            this.minecraft.gui.setScreen(parent);
                        }
                    }
            ).bounds(this.width / 2 + 4, btnY, 70, 20).build());
        }

        @Override
        public void onClose() {
            // Escape behaves like Cancel and drops the selection.
            if (this.minecraft != null) {
                this.minecraft.gui.setScreen(parent);
            }
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
            ctx.centeredText(this.font, this.title, this.width / 2, 12, 0xFFFFFFFF);

            int listX = 14;
            int listY = 34;
            int listW = this.width - 28;
            // The list fills the screen minus margins but is never shorter than 36 pixels. At
            // height 240 it is 168 tall and holds 9 rows of 18.
            int listH = Math.max(36, this.height - 72);
            int visibleRows = Math.max(1, listH / ROW_H);
            // With 20 bones and 9 visible rows, the last usable scroll position is 11.
            int maxScroll = Math.max(0, availableBones.size() - visibleRows);
            // Clamped here because a resize can shrink the visible area after the list was
            // scrolled.
            if (scroll > maxScroll) {
                scroll = maxScroll;
            }

            ctx.fill(listX, listY, listX + listW, listY + listH, 0xAA101010);
            ctx.outline(listX, listY, listW, listH, 0xFF404040);

            for (int row = 0; row < visibleRows; row++) {
                int idx = scroll + row;
                if (idx >= availableBones.size()) {
                    break;
                }
                int y = listY + row * ROW_H;
                String bone = availableBones.get(idx);
                boolean selected = selectedBones.contains(bone);
                // Hover is tested per row against the current mouse position, which gives the
                // highlight without any stored state.
                boolean hover = mouseX >= listX && mouseX < listX + listW
                        && mouseY >= y && mouseY < y + ROW_H;
                int rowBg = hover ? 0x553A3A3A : 0x33202020;
                ctx.fill(listX + 1, y + 1, listX + listW - 1, y + ROW_H - 1, rowBg);
                String prefix = selected ? "[x] " : "[ ] ";
                ctx.text(this.font, prefix + bone, listX + 6, y + 5, 0xFFE0E0E0);
            }

            // The footer counts every selected name, which can include names not in this file's
            // bone list when the selection came from an earlier config.
            int footerY = this.height - 42;
            ctx.text(this.font,
                    "Selected: " + selectedBones.size() + " / " + availableBones.size(),
                    listX, footerY, LABEL_COLOR);

            super.extractRenderState(ctx, mouseX, mouseY, delta);
        }

        @Override
        public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
            double mouseX = event.x();
            double mouseY = event.y();
            int button = event.button();
            // Only left clicks toggle rows; other buttons go to the default handling.
            if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                int x = (int) mouseX;
                int y = (int) mouseY;
                int listX = 14;
                int listY = 34;
                int listW = this.width - 28;
                int listH = Math.max(36, this.height - 72);
                if (x >= listX && x < listX + listW && y >= listY && y < listY + listH) {
                    // The row comes from the click height: y = 74 gives (74 - 34) / 18 = 2, which
                    // selects the bone at scroll + 2.
                    int row = (y - listY) / ROW_H;
                    int idx = scroll + row;
                    // The row must be below the visible row count, which ignores the leftover
                    // strip under the last full row (6 pixels when the list is 168 tall).
                    if (row < Math.max(1, listH / ROW_H) && idx >= 0 && idx < availableBones.size()) {
                        String bone = availableBones.get(idx);
                        // remove returns false when the bone was not selected, and then it is
                        // added, so one call toggles the bone.
                        if (!selectedBones.remove(bone)) {
                            selectedBones.add(bone);
                        }
                        return true;
                    }
                }
            }
            return super.mouseClicked(event, doubleClick);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
            int listX = 14;
            int listY = 34;
            int listW = this.width - 28;
            int listH = Math.max(36, this.height - 72);
            int x = (int) mouseX;
            int y = (int) mouseY;
            if (x >= listX && x < listX + listW && y >= listY && y < listY + listH) {
                int visibleRows = Math.max(1, listH / ROW_H);
                int maxScroll = Math.max(0, availableBones.size() - visibleRows);
                // A positive amount (wheel up) moves toward the top. The result is truncated
                // toward zero, so scroll 3 with amount 0.5 becomes 2. At scroll 0 an amount of
                // -0.5 gives 0.5, which truncates to 0, so the list does not move.
                scroll = Math.max(0, Math.min(maxScroll, (int) (scroll - verticalAmount)));
                return true;
            }
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

    }
}
