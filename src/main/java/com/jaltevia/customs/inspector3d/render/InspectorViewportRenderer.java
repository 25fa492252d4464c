/*
 * Draws an inspector viewport into a rectangle of the game window. It shows the session's model,
 * either GPU-skinned or deformed on the CPU, an optional ground grid, and a translate, rotate or
 * scale gizmo on the selected bone, and it puts back the GL state it changes. Each render stores a
 * cursor sampling context and a gizmo context, and the mouse-facing methods read those snapshots.
 * cursorWorldPosition turns a GUI point into a world point, and beginGizmoDrag, dragGizmo and
 * endGizmoDrag turn axis drags into bone channel values, which are written through the session
 * inside one undo group. Drags made with no key selected are tracked as previews: their original
 * channel state is snapshotted so it can later be restored or baked into keys.
 */
package com.jaltevia.customs.inspector3d.render;

import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.render.GpuMesh;
import com.jaltevia.customs.fbxmoffler.render.GpuModel;
import com.jaltevia.customs.fbxmoffler.render.GpuModelCache;
import com.jaltevia.customs.fbxmoffler.render.MmdGpuModel;
import com.jaltevia.customs.fbxmoffler.render.ShaderManager;
import com.jaltevia.customs.inspector3d.session.InspectorGizmoMode;
import com.jaltevia.customs.inspector3d.session.InspectorGizmoSpace;
import com.jaltevia.customs.inspector3d.session.InspectorSession;
import com.jaltevia.customs.inspector3d.session.InspectorSourceRef;
import com.jaltevia.customs.inspector3d.session.InspectorUndoRedoStack;
import com.jaltevia.customs.inspector3d.timeline.EditableTrack;
import com.jaltevia.customs.inspector3d.timeline.TrackChannel;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class InspectorViewportRenderer {

    /**
     * Axis lengths in gizmo-local units. The translate length also sets the on-screen size target
     * that computeScreenRelativeScale scales every gizmo mode to.
     */
    private static final float TRANSLATE_AXIS_LENGTH = 0.55f;
    private static final float SCALE_AXIS_LENGTH = 0.45f;

    /**
     * Radius in gizmo-local units of the three rotate rings; the same value is used to draw them
     * and to hit-test them.
     */
    private static final float ROTATE_RING_RADIUS = 0.42f;

    /**
     * Pick tolerances in GUI pixels. The cursor must come within 9 px of an axis segment or 11 px
     * of a ring chord to pick it; the values are squared before they are compared with squared
     * distances.
     */
    private static final float AXIS_HIT_THRESHOLD_PX = 9.0f;
    private static final float ROTATE_HIT_THRESHOLD_PX = 11.0f;
    /**
     * On-screen length in pixels that the translate axis is scaled to span, whatever the camera
     * distance.
     */
    private static final float GIZMO_TARGET_AXIS_PX = 88.0f;

    /**
     * The grid lies on the ground plane (y = 0): lines one unit apart out to 10 units each way.
     */
    private static final int GRID_HALF_LINES = 10;
    private static final float GRID_STEP = 1.0f;

    /**
     * GLSL 150 pair for grid and gizmo lines. The position goes through the single uMvp matrix and
     * the vertex colour passes unchanged to the fragment. The attribute slots 0 and 1 are bound by
     * name in createLineProgram.
     */
    private static final String LINE_VERTEX_SHADER = """
            #version 150
            in vec3 aPosition;
            in vec4 aColor;
            uniform mat4 uMvp;
            out vec4 vColor;
            void main() {
                gl_Position = uMvp * vec4(aPosition, 1.0);
                vColor = aColor;
            }
            """;
    private static final String LINE_FRAGMENT_SHADER = """
            #version 150
            in vec4 vColor;
            out vec4 fragColor;
            void main() {
                fragColor = vColor;
            }
            """;

    /**
     * shaderManager is compiled lazily by render. gpuCache holds textured models keyed by
     * cacheKey. Both, and every MMD model, are released in cleanup.
     */
    private final ShaderManager shaderManager = new ShaderManager();
    private final GpuModelCache gpuCache = new GpuModelCache();
    /**
     * One dynamic GPU model per cache key, used only when the session has an MMD runtime; render
     * refills it each frame with that frame's deformed meshes.
     */
    private final Map<String, MmdGpuModel> mmdGpuCache = new ConcurrentHashMap<>();
    /**
     * GL objects for grid and gizmo lines, created on first use; -1 means not created.
     */
    private int lineProgram = -1;
    private int lineVao = 0;
    private int lineVbo = 0;

    /**
     * Viewport rectangles and matrices from the latest render, read by cursorWorldPosition. render
     * builds a new object every frame, and its identity is part of the cursor cache key.
     */
    private CursorSampleContext lastCursorSampleContext = null;

    /**
     * lastGizmoContext is the gizmo placement from the latest render, or null when no bone gizmo
     * was shown. The mouse methods pick and drag against it. The cachedCursorWorld fields remember
     * one cursorWorldPosition result for one context and one exact mouse position; a null
     * cachedCursorWorld means there is no entry.
     */
    private GizmoContext lastGizmoContext = null;
    private CursorSampleContext cachedCursorWorldContext = null;
    private double cachedCursorWorldMouseX = Double.NaN;
    private double cachedCursorWorldMouseY = Double.NaN;
    private Vector3f cachedCursorWorld = null;

    /**
     * hoveredAxis is re-picked every frame unless a drag is running. activeAxis and dragState are
     * set together in beginGizmoDrag and cleared together in endGizmoDrag, so a non-null
     * activeAxis marks a drag in progress.
     */
    private Axis hoveredAxis = null;
    private Axis activeAxis = null;
    private DragState dragState = null;
    /**
     * History of the session being dragged, so endGizmoDrag can close the drag's undo step.
     */
    private InspectorUndoRedoStack dragHistory = null;
    /**
     * First-seen channel snapshots for preview drags, keyed by bone, channel and frame. Insertion
     * order is kept so that discard and commit visit entries in the order they were first touched.
     */
    private final Map<PreviewKey, InspectorSession.ChannelSnapshot> pendingPreviewSnapshots = new LinkedHashMap<>();

    /**
     * Draws one frame into the GUI-scaled rectangle (x, y, width, height); mouseX and mouseY are
     * in the same GUI space and are used only for hover picking. Nothing happens when session or
     * camera is null or when either side is 8 or less.
     */
    public void render(InspectorSession session,
                       InspectorCameraController camera,
                       int x,
                       int y,
                       int width,
                       int height,
                       int mouseX,
                       int mouseY) {
        if (session == null || camera == null) return;
        if (width <= 8 || height <= 8) return;

        FBXModel model = session.model();
        // Compiled on first use. If compiling does not leave the manager ready, the frame still
        // clears and draws the grid, but it skips both the model and the gizmo.
        if (!shaderManager.isReady()) {
            shaderManager.compile();
        }

        boolean canDrawModel = model != null && shaderManager.isReady();
        GpuModel texturedModel = null;
        GpuMesh[] drawMeshes = null;
        Matrix4f[] skinMatrices = null;

        if (canDrawModel) {

            // Animation is applied before the skin matrices are captured, so the captured matrices
            // belong to the current editing frame.
            session.applyAnimationAtCurrentFrame();
            String cacheKey = cacheKey(session);
            texturedModel = gpuCache.get(cacheKey, model, shaderManager, session.renderConfig(), session.renderFolder());
            drawMeshes = texturedModel.meshes;
            skinMatrices = session.captureSkinMatrices();
            MmdRuntimeBundle runtime = session.mmdRuntime();
            if (runtime != null) {
                // MMD meshes are deformed on the CPU, so they are drawn with an identity skin matrix.
                FBXMesh[] frameMeshes = runtime.deformedMeshes();
                // The dynamic model is reused while the mesh count matches; update then uploads
                // this frame's deformed vertices.
                MmdGpuModel dynamic = getOrCreateMmdGpu(cacheKey, frameMeshes);
                dynamic.update(frameMeshes);
                drawMeshes = dynamic.meshes;
                skinMatrices = new Matrix4f[]{new Matrix4f()};
            }
        }

        Minecraft mc = Minecraft.getInstance();
        // No GL state has been changed yet, so returning here leaves nothing to restore.
        if (mc == null) return;

        int fbW = mc.getWindow().getWidth();
        int fbH = mc.getWindow().getHeight();
        int guiW = mc.getWindow().getGuiScaledWidth();
        int guiH = mc.getWindow().getGuiScaledHeight();
        // GUI-to-framebuffer ratios, with Math.max guarding against a zero GUI size. For example,
        // a 1920×1080 framebuffer under a 960×540 GUI gives sx = sy = 2.
        double sx = (double) fbW / Math.max(1, guiW);
        double sy = (double) fbH / Math.max(1, guiH);

        // GL viewports start at the bottom-left, so y is measured from the bottom edge. With the
        // ratios above, x=10, y=20, width=300, height=200 give vx=20, vw=600, vh=400 and vy = 1080
        // − round(220×2) = 640.
        int vx = (int) Math.round(x * sx);
        int vw = Math.max(1, (int) Math.round(width * sx));
        int vh = Math.max(1, (int) Math.round(height * sy));
        int vy = fbH - (int) Math.round((y + height) * sy);

        // Checked before the first GL call, because every call below touches the context.
        RenderSystem.assertOnRenderThread();

        // The viewport, scissor box, clear colour and scissor enable flag are saved here and put
        // back at the end of render, so the surrounding GUI drawing sees them unchanged.
        IntBuffer prevViewport = BufferUtils.createIntBuffer(4);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, prevViewport);
        IntBuffer prevScissor = BufferUtils.createIntBuffer(4);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, prevScissor);
        FloatBuffer prevClearColor = BufferUtils.createFloatBuffer(4);
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, prevClearColor);
        boolean scissorWas = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);

        // The scissor confines the clear to the viewport rectangle. Depth is cleared as well, so
        // the model's depth test and the later depth reads start from the far value.
        GL11.glViewport(vx, vy, vw, vh);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(vx, vy, vw, vh);
        GL11.glClearColor(0.055f, 0.094f, 0.133f, 1.0f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

        // The aspect ratio comes from the framebuffer rectangle. If either matrix has a NaN or
        // infinite entry, the camera is reset and both matrices are rebuilt once.
        Matrix4f view = camera.buildViewMatrix();
        Matrix4f proj = camera.buildProjectionMatrix((float) vw / Math.max(1, vh));
        if (!isFiniteMatrix(view) || !isFiniteMatrix(proj)) {
            camera.reset();
            view = camera.buildViewMatrix();
            proj = camera.buildProjectionMatrix((float) vw / Math.max(1, vh));
        }
        // proj.mul(view, dest) leaves proj untouched. vp maps world points to clip space. invVp
        // becomes null when the product cannot be inverted, and every ray-based helper then
        // returns null or NaN.
        Matrix4f vp = proj.mul(view, new Matrix4f());
        Matrix4f invVp = new Matrix4f(vp).invert();
        if (!isFiniteMatrix(invVp)) {
            invVp = null;
        }
        Matrix4f modelMatrix = buildModelMatrix(session);

        // The matrices are copied so the stored context does not change if the local matrices are
        // reused. The context holds both the GUI rectangle, for mouse mapping, and the framebuffer
        // rectangle, for glReadPixels.
        lastCursorSampleContext = new CursorSampleContext(
                new Matrix4f(vp),
                invVp == null ? null : new Matrix4f(invVp),
                x,
                y,
                width,
                height,
                vx,
                vy,
                vw,
                vh,
                (float) sx,
                (float) sy,
                fbH
        );
        // The cache belongs to the previous context object, which has just been replaced.
        invalidateCursorWorldCache();

        if (canDrawModel && texturedModel != null && drawMeshes != null && skinMatrices != null) {
            drawWithShader(texturedModel, drawMeshes, skinMatrices, modelMatrix, vp);
        }

        // The grid is drawn after the model with the depth test on, so the model hides the lines
        // behind it. Any Throwable is dropped so that the gizmo pass and the GL state restore
        // below still run.
        if (session.showGrid()) {
            try {
                drawWorldGrid(view, proj);
            } catch (Throwable ignored) {

            }
        }

        // The gizmo context is rebuilt each frame from the current selection and pose. While a
        // drag is active the dragged axis stays highlighted and no picking is done. If the gizmo
        // disappears mid-drag, for example because the selection no longer resolves to a bone, the
        // drag is ended so its undo group is closed.
        if (canDrawModel) {
            try {
                GizmoContext context = buildGizmoContext(session, model, modelMatrix, view, proj, vp, invVp, x, y, width, height);
                if (context != null) {
                    lastGizmoContext = context;
                    if (activeAxis == null) {
                        hoveredAxis = pickAxis(context, mouseX, mouseY);
                    } else {
                        hoveredAxis = activeAxis;
                    }
                    drawSelectionGizmo(context);
                } else {
                    lastGizmoContext = null;
                    if (activeAxis != null) {
                        endGizmoDrag();
                    }
                    hoveredAxis = null;
                }
            } catch (Throwable ignored) {

            }
        }

        // The scissor box is put back only when scissoring was enabled before; otherwise the test
        // is simply switched off again.
        GL11.glClearColor(prevClearColor.get(0), prevClearColor.get(1), prevClearColor.get(2), prevClearColor.get(3));
        GL11.glViewport(prevViewport.get(0), prevViewport.get(1), prevViewport.get(2), prevViewport.get(3));
        if (scissorWas) {
            GL11.glScissor(prevScissor.get(0), prevScissor.get(1), prevScissor.get(2), prevScissor.get(3));
        } else {
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }
    }

    /**
     * Releases every GL object this renderer owns and resets the mouse state. Called from another
     * thread, it queues itself onto the render thread and returns at once. The drag is ended first
     * so its undo group is closed. Pending preview snapshots are dropped without being restored.
     */
    public void cleanup() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.queueFencedTask(this::cleanup);
            return;
        }
        endGizmoDrag();
        hoveredAxis = null;
        lastCursorSampleContext = null;
        lastGizmoContext = null;
        invalidateCursorWorldCache();
        pendingPreviewSnapshots.clear();
        shaderManager.delete();
        gpuCache.deleteAll();
        mmdGpuCache.values().forEach(MmdGpuModel::delete);
        mmdGpuCache.clear();
        // The line VAO and VBO are created together with lineProgram, so the -1 check covers all
        // three.
        if (lineProgram != -1) {
            GL20.glDeleteProgram(lineProgram);
            GL30.glDeleteVertexArrays(lineVao);
            GL15.glDeleteBuffers(lineVbo);
            lineProgram = -1;
        }
    }

    /**
     * Maps a GUI point to a world point, or returns null when no render has run yet, when the
     * point lies outside the last viewport, or when called off the render thread. It tries, in
     * order: the cache, the ground plane y = 0, the depth buffer under the cursor, and finally a
     * camera-facing plane through the gizmo origin. Fresh results are returned directly; the cache
     * stores its own copy.
     */
    public Vector3f cursorWorldPosition(double mouseX, double mouseY) {
        CursorSampleContext context = lastCursorSampleContext;
        if (context == null) return null;
        if (context.viewportW() <= 0 || context.viewportH() <= 0) return null;
        if (mouseX < context.viewportX() || mouseX >= context.viewportX() + context.viewportW()) return null;
        if (mouseY < context.viewportY() || mouseY >= context.viewportY() + context.viewportH()) return null;

        // The depth path below reads GL, so calls from other threads give null even when a cached
        // value exists.
        if (!RenderSystem.isOnRenderThread()) return null;
        // A cache hit needs the very same context object and the exact same mouse coordinates, so
        // any new render or any mouse movement misses.
        if (cachedCursorWorldContext == context
                && Double.compare(cachedCursorWorldMouseX, mouseX) == 0
                && Double.compare(cachedCursorWorldMouseY, mouseY) == 0
                && cachedCursorWorld != null
                && isFiniteVector(cachedCursorWorld)) {
            return new Vector3f(cachedCursorWorld);
        }

        // Prefer the ground plane (y = 0); fall back to the depth buffer below.
        CursorRay ray = buildCursorRay(context, mouseX, mouseY);
        if (ray != null) {
            Vector3f groundHit = rayPlanePoint(ray, new Vector3f(0f, 0f, 0f), new Vector3f(0f, 1f, 0f));
            if (groundHit != null && isFiniteVector(groundHit)) {
                cacheCursorWorld(context, mouseX, mouseY, groundHit);
                return groundHit;
            }
        }

        // GUI coordinates are turned into a framebuffer pixel with its row flipped to GL's
        // bottom-left origin. For example, mouse (100.4, 50) with ratio 2 and framebuffer height
        // 1080 gives fbX=200, fbYTop=100 and fbY=979.
        int fbX = (int) Math.floor(mouseX * context.guiToFramebufferX());
        int fbYTop = (int) Math.floor(mouseY * context.guiToFramebufferY());
        int fbY = context.framebufferHeight() - 1 - fbYTop;

        if (fbX < context.framebufferViewportX()
                || fbX >= context.framebufferViewportX() + context.framebufferViewportW()) {
            return null;
        }
        if (fbY < context.framebufferViewportY()
                || fbY >= context.framebufferViewportY() + context.framebufferViewportH()) {
            return null;
        }

        // Reads a single depth sample from the currently bound framebuffer at that pixel.
        FloatBuffer depthBuffer = BufferUtils.createFloatBuffer(1);
        GL11.glReadPixels(fbX, fbY, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depthBuffer);
        float depth = depthBuffer.get(0);

        // Normalised device coordinates: the left and right edges of the viewport map to −1 and
        // +1, and the top edge maps to +1, because GUI y grows downward.
        double nx = ((mouseX - context.viewportX()) / context.viewportW()) * 2.0 - 1.0;
        double ny = 1.0 - ((mouseY - context.viewportY()) / context.viewportH()) * 2.0;
        if (!Double.isFinite(nx) || !Double.isFinite(ny)) return null;

        Matrix4f invVp = context.invViewProj();
        // Only depths strictly between 0 and 1 are unprojected; 1.0 is the cleared far value left
        // where nothing was drawn. Depth is mapped to NDC z, so 0.5 becomes 0.
        if (invVp != null && Float.isFinite(depth) && depth > 0.0f && depth < 1.0f) {
            float nz = (depth * 2.0f) - 1.0f;
            if (!Float.isFinite(nz)) return null;
            Vector4f world4 = invVp.transform(new Vector4f((float) nx, (float) ny, nz, 1.0f));
            // A w near zero would blow up the perspective divide, so the point is rejected.
            if (!Float.isFinite(world4.w) || Math.abs(world4.w) <= 1.0e-6f) return null;

            Vector3f world = new Vector3f(world4.x / world4.w, world4.y / world4.w, world4.z / world4.w);
            if (isFiniteVector(world)) {
                cacheCursorWorld(context, mouseX, mouseY, world);
                return world;
            }
        }

        // A null or non-finite fallback is not cached, so the next call with the same input tries
        // every step again.
        Vector3f fallback = fallbackCursorWorldOnViewPlane(context, mouseX, mouseY);
        if (fallback != null && isFiniteVector(fallback)) {
            cacheCursorWorld(context, mouseX, mouseY, fallback);
        }
        return fallback;
    }

    /**
     * Stores a copy, so a caller that changes the returned vector cannot change the cache. Invalid
     * input clears the cache instead of storing anything.
     */
    private void cacheCursorWorld(CursorSampleContext context, double mouseX, double mouseY, Vector3f world) {
        if (context == null || world == null || !isFiniteVector(world)) {
            invalidateCursorWorldCache();
            return;
        }
        cachedCursorWorldContext = context;
        cachedCursorWorldMouseX = mouseX;
        cachedCursorWorldMouseY = mouseY;
        cachedCursorWorld = new Vector3f(world);
    }

    private void invalidateCursorWorldCache() {
        cachedCursorWorldContext = null;
        cachedCursorWorldMouseX = Double.NaN;
        cachedCursorWorldMouseY = Double.NaN;
        cachedCursorWorld = null;
    }

    /**
     * Intersects the cursor ray with a plane facing the viewport's centre ray, or the cursor ray
     * when no centre ray can be built. The plane passes through the gizmo origin from the last
     * render, or through the world origin when there is no gizmo. This gives a world point at
     * roughly the depth of the selected bone when neither the ground nor the depth buffer gave
     * one.
     */
    private Vector3f fallbackCursorWorldOnViewPlane(CursorSampleContext context, double mouseX, double mouseY) {
        if (context == null) return null;
        CursorRay ray = buildCursorRay(context, mouseX, mouseY);
        if (ray == null || !isFiniteVector(ray.direction()) || ray.direction().lengthSquared() <= 1.0e-8f) {
            return null;
        }

        double cx = context.viewportX() + context.viewportW() * 0.5;
        double cy = context.viewportY() + context.viewportH() * 0.5;
        CursorRay centerRay = buildCursorRay(context, cx, cy);
        Vector3f planeNormal = centerRay != null
                && isFiniteVector(centerRay.direction())
                && centerRay.direction().lengthSquared() > 1.0e-8f
                ? new Vector3f(centerRay.direction()).normalize()
                : new Vector3f(ray.direction()).normalize();
        if (!isFiniteVector(planeNormal) || planeNormal.lengthSquared() <= 1.0e-8f) return null;

        Vector3f planePoint = null;
        GizmoContext gizmo = lastGizmoContext;
        if (gizmo != null) {
            planePoint = gizmo.gizmoModel().transformPosition(new Vector3f(0f, 0f, 0f));
        }
        if (planePoint == null || !isFiniteVector(planePoint)) {
            planePoint = new Vector3f(0f, 0f, 0f);
        }

        Vector3f hit = rayPlanePoint(ray, planePoint, planeNormal);
        return hit == null || !isFiniteVector(hit) ? null : hit;
    }

    /**
     * Gives the world point the bone origin would reach if it followed the cursor along one axis.
     * During a translate drag it uses the plane and start hit stored at drag start, so the readout
     * follows the drag itself. Otherwise it uses the active or hovered axis and a readout plane
     * through that axis. Returns null with no gizmo, no axis or degenerate geometry.
     */
    public Vector3f cursorTranslatedWorldPosition(double mouseX, double mouseY) {
        GizmoContext context = lastGizmoContext;
        if (context == null) return null;

        if (dragState != null && isTranslateChannel(dragState.channel()) && dragState.reference() != null) {
            Vector3f hitNow = cursorWorldPointOnPlane(context,
                    dragState.reference().originWorld(),
                    dragState.translatePlaneNormalWorld(),
                    mouseX,
                    mouseY);
            Vector3f startHit = dragState.translateStartHitWorld();
            if (hitNow == null || startHit == null
                    || !isFiniteVector(hitNow)
                    || !isFiniteVector(startHit)) {
                return null;
            }
            Vector3f worldDelta = hitNow.sub(startHit, new Vector3f());
            return translatedWorldFromCursorDelta(context, dragState.axis(), dragState.reference().originWorld(), worldDelta);
        }

        // Outside a translate drag, the active axis wins over the hovered one; with neither there
        // is nothing to read out.
        Axis axis = activeAxis != null ? activeAxis : hoveredAxis;
        if (axis == null) return null;

        AxisDragReference reference = buildAxisDragReference(context, axis);
        if (reference == null) return null;

        Vector3f planeNormal = buildReadoutPlaneNormal(context, reference, mouseX, mouseY);
        if (planeNormal == null) return null;

        Vector3f hit = cursorWorldPointOnPlane(context, reference.originWorld(), planeNormal, mouseX, mouseY);
        if (hit == null || !isFiniteVector(hit)) return null;

        Vector3f worldDelta = hit.sub(reference.originWorld(), new Vector3f());
        return translatedWorldFromCursorDelta(context, axis, reference.originWorld(), worldDelta);
    }

    /**
     * Keeps only the chosen axis's share of a world movement, measured in bone-local space, and
     * maps that share back to world. For example, if the bone matrix scales local X by 2, a world
     * delta of (3,1,0) becomes local (1.5,·,·). The X part 1.5 goes back out as world (3,0,0), and
     * the sideways motion is discarded.
     */
    private static Vector3f translatedWorldFromCursorDelta(GizmoContext context,
                                                           Axis axis,
                                                           Vector3f originWorld,
                                                           Vector3f worldDelta) {
        if (context == null || axis == null || originWorld == null || worldDelta == null) return null;
        if (!isFiniteVector(originWorld) || !isFiniteVector(worldDelta)) return null;

        float localAxisDelta = worldDeltaToLocalAxisDelta(context, axis, worldDelta);
        if (!Float.isFinite(localAxisDelta)) return null;

        Vector3f axisLocal = localAxisVector(axis).mul(localAxisDelta);
        Vector3f appliedWorld = context.modelMatrix().transformDirection(axisLocal);
        if (!isFiniteVector(appliedWorld)) return null;

        Vector3f translated = new Vector3f(originWorld).add(appliedWorld);
        return isFiniteVector(translated) ? translated : null;
    }

    /**
     * Reuse is decided only by the number of meshes. When the count changes, the old GPU model is
     * deleted before the new upload replaces it in the map.
     */
    private MmdGpuModel getOrCreateMmdGpu(String key, FBXMesh[] meshes) {
        MmdGpuModel cached = mmdGpuCache.get(key);
        if (cached != null && cached.meshes.length == meshes.length) return cached;
        if (cached != null) cached.delete();
        MmdGpuModel created = MmdGpuModel.upload(meshes);
        mmdGpuCache.put(key, created);
        return created;
    }

    /**
     * Draws each mesh with the shared skinning shader at unit 0, with depth test and back-face
     * culling on. It saves and afterwards puts back the program, the depth and cull flags, the
     * active texture unit and unit 0's texture binding. Lighting is a fixed directional light with
     * 0.45 ambient and no overlay tint.
     */
    private void drawWithShader(GpuModel texturedModel, GpuMesh[] drawMeshes, Matrix4f[] skinMatrices,
                                Matrix4f modelMatrix, Matrix4f viewProj) {
        int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        boolean depthTestWas = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cullFaceWas = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        int prevActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Unit 0 is activated before the binding is queried, so prevTexture0 really is unit 0's
        // texture and can be rebound there at the end.
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        int prevTexture0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);

        GlStateManager._enableDepthTest();
        GlStateManager._enableCull();

        shaderManager.bind();
        shaderManager.setModelMatrix(modelMatrix);
        shaderManager.setViewProjection(viewProj);
        // Normals use the inverse-transpose of the model matrix's 3×3 part, which stays correct
        // under non-uniform scale.
        shaderManager.setNormalMatrix(new Matrix3f(modelMatrix).invert().transpose());
        shaderManager.setBoneMatrices(skinMatrices);
        shaderManager.setTextureUnit(0);
        // Texturing is on when the model has at least one texture slot, even if some slots are 0.
        shaderManager.setUseTexture(texturedModel.textures.length > 0);
        shaderManager.setLightDir(-0.2f, -1.0f, -0.5f);
        shaderManager.setAmbient(0.45f, 0.45f, 0.45f);
        shaderManager.setLightLevel(1.0f);
        shaderManager.setOverlayColor(0f, 0f, 0f, 0f);

        for (int i = 0; i < drawMeshes.length; i++) {
            // Texture slots line up with mesh indices. A mesh past the end of the array, or with
            // slot 0, uses the model's default texture; for example, with 2 textures mesh index 2
            // gets the default.
            int texRaw = texturedModel.textures.length > i ? texturedModel.textures[i] : 0;
            int tex = (texRaw != 0) ? texRaw : texturedModel.defaultTexture;
            GlStateManager._bindTexture(tex);
            drawMeshes[i].draw();
        }

        // The restore runs in reverse order: program, depth, cull, then unit 0's texture before
        // the active unit is switched back.
        shaderManager.unbind();
        GlStateManager._glUseProgram(prevProgram);
        if (!depthTestWas) GlStateManager._disableDepthTest();
        if (!cullFaceWas) GlStateManager._disableCull();
        GlStateManager._bindTexture(prevTexture0);
        GlStateManager._activeTexture(prevActiveTexture);
    }

    /**
     * The lines through the origin are tinted as the X (red) and Z (blue) axes.
     */
    private void drawWorldGrid(Matrix4f view, Matrix4f proj) {
        // With 10 half lines and a step of 1 the grid spans −10 to 10, giving 21 lines in each
        // direction, 42 segments in all.
        float extent = GRID_HALF_LINES * GRID_STEP;
        drawLines(new Matrix4f(proj).mul(view), true, builder -> {
            for (int i = -GRID_HALF_LINES; i <= GRID_HALF_LINES; i++) {
                float p = i * GRID_STEP;
                // The first line runs along Z at x = p and the second along X at z = p, so each i
                // draws one line of each family.
                addLine(builder, p, 0f, -extent, p, 0f, extent, i == 0 ? 0xFF4A7FB8 : 0xFF2A3F55);
                addLine(builder, -extent, 0f, p, extent, 0f, p, i == 0 ? 0xFFB04848 : 0xFF2A3F55);
            }
        });
    }

    /**
     * Draws the lines that emit adds, transformed by mvp, with this renderer's own small GL
     * program. Like drawWithShader it draws straight into the viewport and depth buffer render()
     * set up, and puts back the GL state it changes.
     */
    private void drawLines(Matrix4f mvp, boolean depthTest, Consumer<BufferBuilder> emit) {
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.POSITION_COLOR);
        emit.accept(builder);
        // build() gives null when nothing was added.
        try (MeshData mesh = builder.build()) {
            // Returning before createLineProgram means an empty batch never creates GL objects.
            if (mesh == null) return;
            if (lineProgram == -1) createLineProgram();
            int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            int prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
            int prevBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            boolean depthTestWas = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            // The gizmo passes false so it stays visible through the model; the grid passes true.
            if (depthTest) GlStateManager._enableDepthTest();
            else GlStateManager._disableDepthTest();

            GlStateManager._glUseProgram(lineProgram);
            // The uniform location is looked up on every call; the matrix is uploaded column-major
            // without transposing.
            GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(lineProgram, "uMvp"), false, mvp.get(BufferUtils.createFloatBuffer(16)));
            GL30.glBindVertexArray(lineVao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, lineVbo);
            // The whole vertex buffer is replaced on each call with this batch's vertices.
            // GL_LINES then draws them in pairs, one segment per two vertices.
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, mesh.vertexBuffer(), GL15.GL_STREAM_DRAW);
            GL11.glDrawArrays(GL11.GL_LINES, 0, mesh.drawState().vertexCount());

            // The array buffer, VAO, program and depth flag are put back to what they were before
            // this call.
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, prevBuffer);
            GL30.glBindVertexArray(prevVao);
            GlStateManager._glUseProgram(prevProgram);
            if (depthTestWas) GlStateManager._enableDepthTest();
            else GlStateManager._disableDepthTest();
        }
    }

    /**
     * Links the line program, then builds the VAO and VBO with the POSITION_COLOR layout. If
     * linking fails it throws before any VAO or VBO exists and leaves lineProgram at −1, so the
     * next drawLines call tries again. render's try blocks catch the exception.
     */
    private void createLineProgram() {
        int program = GL20.glCreateProgram();
        int[] shaders = {
                compileLineShader(GL20.GL_VERTEX_SHADER, LINE_VERTEX_SHADER),
                compileLineShader(GL20.GL_FRAGMENT_SHADER, LINE_FRAGMENT_SHADER)
        };
        for (int shader : shaders) GL20.glAttachShader(program, shader);
        // Attribute locations only take effect at link time, so they are bound before
        // glLinkProgram.
        GL20.glBindAttribLocation(program, 0, "aPosition");
        GL20.glBindAttribLocation(program, 1, "aColor");
        GL20.glLinkProgram(program);
        // Deleting after linking only flags the shaders; the program keeps its compiled code until
        // the program itself is deleted.
        for (int shader : shaders) GL20.glDeleteShader(shader);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            throw new IllegalStateException("Inspector line shader link failed: " + log);
        }

        // The VAO records the attribute layout together with lineVbo. The previously bound VAO and
        // buffer are restored, so the caller's bindings survive.
        int prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int prevBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        lineVao = GL30.glGenVertexArrays();
        lineVbo = GL15.glGenBuffers();
        GL30.glBindVertexArray(lineVao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, lineVbo);
        // POSITION_COLOR vertices are three floats then four colour bytes: 16 bytes each.
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 16, 0L);
        GL20.glEnableVertexAttribArray(1);
        // The four colour bytes are normalised, so 255 reaches the shader as 1.0.
        GL20.glVertexAttribPointer(1, 4, GL11.GL_UNSIGNED_BYTE, true, 16, 12L);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, prevBuffer);
        GL30.glBindVertexArray(prevVao);
        // Assigned last, so lineProgram is never marked ready before its VAO and VBO exist.
        lineProgram = program;
    }

    /**
     * Returns the shader handle without reading the compile log. A source that does not compile
     * makes the link step fail, and createLineProgram reports that.
     */
    private static int compileLineShader(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        return shader;
    }

    /**
     * Splits a packed ARGB int into its bytes and adds the segment as two vertices of the same
     * colour.
     */
    private static void addLine(BufferBuilder builder,
                                float x0, float y0, float z0,
                                float x1, float y1, float z1,
                                int argb) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        builder.addVertex(x0, y0, z0).setColor(r, g, b, a);
        builder.addVertex(x1, y1, z1).setColor(r, g, b, a);
    }

    /**
     * Starts a drag on the gizmo axis under the cursor and returns false when none can start. That
     * happens with no gizmo, no picked axis, no bone target, a selected track for another bone or
     * channel, or geometry that gives no finite start value. On success it records the drag's
     * start state and opens an undo group on the session history, which endGizmoDrag closes.
     */
    public boolean beginGizmoDrag(InspectorSession session, double mouseX, double mouseY) {
        if (session == null) return false;
        GizmoContext context = lastGizmoContext;
        if (context == null) return false;

        Axis axis = pickAxis(context, mouseX, mouseY);
        if (axis == null) return false;

        // The gizmo mode and the axis pick the channel; for example, ROTATE with Y gives
        // ROTATION_Y.
        TrackChannel channel = channelForAxis(context.mode(), axis);
        if (channel == null) return false;

        if (context.boneTarget() == null || context.boneTarget().isBlank()) return false;
        EditableTrack selectedTrack = session.selectedTrack();
        // When a track is selected, the drag must target that track's bone and, if the track has a
        // channel, exactly that channel.
        if (selectedTrack != null) {
            if (!context.boneTarget().equals(selectedTrack.target())) {
                return false;
            }
            if (selectedTrack.channel() != null && selectedTrack.channel() != channel) {
                return false;
            }
        }

        // With no key selected, the drag is a preview. Its first snapshot per bone, channel and
        // frame is kept by computeIfAbsent, so later drags on the same channel keep the original
        // state.
        boolean hasSelectedKey = session.selection() != null && session.selection().keyIndex() >= 0;
        boolean previewMode = !hasSelectedKey;
        if (previewMode) {
            // Remember the original channel state so the preview can be discarded later.
            PreviewKey previewKey = new PreviewKey(context.boneTarget(), channel, context.frame());
            pendingPreviewSnapshots.computeIfAbsent(previewKey,
                    ignored -> session.captureBoneChannelSnapshot(context.boneTarget(), channel, context.frame()));
        }

        AxisDragReference reference = buildAxisDragReference(context, axis);
        if (reference == null) return false;

        // Unkeyed channels start from their default, 1 for scale and 0 for translate and rotate.
        float startValue = session.boneChannelValueAtFrame(
                context.boneTarget(),
                channel,
                context.frame(),
                defaultChannelValue(channel)
        );

        DragState state;
        // Rotation drags follow the cursor's angle around the axis. The axis parameter is unused
        // for them and stays 0.
        if (isRotationChannel(channel)) {
            float startAngle = cursorAngleRadians(context, reference, mouseX, mouseY);
            if (!Float.isFinite(startAngle)) return false;
            state = new DragState(
                    context.mode(),
                    axis,
                    channel,
                    context.boneTarget(),
                    context.frame(),
                    startValue,
                    reference,
                    0.0f,
                    startAngle,
                    previewMode,
                    null,
                    null,
                    null,
                    mouseX,
                    mouseY
            );
        } else {
            Vector3f translatePlaneNormal = null;
            Vector3f translateStartHitWorld = null;
            Vector3f translateStartCursorWorld = null;
            float startAxisParam;
            // Translate drags store a plane through the bone origin that contains the axis, the
            // cursor's hit on that plane, and the cursor's general world point. The world point
            // falls back to the plane hit when cursorWorldPosition gives nothing.
            if (isTranslateChannel(channel)) {
                translateStartCursorWorld = cursorWorldPosition(mouseX, mouseY);
                translatePlaneNormal = buildTranslateDragPlaneNormal(context, reference, mouseX, mouseY);
                translateStartHitWorld = cursorWorldPointOnPlane(context, reference.originWorld(), translatePlaneNormal, mouseX, mouseY);
                if (translateStartHitWorld == null || !isFiniteVector(translateStartHitWorld)) return false;
                if (translateStartCursorWorld == null || !isFiniteVector(translateStartCursorWorld)) {
                    translateStartCursorWorld = new Vector3f(translateStartHitWorld);
                }
                startAxisParam = cursorAxisLocalParameterOnPlane(context, reference, translatePlaneNormal, mouseX, mouseY);
            } else {
                // Scale drags measure the cursor's closest position along the axis line, in
                // gizmo-local units.
                startAxisParam = cursorAxisLocalParameter(context, reference, mouseX, mouseY);
            }
            if (!Float.isFinite(startAxisParam)) return false;
            state = new DragState(
                    context.mode(),
                    axis,
                    channel,
                    context.boneTarget(),
                    context.frame(),
                    startValue,
                    reference,
                    startAxisParam,
                    Float.NaN,
                    previewMode,
                    translatePlaneNormal == null ? null : new Vector3f(translatePlaneNormal),
                    translateStartHitWorld == null ? null : new Vector3f(translateStartHitWorld),
                    translateStartCursorWorld == null ? null : new Vector3f(translateStartCursorWorld),
                    mouseX,
                    mouseY
            );
        }

        // activeAxis, hoveredAxis and dragState are assigned together, so the next render keeps
        // highlighting this axis instead of re-picking.
        activeAxis = axis;
        hoveredAxis = axis;
        dragState = state;
        // Every value the drag writes becomes one undo step, closed in endGizmoDrag.
        dragHistory = session.history();
        dragHistory.beginGroup();
        return true;
    }

    /**
     * Applies one mouse position to the running drag and writes the resulting value at the drag's
     * bone, channel and frame. It returns false when there is no drag or gizmo, or when the
     * geometry gives a non-finite value; in that case nothing is written for this position.
     */
    public boolean dragGizmo(InspectorSession session, double mouseX, double mouseY) {
        if (session == null || dragState == null || activeAxis == null) return false;
        GizmoContext context = lastGizmoContext;
        if (context == null) return false;

        double next = dragState.startValue();
        // The angle change is wrapped into (−π, π] so a crossing of the ±π seam gives a small
        // step, and the value moves opposite to the angle. For example, start 30° with the cursor
        // moving from 0.2 to 0.7 rad gives a delta of about 28.65°, so the next value is about
        // 1.35°.
        if (isRotationChannel(dragState.channel())) {
            float angleNow = cursorAngleRadians(context, dragState.reference(), mouseX, mouseY);
            if (!Float.isFinite(angleNow)) return false;
            double deltaDeg = Math.toDegrees(normalizeRadians(angleNow - dragState.rotationStartAngleRad()));
            next = dragState.startValue() - deltaDeg;
        } else {
            float axisParam;
            if (isTranslateChannel(dragState.channel())) {
                if (dragState.axis() == Axis.Y) {
                    // The Y axis follows the mouse motion projected onto the on-screen axis.
                    float screenAxisDelta = cursorAxisDeltaFromScreenMotion(
                            context,
                            dragState.axis(),
                            dragState.startMouseX(),
                            dragState.startMouseY(),
                            mouseX,
                            mouseY
                    );
                    // The delta is counted in gizmo-local units along the on-screen axis and added
                    // to the start value.
                    axisParam = Float.isFinite(screenAxisDelta) ? dragState.startValue() + screenAxisDelta : Float.NaN;
                } else {
                    // Non-Y translate axes use the difference between the cursor's world points
                    // now and at drag start. They fall back to the drag plane's hits when either
                    // point is missing.
                    Vector3f hitNow = cursorWorldPosition(mouseX, mouseY);
                    Vector3f startHit = dragState.translateStartCursorWorld();
                    if (hitNow == null || startHit == null || !isFiniteVector(hitNow) || !isFiniteVector(startHit)) {
                        hitNow = cursorWorldPointOnPlane(context,
                                dragState.reference().originWorld(),
                                dragState.translatePlaneNormalWorld(),
                                mouseX,
                                mouseY);
                        startHit = dragState.translateStartHitWorld();
                    }
                    if (hitNow == null || startHit == null
                            || !isFiniteVector(hitNow)
                            || !isFiniteVector(startHit)) {
                        axisParam = Float.NaN;
                    }
                    else {
                        Vector3f worldDelta = hitNow.sub(startHit, new Vector3f());
                        float localAxisDelta;
                        // In LOCAL space the world motion along the axis direction is divided by
                        // the world length of one bone-local unit. For example, 1.0 world unit
                        // along an axis scaled 2 in world becomes a delta of 0.5.
                        if (session.gizmoSpace() == InspectorGizmoSpace.LOCAL) {
                            float axisWorldDelta = worldDelta.dot(dragState.reference().axisDirWorld());
                            float axisScale = Math.max(1.0e-6f, dragState.reference().modelAxisWorldLength());
                            localAxisDelta = axisWorldDelta / axisScale;
                        } else {
                            // In WORLD space the delta goes through the inverse bone matrix; a
                            // singular matrix gives NaN and the move is rejected.
                            localAxisDelta = worldDeltaToLocalAxisDelta(context, dragState.axis(), worldDelta);
                        }
                        axisParam = Float.isFinite(localAxisDelta) ? dragState.startValue() + localAxisDelta : Float.NaN;
                    }
                }
            } else {
                axisParam = cursorAxisLocalParameter(context, dragState.reference(), mouseX, mouseY);
            }
            if (!Float.isFinite(axisParam)) return false;
            // Translate parameters already include the start value. Scale uses the change in axis
            // parameter since drag start, added to the start value.
            if (isTranslateChannel(dragState.channel())) {
                next = axisParam;
            } else {
                next = dragState.startValue() + (axisParam - dragState.startAxisLocalParam());
            }
        }

        if (isScaleChannel(dragState.channel())) {
            // Scale is kept at 0.001 or above, so dragging past the origin cannot make it zero or
            // negative.
            next = Math.max(0.001, next);
        }

        hoveredAxis = activeAxis;
        // The last argument is true for drags on a selected key and false for previews.
        return session.setBoneChannelValueAtFrame(
                dragState.boneTarget(),
                dragState.channel(),
                dragState.frame(),
                next,
                !dragState.previewMode()
        );
    }

    /**
     * Ends any drag and closes the undo group opened by beginGizmoDrag. It can be called when no
     * drag is running, and returns whether one was.
     */
    public boolean endGizmoDrag() {
        boolean wasDragging = activeAxis != null;
        activeAxis = null;
        dragState = null;
        if (dragHistory != null) {
            dragHistory.endGroup();
            dragHistory = null;
        }
        return wasDragging;
    }

    public boolean hasPendingPreview() {
        return !pendingPreviewSnapshots.isEmpty();
    }

    /**
     * Restores every recorded snapshot in the order first touched, as one undo step, then clears
     * them all. Entries with a blank bone or null channel are skipped but still dropped.
     */
    public boolean discardPendingPreview(InspectorSession session) {
        if (session == null || pendingPreviewSnapshots.isEmpty()) return false;
        boolean restored = false;
        session.history().beginGroup();
        for (Map.Entry<PreviewKey, InspectorSession.ChannelSnapshot> e : pendingPreviewSnapshots.entrySet()) {
            PreviewKey key = e.getKey();
            if (key == null || key.boneTarget() == null || key.boneTarget().isBlank() || key.channel() == null) {
                continue;
            }
            // The result is true if any restore call reported true.
            restored |= session.restoreBoneChannelSnapshot(key.boneTarget(), key.channel(), key.frame(), e.getValue());
        }
        session.history().endGroup();
        pendingPreviewSnapshots.clear();
        return restored;
    }

    /**
     * Writes one key per touched bone and frame for all nine transform channels, each set to its
     * current evaluated value. Each bone and frame is processed once, however many channels were
     * previewed, and all the keys written make one undo step.
     */
    public boolean commitPendingPreviewAsGlobalKeys(InspectorSession session) {
        if (session == null || pendingPreviewSnapshots.isEmpty()) return false;
        // Used as an ordered set, so each bone and frame pair is visited once, in first-touch
        // order.
        Map<PreviewBoneFrame, Boolean> groups = new LinkedHashMap<>();
        for (PreviewKey key : pendingPreviewSnapshots.keySet()) {
            if (key == null || key.boneTarget() == null || key.boneTarget().isBlank()) continue;
            groups.put(new PreviewBoneFrame(key.boneTarget(), key.frame()), Boolean.TRUE);
        }
        boolean changed = false;
        session.history().beginGroup();
        for (PreviewBoneFrame group : groups.keySet()) {
            if (group == null || group.boneTarget() == null || group.boneTarget().isBlank()) continue;
            // Each transform channel is re-set to the value the session evaluates now, which fixes
            // the previewed values and the untouched channels alike as keys at that frame.
            for (TrackChannel channel : TrackChannel.values()) {
                if (!isTransformChannel(channel)) continue;
                float value = session.boneChannelValueAtFrame(group.boneTarget(), channel, group.frame(), defaultChannelValue(channel));
                changed |= session.setBoneChannelValueAtFrame(group.boneTarget(), channel, group.frame(), value, false);
            }
        }
        session.history().endGroup();
        pendingPreviewSnapshots.clear();
        return changed;
    }

    /**
     * Places the gizmo on the selected bone and gathers everything picking and dragging need. It
     * returns null when there are no bones, no selection, a selection that is not a valid bone, or
     * a non-finite pose. The context keeps copies of the camera matrices, the bone's space, its
     * 3×3 inverse, the mode, the bone target and the editing frame.
     */
    private static GizmoContext buildGizmoContext(InspectorSession session,
                                                  FBXModel model,
                                                  Matrix4f modelMatrix,
                                                  Matrix4f view,
                                                  Matrix4f proj,
                                                  Matrix4f viewProj,
                                                  Matrix4f invViewProj,
                                                  int viewportX,
                                                  int viewportY,
                                                  int viewportW,
                                                  int viewportH) {
        if (session == null || model == null || model.bones == null || model.bones.length == 0) return null;
        if (session.selection() == null) return null;

        // Selections that are not "bone:<index>" give −1 and so no gizmo.
        int boneIndex = parseBoneIndex(session.selection().sceneNodeId());
        if (boneIndex < 0 || boneIndex >= model.bones.length || model.bones[boneIndex] == null) return null;

        Matrix4f bonePose = resolveBonePoseMatrix(model, boneIndex);
        if (!isFiniteMatrix(bonePose)) return null;
        // localSpaceModel maps the bone's local space into world space: the model matrix applied
        // after the bone pose.
        Matrix4f localSpaceModel = new Matrix4f(modelMatrix).mul(bonePose);

        Matrix4f orientedGizmoModel;
        // WORLD gizmos keep only the bone origin's position, so their axes are the world axes.
        // LOCAL gizmos use the full bone matrix, with its rotation and scale.
        if (session.gizmoSpace() == InspectorGizmoSpace.WORLD) {

            Vector3f originWorld = localSpaceModel.transformPosition(new Vector3f(0f, 0f, 0f));
            orientedGizmoModel = new Matrix4f().translation(originWorld);
        } else {

            orientedGizmoModel = localSpaceModel;
        }

        float gizmoScale = computeScreenRelativeScale(orientedGizmoModel, viewProj, viewportX, viewportY, viewportW, viewportH);
        // The screen-relative factor is applied on top of the oriented matrix, so the gizmo keeps
        // a steady pixel size whatever the zoom and bone scale.
        Matrix4f gizmoModel = new Matrix4f(orientedGizmoModel).scale(gizmoScale);
        if (!isFiniteMatrix(gizmoModel)) return null;
        InspectorGizmoMode mode = session.gizmoMode();
        if (mode == null) mode = InspectorGizmoMode.TRANSLATE;

        String boneTarget = session.selectedBoneTarget();
        // The session's bone target wins; the bone's own name is used only when that target is
        // missing or blank.
        if ((boneTarget == null || boneTarget.isBlank()) && model.bones[boneIndex].name != null) {
            boneTarget = model.bones[boneIndex].name;
        }

        // Inverse of the bone space's 3×3 part, used to turn world deltas into bone-local deltas.
        // It is null when the determinant is too small to invert.
        Matrix3f worldToModel = new Matrix3f(localSpaceModel);
        float det = worldToModel.determinant();
        if (!Float.isFinite(det) || Math.abs(det) <= 1.0e-8f) {
            worldToModel = null;
        } else {
            worldToModel.invert();
        }

        return new GizmoContext(
                gizmoModel,
                localSpaceModel,
                worldToModel,
                new Matrix4f(view),
                new Matrix4f(proj),
                new Matrix4f(viewProj),
                invViewProj == null ? null : new Matrix4f(invViewProj),
                viewportX,
                viewportY,
                viewportW,
                viewportH,
                mode,
                boneTarget == null ? "" : boneTarget,
                Math.max(0, session.editingFrame())
        );
    }

    /**
     * Draws the gizmo of the current mode in gizmo-local space, over the model (no depth test),
     * with each axis coloured by its hover and drag state.
     */
    private void drawSelectionGizmo(GizmoContext context) {
        // The colours are read before the lambda, from the current active and hover state.
        int colorX = axisColor(Axis.X);
        int colorY = axisColor(Axis.Y);
        int colorZ = axisColor(Axis.Z);
        drawLines(new Matrix4f(context.viewProj()).mul(context.gizmoModel()), false, builder -> {
            switch (context.mode()) {
                case TRANSLATE -> drawTranslateGizmo(builder, colorX, colorY, colorZ);
                case ROTATE -> drawRotateGizmo(builder, colorX, colorY, colorZ);
                case SCALE -> drawScaleGizmo(builder, colorX, colorY, colorZ);
            }
        });
    }

    /**
     * Each mode hit-tests the shapes it draws: the translate and scale axes as segments of their
     * own lengths, and rotate as rings.
     */
    private Axis pickAxis(GizmoContext context, double mouseX, double mouseY) {
        if (context == null) return null;
        return switch (context.mode()) {
            case TRANSLATE -> pickLinearAxis(context, mouseX, mouseY, TRANSLATE_AXIS_LENGTH, AXIS_HIT_THRESHOLD_PX);
            case SCALE -> pickLinearAxis(context, mouseX, mouseY, SCALE_AXIS_LENGTH, AXIS_HIT_THRESHOLD_PX);
            case ROTATE -> pickRotateAxis(context, mouseX, mouseY, ROTATE_RING_RADIUS, ROTATE_HIT_THRESHOLD_PX);
        };
    }

    /**
     * Projects the gizmo origin and each axis tip to GUI pixels and picks the axis whose segment
     * is nearest the cursor, within the threshold. Because of <=, a later axis wins ties. For
     * example, with a 9 px threshold a segment 8 px away (64 ≤ 81) beats one 8.5 px away.
     */
    private static Axis pickLinearAxis(GizmoContext context, double mouseX, double mouseY, float axisLength, float thresholdPx) {
        Vector2f origin = projectLocalToScreen(context, 0.0f, 0.0f, 0.0f);
        if (origin == null) return null;

        Axis best = null;
        float bestSq = thresholdPx * thresholdPx;

        for (Axis axis : Axis.values()) {
            Vector3f endLocal = axisEndLocal(axis, axisLength);
            Vector2f end = projectLocalToScreen(context, endLocal.x, endLocal.y, endLocal.z);
            if (end == null) continue;

            float distSq = distanceToSegmentSq((float) mouseX, (float) mouseY, origin.x, origin.y, end.x, end.y);
            if (distSq <= bestSq) {
                bestSq = distSq;
                best = axis;
            }
        }

        return best;
    }

    /**
     * Same nearest-within-threshold rule as pickLinearAxis, measured against each ring's projected
     * outline.
     */
    private static Axis pickRotateAxis(GizmoContext context, double mouseX, double mouseY, float radius, float thresholdPx) {
        Axis best = null;
        float bestSq = thresholdPx * thresholdPx;
        for (Axis axis : Axis.values()) {
            float dSq = ringDistanceSq(context, axis, radius, 32, (float) mouseX, (float) mouseY);
            if (dSq <= bestSq) {
                bestSq = dSq;
                best = axis;
            }
        }
        return best;
    }

    /**
     * Approximates the ring by at least 8 chords, 32 here, and returns the smallest squared pixel
     * distance to any of them. Chords that cannot be projected are skipped. If all are skipped the
     * result is infinity, which never passes the threshold.
     */
    private static float ringDistanceSq(GizmoContext context, Axis axis, float radius, int segments, float mouseX, float mouseY) {
        float best = Float.POSITIVE_INFINITY;
        int seg = Math.max(8, segments);
        for (int i = 0; i < seg; i++) {
            float a0 = (float) (Math.PI * 2.0 * i / seg);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / seg);
            Vector3f p0 = ringPoint(axis, radius, a0);
            Vector3f p1 = ringPoint(axis, radius, a1);
            Vector2f s0 = projectLocalToScreen(context, p0.x, p0.y, p0.z);
            Vector2f s1 = projectLocalToScreen(context, p1.x, p1.y, p1.z);
            if (s0 == null || s1 == null) continue;
            float dSq = distanceToSegmentSq(mouseX, mouseY, s0.x, s0.y, s1.x, s1.y);
            if (dSq < best) best = dSq;
        }
        return best;
    }

    /**
     * Each axis's ring lies in the plane perpendicular to that axis. Angle 0 points along the
     * ring's reference vector; for example, the X ring at angle 0 is (0, r, 0).
     */
    private static Vector3f ringPoint(Axis axis, float radius, float angle) {
        float c = (float) Math.cos(angle) * radius;
        float s = (float) Math.sin(angle) * radius;
        return switch (axis) {
            case X -> new Vector3f(0f, c, s);
            case Y -> new Vector3f(c, 0f, s);
            case Z -> new Vector3f(c, s, 0f);
        };
    }

    private static Vector3f axisEndLocal(Axis axis, float length) {
        return switch (axis) {
            case X -> new Vector3f(length, 0f, 0f);
            case Y -> new Vector3f(0f, length, 0f);
            case Z -> new Vector3f(0f, 0f, length);
        };
    }

    /**
     * Builds the world-space frame a drag on one axis is measured in. It holds the gizmo origin,
     * the unit axis direction, the world length of one gizmo-local unit and of one bone-local unit
     * (1 when degenerate), and two unit vectors perpendicular to the axis. Those two are the
     * ring's angle-zero reference, made perpendicular to the axis, and the tangent axis × ref,
     * which cursorAngleRadians uses as its x and y.
     */
    private static AxisDragReference buildAxisDragReference(GizmoContext context, Axis axis) {
        if (context == null || axis == null) return null;

        Vector3f origin = context.gizmoModel().transformPosition(new Vector3f(0f, 0f, 0f));
        if (!isFiniteVector(origin)) return null;

        Vector3f axisWorld = context.gizmoModel().transformDirection(localAxisVector(axis));
        float axisScale = axisWorld.length();
        if (!Float.isFinite(axisScale) || axisScale <= 1.0e-6f) return null;
        Vector3f axisDir = axisWorld.div(axisScale);

        Vector3f modelAxisWorld = context.modelMatrix().transformDirection(new Vector3f(localAxisVector(axis)));
        float modelAxisScale = modelAxisWorld.length();
        if (!Float.isFinite(modelAxisScale) || modelAxisScale <= 1.0e-6f) {
            modelAxisScale = 1.0f;
        }

        Vector3f refWorld = context.gizmoModel().transformDirection(ringReferenceLocalVector(axis));
        float refDot = refWorld.dot(axisDir);
        // Removes the reference's component along the axis so it is exactly perpendicular. When
        // little is left, any stable perpendicular is used instead.
        refWorld.sub(new Vector3f(axisDir).mul(refDot));
        if (!Float.isFinite(refWorld.x) || !Float.isFinite(refWorld.y) || !Float.isFinite(refWorld.z) || refWorld.lengthSquared() <= 1.0e-6f) {
            refWorld = safePerpendicular(axisDir);
        } else {
            refWorld.normalize();
        }

        Vector3f tangentWorld = new Vector3f(axisDir).cross(refWorld, new Vector3f());
        // The cross product is checked again; if it is too short, the reference is rebuilt from a
        // fresh perpendicular so ref, tangent and axis stay mutually perpendicular.
        if (tangentWorld.lengthSquared() <= 1.0e-6f) {
            tangentWorld = safePerpendicular(axisDir);
            refWorld = new Vector3f(tangentWorld).cross(axisDir, new Vector3f()).normalize();
            tangentWorld = new Vector3f(axisDir).cross(refWorld, new Vector3f());
        }
        tangentWorld.normalize();

        if (!isFiniteVector(tangentWorld) || !isFiniteVector(refWorld)) return null;
        return new AxisDragReference(origin, axisDir, axisScale, modelAxisScale, refWorld, tangentWorld);
    }

    /**
     * Returns where along the axis line the cursor ray passes closest, in gizmo-local units. For
     * example, a closest point 0.2 world units along an axis whose gizmo unit is 0.5 world units
     * long gives 0.4.
     */
    private static float cursorAxisLocalParameter(GizmoContext context,
                                                  AxisDragReference reference,
                                                  double mouseX,
                                                  double mouseY) {
        CursorRay ray = buildCursorRay(context, mouseX, mouseY);
        if (ray == null || reference == null) return Float.NaN;

        float worldParam = closestAxisWorldParameter(ray.origin(), ray.direction(), reference.originWorld(), reference.axisDirWorld());
        if (!Float.isFinite(worldParam)) return Float.NaN;

        float unitScale = Math.max(1.0e-6f, reference.axisUnitWorldLength());
        return worldParam / unitScale;
    }

    /**
     * Like cursorAxisLocalParameter, but it projects the cursor's hit on the given plane onto the
     * axis. It falls back to the closest-line method when no usable normal is given.
     */
    private static float cursorAxisLocalParameterOnPlane(GizmoContext context,
                                                         AxisDragReference reference,
                                                         Vector3f planeNormalWorld,
                                                         double mouseX,
                                                         double mouseY) {
        if (planeNormalWorld == null || planeNormalWorld.lengthSquared() <= 1.0e-8f) {
            return cursorAxisLocalParameter(context, reference, mouseX, mouseY);
        }
        if (reference == null) return Float.NaN;
        Vector3f hit = cursorWorldPointOnPlane(context, reference.originWorld(), planeNormalWorld, mouseX, mouseY);
        if (hit == null) return Float.NaN;
        Vector3f delta = hit.sub(reference.originWorld(), new Vector3f());
        float worldParam = delta.dot(reference.axisDirWorld());
        if (!Float.isFinite(worldParam)) return Float.NaN;
        float unitScale = Math.max(1.0e-6f, reference.axisUnitWorldLength());
        return worldParam / unitScale;
    }

    /**
     * Hits the cursor ray against a plane given by a point and a normal; it returns null for
     * missing or non-finite input or a normal of near-zero length.
     */
    private static Vector3f cursorWorldPointOnPlane(GizmoContext context,
                                                    Vector3f planePointWorld,
                                                    Vector3f planeNormalWorld,
                                                    double mouseX,
                                                    double mouseY) {
        if (context == null || planePointWorld == null || planeNormalWorld == null) return null;
        if (!isFiniteVector(planePointWorld) || !isFiniteVector(planeNormalWorld) || planeNormalWorld.lengthSquared() <= 1.0e-8f) {
            return null;
        }
        CursorRay ray = buildCursorRay(context, mouseX, mouseY);
        if (ray == null) return null;
        Vector3f hit = rayPlanePoint(ray, planePointWorld, planeNormalWorld);
        if (hit == null || !isFiniteVector(hit)) return null;
        return hit;
    }

    /**
     * Chooses the plane normal for a translate drag. It tries, in order, axis × cursor ray, axis ×
     * viewport centre ray, the reference's rotation tangent, and finally any stable perpendicular.
     * Whatever is chosen then has its axis component removed, so the plane always contains the
     * drag axis.
     */
    private static Vector3f buildTranslateDragPlaneNormal(GizmoContext context,
                                                          AxisDragReference reference,
                                                          double mouseX,
                                                          double mouseY) {
        if (context == null || reference == null) return null;
        Vector3f axisDir = new Vector3f(reference.axisDirWorld());
        if (!isFiniteVector(axisDir) || axisDir.lengthSquared() <= 1.0e-8f) return null;
        axisDir.normalize();

        Vector3f planeNormal = null;
        CursorRay rayAtCursor = buildCursorRay(context, mouseX, mouseY);
        if (rayAtCursor != null) {

            Vector3f n = new Vector3f(axisDir).cross(rayAtCursor.direction(), new Vector3f());
            if (n.lengthSquared() > 1.0e-8f && isFiniteVector(n)) {
                planeNormal = n.normalize();
            }
        }

        if (planeNormal == null) {
            double cx = context.viewportX() + context.viewportW() * 0.5;
            double cy = context.viewportY() + context.viewportH() * 0.5;
            CursorRay centerRay = buildCursorRay(context, cx, cy);
            if (centerRay != null) {
                Vector3f n = new Vector3f(axisDir).cross(centerRay.direction(), new Vector3f());
                if (n.lengthSquared() > 1.0e-8f && isFiniteVector(n)) {
                    planeNormal = n.normalize();
                }
            }
        }

        if (planeNormal == null) {
            planeNormal = new Vector3f(reference.rotationTangentWorld());
        }
        if (!isFiniteVector(planeNormal) || planeNormal.lengthSquared() <= 1.0e-8f) {
            planeNormal = safePerpendicular(axisDir);
        }

        float dot = planeNormal.dot(axisDir);
        planeNormal.sub(new Vector3f(axisDir).mul(dot));
        if (!isFiniteVector(planeNormal) || planeNormal.lengthSquared() <= 1.0e-8f) {
            planeNormal = safePerpendicular(axisDir);
        } else {
            planeNormal.normalize();
        }
        return planeNormal;
    }

    /**
     * Uses the cursor ray direction minus its component along the axis, which gives the plane
     * through the axis that faces the ray most directly. Looking straight down the axis leaves
     * nothing after the subtraction, so a stable perpendicular is used.
     */
    private static Vector3f buildReadoutPlaneNormal(GizmoContext context,
                                                    AxisDragReference reference,
                                                    double mouseX,
                                                    double mouseY) {
        if (context == null || reference == null) return null;
        Vector3f axisDir = new Vector3f(reference.axisDirWorld());
        if (!isFiniteVector(axisDir) || axisDir.lengthSquared() <= 1.0e-8f) return null;
        axisDir.normalize();

        CursorRay ray = buildCursorRay(context, mouseX, mouseY);
        if (ray == null || !isFiniteVector(ray.direction()) || ray.direction().lengthSquared() <= 1.0e-8f) {
            double cx = context.viewportX() + context.viewportW() * 0.5;
            double cy = context.viewportY() + context.viewportH() * 0.5;
            ray = buildCursorRay(context, cx, cy);
            if (ray == null || !isFiniteVector(ray.direction()) || ray.direction().lengthSquared() <= 1.0e-8f) {
                return safePerpendicular(axisDir);
            }
        }

        Vector3f planeNormal = new Vector3f(ray.direction());
        float parallelComponent = planeNormal.dot(axisDir);
        planeNormal.sub(new Vector3f(axisDir).mul(parallelComponent));
        if (!isFiniteVector(planeNormal) || planeNormal.lengthSquared() <= 1.0e-8f) {
            planeNormal = safePerpendicular(axisDir);
        } else {
            planeNormal.normalize();
        }
        return planeNormal;
    }

    /**
     * Intersects the cursor ray with the plane perpendicular to the axis at the gizmo origin, and
     * measures the hit's angle with atan2 in the reference and tangent basis, giving a value in
     * (−π, π]. It returns NaN when the hit lies on the axis or no ray can be built.
     */
    private static float cursorAngleRadians(GizmoContext context,
                                            AxisDragReference reference,
                                            double mouseX,
                                            double mouseY) {
        CursorRay ray = buildCursorRay(context, mouseX, mouseY);
        if (ray == null || reference == null) return Float.NaN;

        Vector3f hit = rayPlanePoint(ray, reference.originWorld(), reference.axisDirWorld());
        if (hit == null) return Float.NaN;

        Vector3f radial = hit.sub(reference.originWorld(), new Vector3f());
        float axial = radial.dot(reference.axisDirWorld());
        radial.sub(new Vector3f(reference.axisDirWorld()).mul(axial));
        if (radial.lengthSquared() <= 1.0e-6f) return Float.NaN;
        radial.normalize();

        float x = radial.dot(reference.rotationRefWorld());
        float y = radial.dot(reference.rotationTangentWorld());
        if (!Float.isFinite(x) || !Float.isFinite(y)) return Float.NaN;
        return (float) Math.atan2(y, x);
    }

    /**
     * Unprojects the cursor's NDC point at z = −1 and z = +1 through the inverse view-projection.
     * The ray starts on the near plane and points at the far point with unit length. It returns
     * null when there is no inverse, when the viewport is empty, or when either w is near zero.
     */
    private static CursorRay buildCursorRay(CursorSampleContext context, double mouseX, double mouseY) {
        if (context == null
                || context.viewportW() <= 0
                || context.viewportH() <= 0
                || context.invViewProj() == null) {
            return null;
        }
        double nx = ((mouseX - context.viewportX()) / context.viewportW()) * 2.0 - 1.0;
        double ny = 1.0 - ((mouseY - context.viewportY()) / context.viewportH()) * 2.0;
        if (!Double.isFinite(nx) || !Double.isFinite(ny)) return null;

        Matrix4f invVp = context.invViewProj();
        Vector4f near4 = invVp.transform(new Vector4f((float) nx, (float) ny, -1.0f, 1.0f));
        Vector4f far4 = invVp.transform(new Vector4f((float) nx, (float) ny, 1.0f, 1.0f));
        if (Math.abs(near4.w) < 1.0e-6f || Math.abs(far4.w) < 1.0e-6f) return null;

        Vector3f near = new Vector3f(near4.x / near4.w, near4.y / near4.w, near4.z / near4.w);
        Vector3f far = new Vector3f(far4.x / far4.w, far4.y / far4.w, far4.z / far4.w);
        Vector3f dir = far.sub(near, new Vector3f());
        if (dir.lengthSquared() <= 1.0e-9f) return null;
        dir.normalize();

        if (!isFiniteVector(near) || !isFiniteVector(dir)) return null;
        return new CursorRay(near, dir);
    }

    /**
     * Same construction as the CursorSampleContext overload, with the viewport and inverse matrix
     * read from a GizmoContext.
     */
    private static CursorRay buildCursorRay(GizmoContext context, double mouseX, double mouseY) {
        if (context == null
                || context.viewportW() <= 0
                || context.viewportH() <= 0
                || context.invViewProj() == null) {
            return null;
        }
        double nx = ((mouseX - context.viewportX()) / context.viewportW()) * 2.0 - 1.0;
        double ny = 1.0 - ((mouseY - context.viewportY()) / context.viewportH()) * 2.0;
        if (!Double.isFinite(nx) || !Double.isFinite(ny)) return null;

        Matrix4f invVp = context.invViewProj();
        Vector4f near4 = invVp.transform(new Vector4f((float) nx, (float) ny, -1.0f, 1.0f));
        Vector4f far4 = invVp.transform(new Vector4f((float) nx, (float) ny, 1.0f, 1.0f));
        if (Math.abs(near4.w) < 1.0e-6f || Math.abs(far4.w) < 1.0e-6f) return null;

        Vector3f near = new Vector3f(near4.x / near4.w, near4.y / near4.w, near4.z / near4.w);
        Vector3f far = new Vector3f(far4.x / far4.w, far4.y / far4.w, far4.z / far4.w);
        Vector3f dir = far.sub(near, new Vector3f());
        if (dir.lengthSquared() <= 1.0e-9f) return null;
        dir.normalize();

        if (!isFiniteVector(near) || !isFiniteVector(dir)) return null;
        return new CursorRay(near, dir);
    }

    /**
     * Closest-point parameter between two lines with unit directions: t = (e − b·d)/(1 − b²),
     * where b is the cosine between them. When the lines are near parallel it returns e, the ray
     * origin's projection onto the axis.
     */
    private static float closestAxisWorldParameter(Vector3f rayOrigin,
                                                   Vector3f rayDir,
                                                   Vector3f axisOrigin,
                                                   Vector3f axisDir) {
        Vector3f w0 = rayOrigin.sub(axisOrigin, new Vector3f());
        float b = rayDir.dot(axisDir);
        float d = rayDir.dot(w0);
        float e = axisDir.dot(w0);
        float denom = 1.0f - b * b;
        if (Math.abs(denom) <= 1.0e-6f) {

            return e;
        }
        return (e - b * d) / denom;
    }

    /**
     * Returns origin + t·direction with t = n·(P − O)/(n·d). t may be negative, so a point behind
     * the ray origin can be returned. When the ray is near parallel to the plane, it returns the
     * ray origin moved along the normal onto the plane, which lands on the plane only for a unit
     * normal.
     */
    private static Vector3f rayPlanePoint(CursorRay ray, Vector3f planePoint, Vector3f planeNormal) {
        float denom = planeNormal.dot(ray.direction());
        Vector3f toPlane = planePoint.sub(ray.origin(), new Vector3f());
        if (Math.abs(denom) <= 1.0e-6f) {

            float dist = planeNormal.dot(toPlane);
            return ray.origin().fma(dist, planeNormal, new Vector3f());
        }
        float t = planeNormal.dot(toPlane) / denom;
        if (!Float.isFinite(t)) return null;
        return ray.origin().fma(t, ray.direction(), new Vector3f());
    }

    private static Vector3f localAxisVector(Axis axis) {
        return switch (axis) {
            case X -> new Vector3f(1f, 0f, 0f);
            case Y -> new Vector3f(0f, 1f, 0f);
            case Z -> new Vector3f(0f, 0f, 1f);
        };
    }

    /**
     * Moves the world delta into bone-local space with the stored inverse 3×3 and returns the
     * chosen component. It returns NaN when the bone space could not be inverted.
     */
    private static float worldDeltaToLocalAxisDelta(GizmoContext context, Axis axis, Vector3f worldDelta) {
        if (context == null || axis == null || worldDelta == null || !isFiniteVector(worldDelta)) return Float.NaN;
        Matrix3f worldToLocal = context.worldToModelMatrix();
        if (worldToLocal == null) return Float.NaN;
        Vector3f localDelta = worldToLocal.transform(new Vector3f(worldDelta));
        if (!isFiniteVector(localDelta)) return Float.NaN;
        return switch (axis) {
            case X -> localDelta.x;
            case Y -> localDelta.y;
            case Z -> localDelta.z;
        };
    }

    /**
     * Projects the mouse's movement since drag start onto the on-screen direction of the axis,
     * then divides by the pixel length of one gizmo-local unit. For example, a tip 40 px above the
     * origin with the mouse 20 px higher gives 20/40 = 0.5.
     */
    private static float cursorAxisDeltaFromScreenMotion(GizmoContext context,
                                                         Axis axis,
                                                         double startMouseX,
                                                         double startMouseY,
                                                         double mouseX,
                                                         double mouseY) {
        if (context == null || axis == null) return Float.NaN;

        Vector2f origin = projectLocalToScreen(context, 0.0f, 0.0f, 0.0f);
        if (origin == null) return Float.NaN;

        Vector3f axisLocalUnit = axisEndLocal(axis, 1.0f);
        Vector2f axisTip = projectLocalToScreen(context, axisLocalUnit.x, axisLocalUnit.y, axisLocalUnit.z);
        if (axisTip == null) return Float.NaN;

        Vector2f axisScreen = axisTip.sub(origin, new Vector2f());
        float unitPx = axisScreen.length();
        if (!Float.isFinite(unitPx) || unitPx <= 1.0e-5f) return Float.NaN;
        axisScreen.div(unitPx);

        Vector2f mouseDelta = new Vector2f(
                (float) (mouseX - startMouseX),
                (float) (mouseY - startMouseY)
        );
        float signedPx = mouseDelta.dot(axisScreen);
        if (!Float.isFinite(signedPx)) return Float.NaN;
        return signedPx / unitPx;
    }

    /**
     * Angle-zero direction of each ring; it matches ringPoint at angle 0.
     */
    private static Vector3f ringReferenceLocalVector(Axis axis) {
        return switch (axis) {
            case X -> new Vector3f(0f, 1f, 0f);
            case Y -> new Vector3f(1f, 0f, 0f);
            case Z -> new Vector3f(1f, 0f, 0f);
        };
    }

    /**
     * Crosses the axis with world up, or with world X when the axis is within about 25° of up, so
     * the cross product cannot vanish. For example, axis (0,1,0) takes X and gives (0,0,1). If
     * both attempts fail it tries Z, and then returns (1,0,0).
     */
    private static Vector3f safePerpendicular(Vector3f axisDir) {
        Vector3f basis = Math.abs(axisDir.y) < 0.9f ? new Vector3f(0f, 1f, 0f) : new Vector3f(1f, 0f, 0f);
        Vector3f out = basis.cross(axisDir, new Vector3f());
        if (out.lengthSquared() <= 1.0e-6f) {
            out = new Vector3f(0f, 0f, 1f).cross(axisDir, new Vector3f());
        }
        if (out.lengthSquared() <= 1.0e-6f) return new Vector3f(1f, 0f, 0f);
        return out.normalize();
    }

    private static boolean isFiniteVector(Vector3f v) {
        return v != null && Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z);
    }

    /**
     * Averages the projected pixel length of the three unit axes and returns the factor that makes
     * the translate axis span GIZMO_TARGET_AXIS_PX. The target is 88/0.55 = 160 px per unit, so a
     * current 320 px per unit gives 0.5. The result is clamped to [0.01, 100] and is 1 when
     * nothing projects.
     */
    private static float computeScreenRelativeScale(Matrix4f gizmoModel,
                                                    Matrix4f viewProj,
                                                    int viewportX,
                                                    int viewportY,
                                                    int viewportW,
                                                    int viewportH) {
        if (!isFiniteMatrix(gizmoModel) || !isFiniteMatrix(viewProj)) return 1.0f;

        Vector3f originWorld = gizmoModel.transformPosition(new Vector3f(0f, 0f, 0f));
        Vector2f originScreen = projectWorldToScreen(viewProj, viewportX, viewportY, viewportW, viewportH, originWorld);
        if (originScreen == null) return 1.0f;

        float totalPx = 0.0f;
        int samples = 0;
        for (Axis axis : Axis.values()) {
            Vector3f endWorld = gizmoModel.transformPosition(localAxisVector(axis));
            Vector2f endScreen = projectWorldToScreen(viewProj, viewportX, viewportY, viewportW, viewportH, endWorld);
            if (endScreen == null) continue;
            float px = originScreen.distance(endScreen);
            if (!Float.isFinite(px) || px <= 1.0e-4f) continue;
            totalPx += px;
            samples++;
        }
        if (samples <= 0) return 1.0f;

        float currentPxPerUnit = totalPx / samples;
        float targetPxPerUnit = GIZMO_TARGET_AXIS_PX / Math.max(1.0e-4f, TRANSLATE_AXIS_LENGTH);
        float scale = targetPxPerUnit / Math.max(1.0e-4f, currentPxPerUnit);
        if (!Float.isFinite(scale)) return 1.0f;
        return Math.max(0.01f, Math.min(100.0f, scale));
    }

    private static Vector2f projectLocalToScreen(GizmoContext context, float lx, float ly, float lz) {
        if (context == null) return null;
        Vector3f world = context.gizmoModel().transformPosition(new Vector3f(lx, ly, lz));
        return projectWorldToScreen(context.viewProj(), context.viewportX(), context.viewportY(), context.viewportW(), context.viewportH(), world);
    }

    /**
     * Projects a world point to GUI pixels inside the viewport, flipping y because GUI y grows
     * downward. For example, NDC (0.5, 0.5) in a viewport at (10, 20) sized 300×200 lands at (235,
     * 70). Points with NDC z beyond ±1.25 return null.
     */
    private static Vector2f projectWorldToScreen(Matrix4f viewProj,
                                                 int viewportX,
                                                 int viewportY,
                                                 int viewportW,
                                                 int viewportH,
                                                 Vector3f world) {
        if (viewProj == null || world == null || viewportW <= 0 || viewportH <= 0) return null;

        Vector4f clip = viewProj.transform(new Vector4f(world, 1.0f));
        if (!Float.isFinite(clip.x) || !Float.isFinite(clip.y) || !Float.isFinite(clip.z) || !Float.isFinite(clip.w)) return null;
        if (Math.abs(clip.w) < 1.0e-6f) return null;

        float invW = 1.0f / clip.w;
        float ndcX = clip.x * invW;
        float ndcY = clip.y * invW;
        float ndcZ = clip.z * invW;

        if (ndcZ < -1.25f || ndcZ > 1.25f) return null;

        float sx = viewportX + (ndcX * 0.5f + 0.5f) * viewportW;
        float sy = viewportY + (1.0f - (ndcY * 0.5f + 0.5f)) * viewportH;
        if (!Float.isFinite(sx) || !Float.isFinite(sy)) return null;
        return new Vector2f(sx, sy);
    }

    /**
     * Squared distance from a point to a segment, with the projection clamped to the segment's
     * ends. For example, (5,5) to the segment (0,0)–(10,0) gives t = 0.5 and 25. A zero-length
     * segment measures to its start point.
     */
    private static float distanceToSegmentSq(float px, float py, float ax, float ay, float bx, float by) {
        float abx = bx - ax;
        float aby = by - ay;
        float apx = px - ax;
        float apy = py - ay;
        float denom = abx * abx + aby * aby;
        if (denom <= 1.0e-6f) {
            float dx = px - ax;
            float dy = py - ay;
            return dx * dx + dy * dy;
        }
        float t = (apx * abx + apy * aby) / denom;
        if (t < 0f) t = 0f;
        else if (t > 1f) t = 1f;
        float qx = ax + abx * t;
        float qy = ay + aby * t;
        float dx = px - qx;
        float dy = py - qy;
        return dx * dx + dy * dy;
    }

    /**
     * The dragged axis is brightened more than a hovered one, and an axis that is both counts as
     * dragged.
     */
    private int axisColor(Axis axis) {
        int base = switch (axis) {
            case X -> 0xFFFF5A5A;
            case Y -> 0xFF68FF8B;
            case Z -> 0xFF6CB5FF;
        };
        if (axis == activeAxis) return brighten(base, 0.74f);
        if (axis == hoveredAxis) return brighten(base, 0.42f);
        return base;
    }

    /**
     * Moves each colour channel toward 255 by the fraction amount, clamped to [0,1], and leaves
     * alpha as it is. For example, a channel of 100 with amount 0.5 becomes 177.
     */
    private static int brighten(int argb, float amount) {
        float t = Math.max(0.0f, Math.min(1.0f, amount));
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        r = clampColor((int) (r + (255 - r) * t));
        g = clampColor((int) (g + (255 - g) * t));
        b = clampColor((int) (b + (255 - b) * t));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int clampColor(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /**
     * A fixed mapping: each of the three gizmo modes times three axes names one of nine
     * TrackChannel values.
     */
    private static TrackChannel channelForAxis(InspectorGizmoMode mode, Axis axis) {
        if (mode == null || axis == null) return null;
        return switch (mode) {
            case TRANSLATE -> switch (axis) {
                case X -> TrackChannel.POSITION_X;
                case Y -> TrackChannel.POSITION_Y;
                case Z -> TrackChannel.POSITION_Z;
            };
            case ROTATE -> switch (axis) {
                case X -> TrackChannel.ROTATION_X;
                case Y -> TrackChannel.ROTATION_Y;
                case Z -> TrackChannel.ROTATION_Z;
            };
            case SCALE -> switch (axis) {
                case X -> TrackChannel.SCALE_X;
                case Y -> TrackChannel.SCALE_Y;
                case Z -> TrackChannel.SCALE_Z;
            };
        };
    }

    /**
     * Value assumed for a channel with no keys: 1 for scale, 0 for everything else, including
     * null.
     */
    private static float defaultChannelValue(TrackChannel channel) {
        if (channel == null) return 0f;
        return isScaleChannel(channel) ? 1f : 0f;
    }

    private static boolean isTransformChannel(TrackChannel channel) {
        if (channel == null) return false;
        return switch (channel) {
            case POSITION_X, POSITION_Y, POSITION_Z,
                    ROTATION_X, ROTATION_Y, ROTATION_Z,
                    SCALE_X, SCALE_Y, SCALE_Z -> true;
            default -> false;
        };
    }

    private static boolean isScaleChannel(TrackChannel channel) {
        return channel == TrackChannel.SCALE_X
                || channel == TrackChannel.SCALE_Y
                || channel == TrackChannel.SCALE_Z;
    }

    private static boolean isRotationChannel(TrackChannel channel) {
        return channel == TrackChannel.ROTATION_X
                || channel == TrackChannel.ROTATION_Y
                || channel == TrackChannel.ROTATION_Z;
    }

    private static boolean isTranslateChannel(TrackChannel channel) {
        return channel == TrackChannel.POSITION_X
                || channel == TrackChannel.POSITION_Y
                || channel == TrackChannel.POSITION_Z;
    }

    /**
     * Wraps an angle into (−π, π]; for example, 3.5 becomes about −2.783. It loops, so very large
     * inputs take many steps.
     */
    private static double normalizeRadians(double radians) {
        double out = radians;
        while (out <= -Math.PI) out += Math.PI * 2.0;
        while (out > Math.PI) out -= Math.PI * 2.0;
        return out;
    }

    /**
     * Each axis is a shaft plus two arrowhead strokes from the tip, going back 0.10 and sideways
     * ±0.05 in one plane.
     */
    private static void drawTranslateGizmo(BufferBuilder builder, int colorX, int colorY, int colorZ) {
        float len = TRANSLATE_AXIS_LENGTH;
        float head = 0.10f;
        addLine(builder, 0f, 0f, 0f, len, 0f, 0f, colorX);
        addLine(builder, len, 0f, 0f, len - head, head * 0.5f, 0f, colorX);
        addLine(builder, len, 0f, 0f, len - head, -head * 0.5f, 0f, colorX);

        addLine(builder, 0f, 0f, 0f, 0f, len, 0f, colorY);
        addLine(builder, 0f, len, 0f, head * 0.5f, len - head, 0f, colorY);
        addLine(builder, 0f, len, 0f, -head * 0.5f, len - head, 0f, colorY);

        addLine(builder, 0f, 0f, 0f, 0f, 0f, len, colorZ);
        addLine(builder, 0f, 0f, len, 0f, head * 0.5f, len - head, colorZ);
        addLine(builder, 0f, 0f, len, 0f, -head * 0.5f, len - head, colorZ);
    }

    /**
     * Each axis ends in a square outline 0.12 on a side centred on its tip; X and Y lie in the XY
     * plane and Z in the YZ plane.
     */
    private static void drawScaleGizmo(BufferBuilder builder, int colorX, int colorY, int colorZ) {
        float len = SCALE_AXIS_LENGTH;
        float box = 0.06f;

        addLine(builder, 0f, 0f, 0f, len, 0f, 0f, colorX);
        addLine(builder, len - box, -box, 0f, len + box, -box, 0f, colorX);
        addLine(builder, len + box, -box, 0f, len + box, box, 0f, colorX);
        addLine(builder, len + box, box, 0f, len - box, box, 0f, colorX);
        addLine(builder, len - box, box, 0f, len - box, -box, 0f, colorX);

        addLine(builder, 0f, 0f, 0f, 0f, len, 0f, colorY);
        addLine(builder, -box, len - box, 0f, -box, len + box, 0f, colorY);
        addLine(builder, -box, len + box, 0f, box, len + box, 0f, colorY);
        addLine(builder, box, len + box, 0f, box, len - box, 0f, colorY);
        addLine(builder, box, len - box, 0f, -box, len - box, 0f, colorY);

        addLine(builder, 0f, 0f, 0f, 0f, 0f, len, colorZ);
        addLine(builder, 0f, -box, len - box, 0f, -box, len + box, colorZ);
        addLine(builder, 0f, -box, len + box, 0f, box, len + box, colorZ);
        addLine(builder, 0f, box, len + box, 0f, box, len - box, colorZ);
        addLine(builder, 0f, box, len - box, 0f, -box, len - box, colorZ);
    }

    private static void drawRotateGizmo(BufferBuilder builder, int colorX, int colorY, int colorZ) {
        int segments = 32;
        drawRing(builder, ROTATE_RING_RADIUS, segments, Axis.X, colorX);
        drawRing(builder, ROTATE_RING_RADIUS, segments, Axis.Y, colorY);
        drawRing(builder, ROTATE_RING_RADIUS, segments, Axis.Z, colorZ);
    }

    /**
     * The last chord ends at angle 2π, so the ring closes on its starting point; segments below 8
     * are raised to 8.
     */
    private static void drawRing(BufferBuilder builder, float radius, int segments, Axis axis, int color) {
        int seg = Math.max(8, segments);
        for (int i = 0; i < seg; i++) {
            float a0 = (float) (Math.PI * 2.0 * i / seg);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / seg);
            Vector3f p0 = ringPoint(axis, radius, a0);
            Vector3f p1 = ringPoint(axis, radius, a1);
            addLine(builder, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z, color);
        }
    }

    /**
     * Parses the integer after "bone:"; for example, "bone:12" gives 12. Text that is not a number
     * gives −1, and a negative number passes through for the caller's range check to reject.
     */
    private static int parseBoneIndex(String sceneNodeId) {
        if (sceneNodeId == null || !sceneNodeId.startsWith("bone:")) return -1;
        try {
            return Integer.parseInt(sceneNodeId.substring("bone:".length()));
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Removes the global-inverse factor on the left of the skin matrix and the bone offset on its
     * right, giving a matrix that places bone-local points in model space. The result is
     * non-finite when either matrix cannot be inverted, and the caller rejects it.
     */
    private static Matrix4f resolveBonePoseMatrix(FBXModel model, int boneIndex) {
        Bone bone = model.bones[boneIndex];
        Matrix4f invGlobalInverse = new Matrix4f(model.globalInverseTransform).invert();
        Matrix4f invOffset = new Matrix4f(bone.offsetMatrix).invert();
        return invGlobalInverse.mul(new Matrix4f(bone.skinMatrix)).mul(invOffset);
    }

    private enum Axis {
        X, Y, Z
    }

    /**
     * The first rectangle is in GUI-scaled coordinates, for mouse mapping. The framebuffer
     * rectangle and height serve pixel reads, and the two ratios convert GUI units to framebuffer
     * pixels.
     */
    private record CursorSampleContext(
            Matrix4f viewProj,
            Matrix4f invViewProj,
            int viewportX,
            int viewportY,
            int viewportW,
            int viewportH,
            int framebufferViewportX,
            int framebufferViewportY,
            int framebufferViewportW,
            int framebufferViewportH,
            float guiToFramebufferX,
            float guiToFramebufferY,
            int framebufferHeight) {
    }

    /**
     * gizmoModel includes the screen-relative scale. modelMatrix is the bone's local-to-world
     * matrix without it. worldToModelMatrix is that matrix's 3×3 inverse, or null when singular.
     */
    private record GizmoContext(
            Matrix4f gizmoModel,
            Matrix4f modelMatrix,
            Matrix3f worldToModelMatrix,
            Matrix4f view,
            Matrix4f proj,
            Matrix4f viewProj,
            Matrix4f invViewProj,
            int viewportX,
            int viewportY,
            int viewportW,
            int viewportH,
            InspectorGizmoMode mode,
            String boneTarget,
            int frame) {
    }

    /**
     * axisUnitWorldLength is the world length of one gizmo-local unit along the axis;
     * modelAxisWorldLength is the world length of one bone-local unit.
     */
    private record AxisDragReference(
            Vector3f originWorld,
            Vector3f axisDirWorld,
            float axisUnitWorldLength,
            float modelAxisWorldLength,
            Vector3f rotationRefWorld,
            Vector3f rotationTangentWorld) {
    }

    /**
     * Everything captured at drag start. rotationStartAngleRad is NaN for linear drags. The
     * translate vectors are null unless a translate channel is being dragged.
     */
    private record DragState(
            InspectorGizmoMode mode,
            Axis axis,
            TrackChannel channel,
            String boneTarget,
            int frame,
            float startValue,
            AxisDragReference reference,
            float startAxisLocalParam,
            float rotationStartAngleRad,
            boolean previewMode,
            Vector3f translatePlaneNormalWorld,
            Vector3f translateStartHitWorld,
            Vector3f translateStartCursorWorld,
            double startMouseX,
            double startMouseY) {
    }

    private record CursorRay(Vector3f origin, Vector3f direction) {
    }

    private record PreviewKey(String boneTarget, TrackChannel channel, int frame) {
    }

    private record PreviewBoneFrame(String boneTarget, int frame) {
    }

    /**
     * Uniform scale, then the up-axis correction, then the configured X, Y and Z rotations. JOML
     * multiplies on the right, so a vertex is rotated about Z first and the up-axis correction
     * comes last. The Z-up correction of −90° about X turns +Z into +Y, and the X-up one of 90°
     * about Z turns +X into +Y.
     */
    private static Matrix4f buildModelMatrix(InspectorSession session) {
        Matrix4f out = new Matrix4f();
        if (session.renderConfig() == null) return out;
        float s = session.renderConfig().effectiveScale();
        out.scale(s, s, s);
        switch (session.renderConfig().upAxis) {
            case Z -> out.rotate(com.mojang.math.Axis.XP.rotationDegrees(-90));
            case X -> out.rotate(com.mojang.math.Axis.ZP.rotationDegrees(90));
            default -> {
            }
        }
        if (session.renderConfig().rotationX != 0f) out.rotate(com.mojang.math.Axis.XP.rotationDegrees(session.renderConfig().rotationX));
        if (session.renderConfig().rotationY != 0f) out.rotate(com.mojang.math.Axis.YP.rotationDegrees(session.renderConfig().rotationY));
        if (session.renderConfig().rotationZ != 0f) out.rotate(com.mojang.math.Axis.ZP.rotationDegrees(session.renderConfig().rotationZ));
        return out;
    }

    /**
     * Presets key by domain and id, for example "preset:item:<id>"; raw models key by file path.
     * Sessions with neither share the single key "inspector".
     */
    private static String cacheKey(InspectorSession session) {
        if (session.preset() != null) {
            String domain = "player";
            if (session.sourceRef() != null && session.sourceRef().mode() == InspectorSourceRef.SourceMode.PRESET) {
                domain = session.sourceRef().presetDomain() == InspectorSourceRef.PresetDomain.ITEM ? "item" : "player";
            }
            return "preset:" + domain + ":" + session.preset().id;
        }
        if (session.sourceRef() != null && session.sourceRef().modelPath() != null) {
            return "raw:" + session.sourceRef().modelPath();
        }
        return "inspector";
    }

    /**
     * True only when the matrix is non-null and all sixteen entries are finite; render and the
     * gizmo builder use it to catch NaN or infinite camera and pose matrices.
     */
    private static boolean isFiniteMatrix(Matrix4f m) {
        return m != null
                && Float.isFinite(m.m00()) && Float.isFinite(m.m01()) && Float.isFinite(m.m02()) && Float.isFinite(m.m03())
                && Float.isFinite(m.m10()) && Float.isFinite(m.m11()) && Float.isFinite(m.m12()) && Float.isFinite(m.m13())
                && Float.isFinite(m.m20()) && Float.isFinite(m.m21()) && Float.isFinite(m.m22()) && Float.isFinite(m.m23())
                && Float.isFinite(m.m30()) && Float.isFinite(m.m31()) && Float.isFinite(m.m32()) && Float.isFinite(m.m33());
    }
}
