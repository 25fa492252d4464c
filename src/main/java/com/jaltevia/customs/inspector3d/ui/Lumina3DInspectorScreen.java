/*
 * Hosts a full-screen 3D model and animation editor with a camera viewport, a scene-graph sidebar
 * holding a tree and a settings panel, a timeline under the viewport and a top menu bar, all
 * acting on the one InspectorSession opened in the constructor. Mouse input passes in a fixed
 * order through the menu bar, timeline, scene tree, settings panel and viewport before it reaches
 * the standard widgets. Each frame advances playback, then redraws every panel from a Layout
 * computed fresh from the current screen size. Toolbar labels are refreshed every tick from
 * session state, so changes made by shortcuts and menu actions also appear on the buttons. Camera
 * pose, scroll offsets and expanded tree nodes are written into the session's saved state on save
 * and on close, and read back once on the first init.
 */
package com.jaltevia.customs.inspector3d.ui;

import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;
import com.jaltevia.customs.inspector3d.persistence.InspectorStateDto;
import com.jaltevia.customs.inspector3d.render.InspectorCameraController;
import com.jaltevia.customs.inspector3d.render.InspectorViewportRenderer;
import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;
import com.jaltevia.customs.inspector3d.session.InspectorGizmoMode;
import com.jaltevia.customs.inspector3d.session.InspectorGizmoSpace;
import com.jaltevia.customs.inspector3d.session.InspectorPreviewSubjectMode;
import com.jaltevia.customs.inspector3d.session.InspectorSession;
import com.jaltevia.customs.inspector3d.session.InspectorSourceRef;

import java.nio.file.Paths;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Vector3f;
import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class Lumina3DInspectorScreen extends Screen {
    private final Screen parent;
    private final InspectorSourceRef sourceRef;
    private InspectorSession session;

    /**
     * The renderer and panels are created once per screen; the timeline, settings panel and
     * renderer get the session as an argument on each call, and the tree gets the session's scene
     * root on every frame.
     */
    private final InspectorCameraController cameraController = new InspectorCameraController();
    private final InspectorViewportRenderer viewportRenderer = new InspectorViewportRenderer();
    private final InspectorTopMenuBar topMenuBar = new InspectorTopMenuBar();
    private final InspectorSceneTreePanel sceneTreePanel = new InspectorSceneTreePanel();
    private final InspectorSettingsPanel settingsPanel = new InspectorSettingsPanel();
    private final InspectorTimelinePanel timelinePanel = new InspectorTimelinePanel();

    /**
     * When this field has focus, keyPressed sends plain keys to it and skips the single-key
     * hotkeys; the Ctrl shortcuts still run.
     */
    private EditBox sceneSearchField;
    private Button playPauseBtn;
    private Button stopBtn;
    private Button addKeyBtn;
    private Button deleteKeyBtn;
    private Button interpBtn;
    private Button gizmoBtn;
    private Button gizmoSpaceBtn;
    private Button coordUnitBtn;
    private Button previewBtn;
    private Button gridBtn;
    private Button doneBtn;

    /**
     * Set by a middle-button press inside the viewport and cleared by the middle-button release;
     * lastMouseX and lastMouseY hold the previous drag point so each drag step moves the camera by
     * the movement since that point.
     */
    private boolean middleDrag = false;
    private double lastMouseX;
    private double lastMouseY;

    /**
     * Guards applyLoadedState, because init runs again when the screen is rebuilt, for example on
     * a window resize, and a second apply would throw away camera and scroll changes made since
     * opening.
     */
    private boolean stateApplied = false;
    /**
     * An empty status hides the status strip; statusColor is the ARGB text color for the current
     * message.
     */
    private String status = "";
    private int statusColor = 0xFFE6F3FF;
    /**
     * Changes only the cursor readout in the toolbar row, never the model or the session.
     */
    private CoordUnit coordUnit = CoordUnit.TILES;

    public Lumina3DInspectorScreen(Screen parent, InspectorSourceRef sourceRef) {
        super(Component.literal("Lumina 3D Inspector"));
        this.parent = parent;
        this.sourceRef = sourceRef;
        // The session is opened before init runs, because init builds the button labels from
        // session state.
        this.session = InspectorSession.open(sourceRef);
    }

    @Override
    protected void init() {
        // Widget positions come from the current width and height, so a rebuild after a resize
        // places every widget again.
        Layout g = layout();
        this.topMenuBar.rebuild(this.font, 6, 3);

        // The filter sits 36 px below the sidebar top, under the 24 px "Scene Graph" header.
        this.sceneSearchField = new EditBox(this.font, g.sidebarX + 8, g.sidebarY + 36, g.sidebarW - 16, 18, Component.literal("Search"));
        this.sceneSearchField.setHint(Component.literal("Scene filter..."));
        this.sceneSearchField.setBordered(false);
        this.sceneSearchField.setTextColor(0xFFD7ECFF);
        this.sceneSearchField.setTextColorUneditable(0xFF86A8C9);
        // Every edit of the text re-filters the scene tree right away.
        this.sceneSearchField.setResponder(s -> this.sceneTreePanel.setFilter(s));
        addRenderableWidget(this.sceneSearchField);

        int fx = g.viewportX + 8;
        int fy = g.viewportY + 8;
        this.playPauseBtn = addRenderableWidget(Button.builder(Component.literal("Play"), b -> togglePlayback()).bounds(fx, fy, 46, 20).build());
        this.stopBtn = addRenderableWidget(Button.builder(Component.literal("Stop"), b -> stopPlayback()).bounds(fx + 50, fy, 46, 20).build());
        this.addKeyBtn = addRenderableWidget(Button.builder(Component.literal("+Key"), b -> addKeyAtCurrentFrame()).bounds(fx + 100, fy, 46, 20).build());
        this.deleteKeyBtn = addRenderableWidget(Button.builder(Component.literal("-Key"), b -> timelinePanel.deleteSelectedKey(session)).bounds(fx + 150, fy, 46, 20).build());
        this.interpBtn = addRenderableWidget(Button.builder(Component.literal("Interp"), b -> timelinePanel.cycleSelectedInterpolation(session)).bounds(fx + 200, fy, 52, 20).build());
        this.gizmoBtn = addRenderableWidget(Button.builder(gizmoLabel(), b -> cycleGizmoMode()).bounds(fx + 256, fy, 64, 20).build());
        this.gizmoSpaceBtn = addRenderableWidget(Button.builder(gizmoSpaceLabel(), b -> cycleGizmoSpace()).bounds(fx + 324, fy, 30, 20).build());
        // rx leaves room for the preview button (86) and the grid button (64) with a 4 px gap,
        // plus an 8 px margin: 86 + 4 + 64 + 8 = 162.
        int rx = g.viewportX + g.viewportW - 162;
        int coordUnitX = fx + 358;
        int coordUnitW = 62;
        // If the coord-unit button would run into the preview button, it shrinks, but never below
        // 44 px. Example: viewportX 8 gives fx 16 and coordUnitX 374; with viewportW 590, rx is
        // 436 and the limit is 430, and 374 + 62 = 436 is past it, so the width becomes max(44,
        // 430 - 374) = 56.
        if (coordUnitX + coordUnitW > rx - 6) {
            coordUnitW = Math.max(44, (rx - 6) - coordUnitX);
        }
        this.coordUnitBtn = addRenderableWidget(Button.builder(coordUnitLabel(), b -> cycleCoordUnit()).bounds(coordUnitX, fy, coordUnitW, 20).build());
        this.previewBtn = addRenderableWidget(Button.builder(previewLabel(), b -> togglePreviewMode()).bounds(rx, fy, 86, 20).build());
        this.gridBtn = addRenderableWidget(Button.builder(gridLabel(), b -> toggleGrid()).bounds(rx + 90, fy, 64, 20).build());

        // Done sits in the sidebar's bottom-right corner, 6 px in from the right edge and 4 px up
        // from the bottom.
        this.doneBtn = addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(g.sidebarX + g.sidebarW - 66, g.sidebarY + g.sidebarH - 24, 60, 20).build());

        if (!this.stateApplied) {
            applyLoadedState();
            this.stateApplied = true;
        }
    }

    @Override
    public void tick() {
        // Labels are refreshed here, not in the button callbacks, so a state change from any
        // source appears on the buttons within one tick.
        this.session.tick();
        updateWidgetLabels();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        Layout g = layout();
        // Playback advances once per rendered frame, before any drawing, so the viewport and the
        // timeline read the same frame.
        this.session.advancePlayback();
        InspectorCyberUi.drawBackdrop(ctx, this.width, this.height, mouseX, mouseY);
        InspectorCyberUi.drawPanel(ctx, 0, 0, this.width, g.topBarH, true);
        this.topMenuBar.render(ctx, this.font, mouseX, mouseY);

        InspectorCyberUi.drawPanel(ctx, g.viewportX, g.viewportY, g.viewportX + g.viewportW, g.viewportY + g.viewportH, true);
        InspectorCyberUi.drawStripedHeader(ctx, this.font, "Viewport", g.viewportX + 1, g.viewportY + 1, g.viewportX + g.viewportW - 1, g.viewportY + 20, 0xFF00E4FF);
        // The 3D view is inset 1 px on each side so that it stays inside the panel border.
        this.viewportRenderer.render(this.session, this.cameraController, g.viewportX + 1, g.viewportY + 1, g.viewportW - 2, g.viewportH - 2, mouseX, mouseY);
        // The readout sits in the toolbar row and shows the world position under the cursor.
        renderCursorWorldReadout(ctx, mouseX, mouseY, g);

        InspectorCyberUi.drawPanel(ctx, g.sidebarX, g.sidebarY, g.sidebarX + g.sidebarW, g.sidebarY + g.sidebarH, true);
        InspectorCyberUi.drawStripedHeader(ctx, this.font, "Scene Graph", g.sidebarX + 1, g.sidebarY + 1, g.sidebarX + g.sidebarW - 1, g.sidebarY + 24, 0xFFFF2BCF);
        InspectorCyberUi.drawTextFieldFrame(ctx, this.font, this.sceneSearchField.getX() - 1, this.sceneSearchField.getY() - 1, this.sceneSearchField.getWidth() + 2, this.sceneSearchField.getHeight() + 2, "Filter", this.sceneSearchField.isFocused());
        ctx.text(this.font, "Nodes", g.sidebarX + 10, g.sidebarY + 62, 0xFF86A8C9);
        int treeTop = g.sidebarY + 76;
        // The tree gets 58% of the sidebar height. The settings panel gets what remains below it,
        // minus the 76 px header area, 12 px of gaps and the Done button's 24 px row, so that the
        // panel, which takes every click inside it, leaves Done its clicks.
        int treeH = (int) (g.sidebarH * 0.58f);
        // The root is set again on every frame, so a model loaded through the menu appears in the
        // tree with no extra step.
        this.sceneTreePanel.setRoot(this.session.sceneRoot());
        this.sceneTreePanel.render(ctx, this.font, g.sidebarX + 8, treeTop, g.sidebarW - 16, treeH, mouseX, mouseY, this.session.selection().sceneNodeId());

        // The selected node is looked up by id on every frame; it is null when nothing is selected
        // or when the id is not in the current tree.
        com.jaltevia.customs.inspector3d.scene.InspectorSceneNode selected = findNodeById(this.session.sceneRoot(), this.session.selection().sceneNodeId());
        // Example with a 1280x720 screen: sidebarY 36 and sidebarH 684 give treeTop 112 and treeH
        // 396, so the settings panel starts at y 516 and is 720 - (112 + 396 + 36) = 176 px tall.
        this.settingsPanel.render(ctx, this.font, g.sidebarX + 8, treeTop + treeH + 8, g.sidebarW - 16, (g.sidebarY + g.sidebarH) - (treeTop + treeH + 36), this.session, mouseX, mouseY, selected);

        this.timelinePanel.render(ctx, this.font, g.timelineX, g.timelineY, g.timelineW, g.timelineH, this.session, mouseX, mouseY);

        // The strip is as wide as the text plus 16 px, but at most the viewport width minus 20;
        // text that does not fit is cut to the strip width minus 6.
        if (!this.status.isEmpty()) {
            int statusW = Math.min(g.viewportW - 20, this.font.width(this.status) + 16);
            int sx = g.viewportX + 8;
            int sy = g.viewportY + g.viewportH - 18;
            ctx.fill(sx, sy, sx + statusW, sy + 12, InspectorCyberUi.withAlpha(0xD9101626, 224));
            ctx.outline(sx, sy, statusW, 12, InspectorCyberUi.withAlpha(0xFF00E4FF, 170));
            ctx.text(this.font, this.font.plainSubstrByWidth(this.status, statusW - 6), sx + 3, sy + 2, this.statusColor);
        }
        if (this.session.model() == null) {
            ctx.text(this.font, "No model loaded in inspector source (select/open a model).", g.viewportX + 8, g.viewportY + g.viewportH - 28, 0xFFFFC15A);
        }

        // The super call comes after the panels so its widgets draw over them; the neon skins are
        // drawn last so they cover those widgets.
        super.extractRenderState(ctx, mouseX, mouseY, delta);
        renderSkinnedButtons(ctx, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // The menu bar gets the first chance at a click, so an open menu that overlaps other
        // panels receives the click.
        InspectorTopMenuBar.MenuAction action = this.topMenuBar.click(mouseX, mouseY);
        if (action != null) {
            handleMenuAction(action);
            return true;
        }
        // A click in the timeline throws away an uncommitted viewport pose edit first, so the
        // timeline then works on keyed data only.
        if (this.timelinePanel.contains(mouseX, mouseY) && this.viewportRenderer.hasPendingPreview()) {
            this.viewportRenderer.discardPendingPreview(this.session);
        }
        if (this.timelinePanel.mouseClicked(mouseX, mouseY, button, this.session)) return true;
        // The tree returns the id of the clicked node, or null when the click missed it.
        String selectedNodeId = this.sceneTreePanel.mouseClicked(mouseX, mouseY);
        if (selectedNodeId != null) {
            this.session.selection().setSceneNodeId(selectedNodeId);
            return true;
        }
        com.jaltevia.customs.inspector3d.scene.InspectorSceneNode selected = findNodeById(this.session.sceneRoot(), this.session.selection().sceneNodeId());
        // The settings panel acts on the node resolved here, which may be null.
        if (this.settingsPanel.mouseClicked(mouseX, mouseY, this.session, selected)) return true;

        Layout g = layout();
        // A gizmo drag starts only for a left click inside the viewport that is not on an active
        // toolbar button; otherwise those buttons could never be pressed, because
        // super.mouseClicked only runs after this.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && insideViewport(mouseX, mouseY, g) && !isOverViewportToolbar(mouseX, mouseY)
                && this.viewportRenderer.beginGizmoDrag(this.session, mouseX, mouseY)) return true;
        // A middle click anywhere in the viewport starts camera dragging, even over a toolbar
        // button.
        if (insideViewport(mouseX, mouseY, g) && button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE) {
            this.middleDrag = true;
            this.lastMouseX = mouseX;
            this.lastMouseY = mouseY;
            return true;
        }
        // Clicks nothing above consumed go to the standard widgets, which include the toolbar
        // buttons and the filter field.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Ending a gizmo drag comes first, so releasing the left button over the timeline does not
        // also reach the timeline.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && this.viewportRenderer.endGizmoDrag()) return true;
        if (this.middleDrag && button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE) {
            this.middleDrag = false;
            return true;
        }
        if (this.timelinePanel.mouseReleased(event, this.session)) return true;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // An active gizmo drag takes every left-button drag step before the timeline or the camera
        // sees it.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && this.viewportRenderer.dragGizmo(this.session, mouseX, mouseY)) return true;
        if (this.timelinePanel.mouseDragged(mouseX, mouseY, button, this.session)) return true;
        if (this.middleDrag) {
            // Deltas are taken from the stored last point, not from the event's deltaX and deltaY,
            // and the stored point is then moved forward.
            float dx = (float) (mouseX - this.lastMouseX);
            float dy = (float) (mouseY - this.lastMouseY);
            // Holding Shift while middle-dragging pans the camera target; without Shift the camera
            // orbits.
            if (this.minecraft.hasShiftDown()) this.cameraController.pan(dx, dy);
            else this.cameraController.orbit(dx, dy);
            this.lastMouseX = mouseX;
            this.lastMouseY = mouseY;
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        Layout g = layout();
        if (insideViewport(mouseX, mouseY, g)) {
            // The scroll amount is negated, so scrolling up (a positive amount) passes a negative
            // value to dolly. Any scroll over the viewport is used here and never reaches the
            // timeline or the tree.
            this.cameraController.dolly((float) -verticalAmount);
            return true;
        }
        if (this.timelinePanel.mouseScrolled(mouseX, mouseY, verticalAmount, this.session)) return true;
        if (this.sceneTreePanel.mouseScrolled(mouseX, mouseY, verticalAmount)) return true;
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();

        // The Ctrl shortcuts are checked before the filter-focus test, so save, undo and redo work
        // even while typing a filter.
        if (this.minecraft.hasControlDown() && keyCode == GLFW.GLFW_KEY_S) {
            saveInspectorState();
            return true;
        }
        if (this.minecraft.hasControlDown() && keyCode == GLFW.GLFW_KEY_Z) {
            this.session.history().undo();
            return true;
        }
        if (this.minecraft.hasControlDown() && keyCode == GLFW.GLFW_KEY_Y) {
            this.session.history().redo();
            return true;
        }
        // While the scene filter has focus, plain keys go to the text field instead of hotkeys.
        if (this.sceneSearchField != null && this.sceneSearchField.isFocused()) {
            return super.keyPressed(event);
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_SPACE -> {
                togglePlayback();
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                this.timelinePanel.deleteSelectedKey(this.session);
                return true;
            }
            case GLFW.GLFW_KEY_F -> {
                this.cameraController.reset();
                return true;
            }
            case GLFW.GLFW_KEY_G -> {
                this.session.setGizmoMode(InspectorGizmoMode.TRANSLATE);
                setStatus("Gizmo mode: Translate (G)", 0xFFE6F3FF);
                return true;
            }
            case GLFW.GLFW_KEY_R -> {
                this.session.setGizmoMode(InspectorGizmoMode.ROTATE);
                setStatus("Gizmo mode: Rotate (R)", 0xFFE6F3FF);
                return true;
            }
            // With Control held this block ends without returning; arrow-form cases do not fall
            // through, so the key goes on to super.keyPressed.
            case GLFW.GLFW_KEY_S -> {
                if (!this.minecraft.hasControlDown()) {
                    this.session.setGizmoMode(InspectorGizmoMode.SCALE);
                    setStatus("Gizmo mode: Scale (S)", 0xFFE6F3FF);
                    return true;
                }
            }
            // Keypad 7, 1 and 3 snap to the top, front and right views; keypad 5 toggles
            // orthographic projection.
            case GLFW.GLFW_KEY_KP_7 -> {
                this.cameraController.setTopView();
                return true;
            }
            case GLFW.GLFW_KEY_KP_1 -> {
                this.cameraController.setFrontView();
                return true;
            }
            case GLFW.GLFW_KEY_KP_3 -> {
                this.cameraController.setRightView();
                return true;
            }
            case GLFW.GLFW_KEY_KP_5 -> {
                this.cameraController.setOrtho(!this.cameraController.ortho());
                return true;
            }
            case GLFW.GLFW_KEY_INSERT -> {
                addKeyAtCurrentFrame();
                return true;
            }
            default -> {}
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // State is saved before the renderer frees its resources and before the parent screen
        // comes back.
        saveInspectorState();
        this.viewportRenderer.cleanup();
        if (this.minecraft != null) this.minecraft.gui.setScreen(this.parent);
    }

    private void togglePlayback() {
        this.session.playback().setPlaying(!this.session.playback().playing());
    }

    private void stopPlayback() {
        this.session.playback().stop();
    }

    private void addKeyAtCurrentFrame() {
        // An uncommitted viewport pose edit takes priority and is committed as keys; the timeline
        // adds a key only when there was nothing to commit.
        if (this.viewportRenderer.commitPendingPreviewAsGlobalKeys(this.session)) {
            setStatus("Committed edited bones to keyframes.", 0xFF92E29D);
            return;
        }
        this.timelinePanel.addKeyAtCurrentFrame(this.session);
    }

    private void toggleGrid() {
        this.session.setShowGrid(!this.session.showGrid());
    }

    private void togglePreviewMode() {
        // Any mode other than MANNEQUIN, including null, switches to MANNEQUIN.
        this.session.setPreviewSubjectMode(this.session.previewSubjectMode() == InspectorPreviewSubjectMode.MANNEQUIN
                ? InspectorPreviewSubjectMode.LIVE_PLAYER
                : InspectorPreviewSubjectMode.MANNEQUIN);
    }

    /**
     * Each button is null-checked because tick can run before init has created the widgets.
     */
    private void updateWidgetLabels() {
        if (this.playPauseBtn != null) {
            this.playPauseBtn.setMessage(Component.literal(this.session.playback().playing() ? "Pause" : "Play"));
        }
        if (this.gridBtn != null) {
            this.gridBtn.setMessage(gridLabel());
        }
        if (this.previewBtn != null) {
            this.previewBtn.setMessage(previewLabel());
        }
        if (this.gizmoBtn != null) {
            this.gizmoBtn.setMessage(gizmoLabel());
        }
        if (this.gizmoSpaceBtn != null) {
            this.gizmoSpaceBtn.setMessage(gizmoSpaceLabel());
        }
        if (this.coordUnitBtn != null) {
            this.coordUnitBtn.setMessage(coordUnitLabel());
        }
    }

    private Component previewLabel() {
        String mode = this.session.previewSubjectMode() == InspectorPreviewSubjectMode.MANNEQUIN ? "Mannequin" : "Live";
        return Component.literal("Preview: " + mode);
    }

    private Component gridLabel() {
        return Component.literal(this.session.showGrid() ? "Grid On" : "Grid Off");
    }

    private Component gizmoLabel() {
        return Component.literal("Gizmo:" + shortMode(this.session.gizmoMode()));
    }

    private Component gizmoSpaceLabel() {
        com.jaltevia.customs.inspector3d.session.InspectorGizmoSpace space = this.session.gizmoSpace();
        // A null space shows "L".
        String tag = space == null ? "L" : space.shortLabel();
        return Component.literal(tag);
    }

    private Component coordUnitLabel() {
        return Component.literal(this.coordUnit.label());
    }

    private static String shortMode(InspectorGizmoMode mode) {
        // A null mode is shown as Translate.
        if (mode == null) return "T";
        return switch (mode) {
            case TRANSLATE -> "T";
            case ROTATE -> "R";
            case SCALE -> "S";
        };
    }

    private void cycleGizmoMode() {
        InspectorGizmoMode current = this.session.gizmoMode();
        // A null mode counts as TRANSLATE, so the first cycle sets ROTATE.
        InspectorGizmoMode next = switch (current == null ? InspectorGizmoMode.TRANSLATE : current) {
            case TRANSLATE -> InspectorGizmoMode.ROTATE;
            case ROTATE -> InspectorGizmoMode.SCALE;
            case SCALE -> InspectorGizmoMode.TRANSLATE;
        };
        this.session.setGizmoMode(next);
        setStatus("Gizmo mode: " + next.label(), 0xFFE6F3FF);
    }

    private void cycleGizmoSpace() {
        com.jaltevia.customs.inspector3d.session.InspectorGizmoSpace current = this.session.gizmoSpace();
        // Any space other than WORLD, including null, switches to WORLD.
        com.jaltevia.customs.inspector3d.session.InspectorGizmoSpace next =
                current == com.jaltevia.customs.inspector3d.session.InspectorGizmoSpace.WORLD
                        ? com.jaltevia.customs.inspector3d.session.InspectorGizmoSpace.LOCAL
                        : com.jaltevia.customs.inspector3d.session.InspectorGizmoSpace.WORLD;
        this.session.setGizmoSpace(next);
        setStatus("Gizmo space: " + next.label(), 0xFFE6F3FF);
    }

    private void cycleCoordUnit() {
        // Toggles between the two units and reports the new one in the status strip.
        this.coordUnit = this.coordUnit == CoordUnit.TILES ? CoordUnit.METERS : CoordUnit.TILES;
        setStatus("Cursor unit: " + this.coordUnit.label(), 0xFFE6F3FF);
    }

    /**
     * Actions not listed here do nothing.
     */
    private void handleMenuAction(InspectorTopMenuBar.MenuAction action) {
        switch (action) {
            case FILE_NEW_ANIMATION -> createNewAnimation();
            case FILE_OPEN_MODEL -> openRawModel();
            case FILE_OPEN_ANIMATION -> openRawAnimation();
            case FILE_SAVE_ANIMATION_AS -> saveAnimationAs();
            case FILE_SAVE -> saveInspectorState();
            case FILE_SAVE_AS_PRESET -> saveAsPreset();
            case EDIT_UNDO -> this.session.history().undo();
            case EDIT_REDO -> this.session.history().redo();
            case VIEW_RESET_CAMERA -> this.cameraController.reset();
            case VIEW_TOGGLE_GRID -> toggleGrid();
            case VIEW_TOGGLE_PREVIEW -> togglePreviewMode();
            case PLAYBACK_TOGGLE -> togglePlayback();
            case PLAYBACK_STOP -> stopPlayback();
            default -> {}
        }
    }

    private void openRawModel() {
        String selected = openFileDialog(
                com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport.modelDialogTitle(),
                com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport.modelDialogPatterns());
        // A cancelled dialog returns null, and an empty pick is treated the same way.
        if (selected == null || selected.isBlank()) return;
        try {
            this.session.loadRawModel(Paths.get(selected));
            // The selection is cleared after a new model loads; the blank id makes findNodeById
            // return null, so no node counts as selected.
            this.session.selection().setSceneNodeId("");
            setStatus("Opened raw model: " + Paths.get(selected).getFileName(), 0xFF92E29D);
        } catch (Exception e) {
            setStatus("Failed to open model: " + e.getMessage(), 0xFFFF7777);
        }
    }

    private void openRawAnimation() {
        // The model file name is passed to the dialog helpers for the title and filter patterns;
        // it is empty when the session has no render config.
        String modelName = this.session.renderConfig() == null ? "" : this.session.renderConfig().modelFile;
        String selected = openFileDialog(
                com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport.animationDialogTitle(modelName),
                com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport.animationDialogPatterns(modelName));
        if (selected == null || selected.isBlank()) return;
        try {
            this.session.importAnimation(Paths.get(selected));
            setStatus("Imported animation: " + Paths.get(selected).getFileName(), 0xFF92E29D);
        } catch (Exception e) {
            setStatus("Failed to import animation: " + e.getMessage(), 0xFFFF7777);
        }
    }

    private void createNewAnimation() {
        // The default name is "anim_" followed by the current Unix time in seconds.
        String defaultName = "anim_" + (System.currentTimeMillis() / 1000L);
        String enteredName = TinyFileDialogs.tinyfd_inputBox("New Animation", "Animation name", defaultName);
        if (enteredName == null || enteredName.isBlank()) return;
        // fps and duration are at least 1; the length in frames is taken from the playback range
        // end.
        int fps = Math.max(1, this.session.playback().fps());
        int duration = Math.max(1, this.session.playback().rangeEnd());
        this.session.createNewAnimation(enteredName.trim(), fps, duration);
        setStatus(String.format(Locale.ROOT, "Created animation '%s' (%d fps, %d frames).", enteredName.trim(), fps, duration), 0xFF92E29D);
    }

    private void saveAnimationAs() {
        if (this.session.model() == null) {
            setStatus("No model loaded; cannot export animation.", 0xFFFF7777);
            return;
        }
        // MMD sessions always export .vmd; other sessions use the extension the session prefers.
        String ext = this.session.mmdRuntime() != null ? ".vmd" : this.session.preferredAssimpAnimationExtension();
        // Characters that file names cannot hold are replaced with underscores, for example
        // "walk/run?" becomes "walk_run_". A missing or blank clip name falls back to "animation".
        String baseName = this.session.editableClip() == null || this.session.editableClip().name() == null || this.session.editableClip().name().isBlank()
                ? "animation"
                : this.session.editableClip().name().trim().replaceAll("[\\\\/:*?\"<>|]", "_");
        // The filter takes both cases of the extension, for example "*.vmd" and "*.VMD".
        String target = saveFileDialog(
                this.session.mmdRuntime() != null ? "Export Animation (*.vmd)" : "Export Animation (*" + ext + ")",
                baseName + ext,
                new String[]{"*" + ext, "*" + ext.toUpperCase(Locale.ROOT)});
        if (target == null || target.isBlank()) return;
        try {
            this.session.exportCurrentAnimation(Paths.get(target));
            setStatus("Exported animation: " + Paths.get(target).getFileName(), 0xFF92E29D);
        } catch (Exception e) {
            setStatus("Animation export failed: " + e.getMessage(), 0xFFFF7777);
        }
    }

    private void saveInspectorState() {
        // The session's loaded-state object is updated in place with the current camera, scroll
        // and tree state, then handed back to the session to save.
        InspectorStateDto dto = this.session.loadedState();
        dto.camYaw = this.cameraController.yawDeg();
        dto.camPitch = this.cameraController.pitchDeg();
        dto.camDistance = this.cameraController.distance();
        dto.camTargetX = this.cameraController.target().x;
        dto.camTargetY = this.cameraController.target().y;
        dto.camTargetZ = this.cameraController.target().z;
        dto.camOrtho = this.cameraController.ortho();
        dto.timelineScroll = this.timelinePanel.scroll();
        dto.sceneScroll = this.sceneTreePanel.scroll();
        dto.expandedNodes = this.sceneTreePanel.snapshotExpandedNodes();
        boolean ok = this.session.saveInspectorState(dto);
        // The session reports false when it has nowhere to save, and the status strip says so in
        // red.
        setStatus(ok ? "Inspector state saved." : "Save unavailable for this session.", ok ? 0xFF92E29D : 0xFFFF7777);
    }

    private void saveAsPreset() {
        try {
            // A null preset means the session was not opened from a raw model.
            ModelPreset created = this.session.saveRawAsPreset("Lumina Inspector Preset");
            if (created == null) {
                setStatus("Save As Preset is only available for raw sessions.", 0xFFFF7777);
                return;
            }
            setStatus("Saved as preset: " + created.id, 0xFF92E29D);
        } catch (Exception e) {
            setStatus("Save As Preset failed: " + e.getMessage(), 0xFFFF7777);
        }
    }

    private void applyLoadedState() {
        InspectorStateDto dto = this.session.loadedState();
        // Without loaded state, the camera and panels keep their defaults.
        if (dto == null) return;
        this.cameraController.setYawDeg(dto.camYaw);
        this.cameraController.setPitchDeg(dto.camPitch);
        this.cameraController.setDistance(dto.camDistance);
        this.cameraController.setTarget(new org.joml.Vector3f(dto.camTargetX, dto.camTargetY, dto.camTargetZ));
        this.cameraController.setOrtho(dto.camOrtho);
        this.timelinePanel.setScroll(dto.timelineScroll);
        this.sceneTreePanel.setScroll(dto.sceneScroll);
        // Expanded nodes are applied only when the saved list has entries, so an empty list keeps
        // the tree's own expansion.
        if (dto.expandedNodes != null && !dto.expandedNodes.isEmpty()) {
            this.sceneTreePanel.applyExpandedNodes(dto.expandedNodes);
        }
    }

    private String openFileDialog(String title, String[] patterns) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The patterns are UTF-8 strings on the LWJGL memory stack, so they stay valid only
            // inside this try block, which is why the dialog call is made inside it.
            PointerBuffer filterPatterns = stack.mallocPointer(patterns.length);
            for (String pattern : patterns) {
                filterPatterns.put(stack.UTF8(pattern));
            }
            // flip sets the buffer limit to the number of patterns written, so the dialog reads
            // exactly that many.
            filterPatterns.flip();
            // The dialog opens for a single file with no filter description and returns null if
            // cancelled.
            return TinyFileDialogs.tinyfd_openFileDialog(title, "", filterPatterns, null, false);
        }
    }

    private String saveFileDialog(String title, String defaultFileName, String[] patterns) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filterPatterns = stack.mallocPointer(patterns.length);
            for (String pattern : patterns) {
                filterPatterns.put(stack.UTF8(pattern));
            }
            filterPatterns.flip();
            // The save dialog starts with defaultFileName filled in and returns null if cancelled.
            return TinyFileDialogs.tinyfd_saveFileDialog(title, defaultFileName, filterPatterns, null);
        }
    }

    private void setStatus(String status, int color) {
        // A null message becomes empty, which hides the status strip.
        this.status = status == null ? "" : status;
        this.statusColor = color;
    }

    /**
     * Each toolbar button and Done gets a fixed accent color.
     */
    private void renderSkinnedButtons(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        renderSkinnedButton(ctx, this.playPauseBtn, mouseX, mouseY, 0xFF4CFF9E);
        renderSkinnedButton(ctx, this.stopBtn, mouseX, mouseY, 0xFFFFC15A);
        renderSkinnedButton(ctx, this.addKeyBtn, mouseX, mouseY, 0xFF00E4FF);
        renderSkinnedButton(ctx, this.deleteKeyBtn, mouseX, mouseY, 0xFFFF2BCF);
        renderSkinnedButton(ctx, this.interpBtn, mouseX, mouseY, 0xFF00E4FF);
        renderSkinnedButton(ctx, this.gizmoBtn, mouseX, mouseY, 0xFF4CFF9E);
        renderSkinnedButton(ctx, this.gizmoSpaceBtn, mouseX, mouseY, 0xFF00E4FF);
        renderSkinnedButton(ctx, this.coordUnitBtn, mouseX, mouseY, 0xFFFFC15A);
        renderSkinnedButton(ctx, this.previewBtn, mouseX, mouseY, 0xFFFF2BCF);
        renderSkinnedButton(ctx, this.gridBtn, mouseX, mouseY, 0xFF00E4FF);
        renderSkinnedButton(ctx, this.doneBtn, mouseX, mouseY, 0xFFFFC15A);
    }

    private void renderCursorWorldReadout(GuiGraphicsExtractor ctx, int mouseX, int mouseY, Layout g) {
        // The readout is placed next to the toolbar, so it is not drawn before init has created
        // the buttons.
        if (this.gizmoSpaceBtn == null) return;
        // The readout starts 8 px right of the coord-unit button, or right of the gizmo-space
        // button if that button is missing.
        int x = this.coordUnitBtn != null
                ? (this.coordUnitBtn.getX() + this.coordUnitBtn.getWidth() + 8)
                : (this.gizmoSpaceBtn.getX() + this.gizmoSpaceBtn.getWidth() + 8);
        int y = this.gizmoSpaceBtn.getY() + 6;
        int maxRight = this.previewBtn != null ? (this.previewBtn.getX() - 8) : (g.viewportX + g.viewportW - 8);
        int maxW = maxRight - x;
        // Fewer than 40 px before the preview button hides the readout. Example: viewportW 600
        // puts coordUnit at 374 with width 62, so x is 444, while maxRight is 446 - 8 = 438, which
        // gives a negative width.
        if (maxW < 40) return;
        // World coordinates are asked for only while the cursor is inside the viewport; a null
        // result shows dashes in a dimmer color.
        org.joml.Vector3f ws = insideViewport(mouseX, mouseY, g)
                ? this.viewportRenderer.cursorWorldPosition(mouseX, mouseY)
                : null;
        String unitSuffix = this.coordUnit.suffix();
        // Each axis is converted from tiles to the chosen unit and printed with two decimals, for
        // example "WS X:1.25t Y:0.00t Z:-3.50t".
        String label = ws == null
                ? "WS X:-- Y:-- Z:--"
                : String.format(Locale.ROOT, "WS X:%.2f%s Y:%.2f%s Z:%.2f%s",
                this.coordUnit.fromTiles(ws.x), unitSuffix,
                this.coordUnit.fromTiles(ws.y), unitSuffix,
                this.coordUnit.fromTiles(ws.z), unitSuffix);
        // The text is cut to fit, and the backing box is the text width plus 8, but never wider
        // than maxW.
        String shown = this.font.plainSubstrByWidth(label, maxW - 8);
        int textW = this.font.width(shown);
        int boxW = Math.min(maxW, textW + 8);
        int bx = x - 3;
        int by = this.gizmoSpaceBtn.getY() + 2;
        int bh = this.gizmoSpaceBtn.getHeight() - 4;
        ctx.fill(bx, by, bx + boxW + 4, by + bh, InspectorCyberUi.withAlpha(0xD9101626, 205));
        ctx.outline(bx, by, boxW + 4, bh, InspectorCyberUi.withAlpha(0xFF00E4FF, 132));
        ctx.text(this.font, shown, x, y, ws == null ? 0xFF86A8C9 : 0xFFD7ECFF);
    }

    private void renderSkinnedButton(GuiGraphicsExtractor ctx, Button button, int mouseX, int mouseY, int accent) {
        if (button == null) return;
        int x = button.getX();
        int y = button.getY();
        int w = button.getWidth();
        int h = button.getHeight();
        // Hover uses a half-open rectangle: the left and top edges count, the right and bottom
        // edges do not.
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        InspectorCyberUi.drawNeonButton(ctx, this.font, x, y, w, h, button.getMessage().getString(), hovered, button.active, accent);
    }

    private boolean insideViewport(double x, double y, Layout g) {
        // The viewport bounds are half-open, like the hover test, so a point on the right or
        // bottom edge is outside.
        return x >= g.viewportX && x < g.viewportX + g.viewportW && y >= g.viewportY && y < g.viewportY + g.viewportH;
    }

    private boolean isOverViewportToolbar(double x, double y) {
        // Only the viewport toolbar buttons are checked; Done is in the sidebar.
        return isOverButton(this.playPauseBtn, x, y) || isOverButton(this.stopBtn, x, y) || isOverButton(this.addKeyBtn, x, y)
                || isOverButton(this.deleteKeyBtn, x, y) || isOverButton(this.interpBtn, x, y)
                || isOverButton(this.gizmoBtn, x, y) || isOverButton(this.gizmoSpaceBtn, x, y)
                || isOverButton(this.coordUnitBtn, x, y)
                || isOverButton(this.previewBtn, x, y)
                || isOverButton(this.gridBtn, x, y);
    }

    private static boolean isOverButton(Button button, double x, double y) {
        // Hidden or inactive buttons do not count, so a gizmo drag can start over them.
        if (button == null || !button.visible || !button.active) return false;
        int bx = button.getX();
        int by = button.getY();
        return x >= bx && x < bx + button.getWidth() && y >= by && y < by + button.getHeight();
    }

    private com.jaltevia.customs.inspector3d.scene.InspectorSceneNode findNodeById(com.jaltevia.customs.inspector3d.scene.InspectorSceneNode node, String id) {
        // A null root and a null or blank id both give null; this is how a cleared selection
        // resolves to no node.
        if (node == null || id == null || id.isBlank()) return null;
        if (id.equals(node.id())) return node;
        // Depth-first pre-order search; the first node with a matching id wins if ids repeat.
        for (com.jaltevia.customs.inspector3d.scene.InspectorSceneNode child : node.children()) {
            com.jaltevia.customs.inspector3d.scene.InspectorSceneNode found = findNodeById(child, id);
            if (found != null) return found;
        }
        return null;
    }

    private Layout layout() {
        int topBarH = 28;
        // Example for 1280x720: rightW is 320 and timelineH is 190, so the viewport is 936x482 at
        // (8, 36), the sidebar is 320x684 at x 952, and the timeline starts at y 526.
        int rightW = Math.max(260, this.width / 4);
        int timelineH = Math.max(190, this.height / 4);

        int viewportX = 8;
        int viewportY = topBarH + 8;
        int viewportW = Math.max(220, this.width - rightW - 24);
        int viewportH = Math.max(180, this.height - topBarH - timelineH - 20);

        int sidebarX = viewportX + viewportW + 8;
        int sidebarY = viewportY;
        int sidebarW = this.width - sidebarX - 8;
        int sidebarH = this.height - sidebarY;

        int timelineX = viewportX;
        int timelineY = viewportY + viewportH + 8;
        int timelineW = viewportW;
        // The timeline height is recomputed from the space left to the bottom edge minus 8 px, so
        // it can differ from timelineH; in the 1280x720 example it is 720 - 526 - 8 = 186, not
        // 190.
        int timelineHFinal = this.height - timelineY - 8;
        return new Layout(topBarH, viewportX, viewportY, viewportW, viewportH, sidebarX, sidebarY, sidebarW, sidebarH, timelineX, timelineY, timelineW, timelineHFinal);
    }

    /**
     * Pixel rectangles for the top bar, viewport, sidebar and timeline, rebuilt on every call to
     * layout.
     */
    private record Layout(int topBarH,
                          int viewportX,
                          int viewportY,
                          int viewportW,
                          int viewportH,
                          int sidebarX,
                          int sidebarY,
                          int sidebarW,
                          int sidebarH,
                          int timelineX,
                          int timelineY,
                          int timelineW,
                          int timelineH) {
    }

    /**
     * The unit used by the cursor readout, with a button label, a short suffix and a multiplier
     * from tiles.
     */
    private enum CoordUnit {
        TILES("Tiles", "t", 1.0f),
        METERS("Meters", "m", 1.0f);

        private final String label;
        private final String suffix;
        private final float tileToUnit;

        CoordUnit(String label, String suffix, float tileToUnit) {
            this.label = label;
            this.suffix = suffix;
            this.tileToUnit = tileToUnit;
        }

        String label() {
            return this.label;
        }

        String suffix() {
            return this.suffix;
        }

        /**
         * Multiplies a tile distance by the unit's factor; with TILES at 1.0, 2.5 tiles gives 2.5.
         */
        float fromTiles(float tiles) {
            return tiles * this.tileToUnit;
        }
    }
}
