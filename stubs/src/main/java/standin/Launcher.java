/*
 * Stands in for the mod loader and the game so that the mods on the class path run without either.
 * start calls the main entrypoints, then builds the server level and the local player, then calls
 * the client entrypoints and joins a client level that the server fills block by block. main
 * passes each input line to act until quit or the end of input, then stop saves the block entities
 * and the saved data. Server and client run on one thread, and each tick runs one after the other
 * and draws one frame.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_26;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in host (not Fabric and not Minecraft): does the loader's and the game's part and no more. It reads each
 * fabric.mod.json on the class path, creates and calls the entrypoints, plays one flat world with the local player
 * on an integrated server, and reads host actions from standard input, one a line (see the README).
 */
public final class Launcher {
    private static final UUID LOCAL_PLAYER = UUID.fromString("00000000-0000-0000-0000-00000000cafe");

    private final Minecraft client = Minecraft.getInstance();
    private final IntegratedServer server =
        new IntegratedServer(FabricLoader.getInstance().getConfigDir().getParent().resolve("world"));
    private ServerPlayer serverPlayer;
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> blockEntityRenderers = new HashMap<>();
    private final Runnable solidPassEnd = solidPassEndHook();
    private final RenderLayer presetLayer = presetLayer();
    private final Method putUuid = renderStateBridgePut("UuidBridge", UUID.class);
    private final Method putEntityId = renderStateBridgePut("EntityIdBridge", int.class);
    private final Map<Object, Method> renderEntityHooks = renderEntityHooks();
    private Vec3 walk = Vec3.ZERO;
    private String walkFlag = "";
    private boolean thirdPerson;
    private long lastTickNanos = System.nanoTime();

    public static void main(String[] args) throws IOException {
        Launcher host = new Launcher();
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (!host.act(line.trim())) {
                break;
            }
        }
        host.stop();
    }

    /** Loads the mods, starts the server and the client, and joins the world. */
    public void start() throws IOException {
        if (client.getWindow().createGlContext()) {
            System.out.println("GL context: " + GL11.glGetString(GL11.GL_VERSION));
        } else {
            System.out.println("no display: no GL context, so no frames are rendered");
        }
        Registry.class.getName();
        Blocks.AIR.getClass();
        List<JsonObject> mods = readModJsons();
        for (JsonObject mod : mods) {
            for (String entry : entrypoints(mod, "main")) {
                ModInitializer init = create(entry, ModInitializer.class);
                if (init != null) {
                    init.onInitialize();
                }
            }
        }

        redirectVillagerBrainTicks();

        // The server level and its player exist before any client entrypoint runs, unlike the
        // game, where client initializers run at startup with no world loaded.
        ServerLevel serverLevel = server.overworld();
        if (Files.exists(savedBlockEntities())) {
            serverLevel.loadBlockEntities(savedBlockEntities());
        }
        serverPlayer = new class_3222(serverLevel, LOCAL_PLAYER);
        serverPlayer.setPos(0.5D, 64.0D, 0.5D);
        serverLevel.addFreshEntity(serverPlayer);
        server.getPlayerList().getPlayers().add(serverPlayer);

        for (JsonObject mod : mods) {
            for (String entry : entrypoints(mod, "client")) {
                ClientModInitializer init = create(entry, ClientModInitializer.class);
                if (init != null) {
                    init.onInitializeClient();
                }
            }
        }
        ClientLifecycleEvents.CLIENT_STARTED.listeners().forEach(l -> l.onClientStarted(client));

        class_638 clientLevel = new class_638();
        client.level = clientLevel;
        client.player = new LocalPlayer(clientLevel, LOCAL_PLAYER);
        client.player.setId(serverPlayer.getId());
        client.field_1687 = clientLevel;
        client.field_1724 = client.player;
        client.player.setPos(0.5D, 64.0D, 0.5D);
        clientLevel.addFreshEntity(client.player);
        serverPlayer.setClient(ClientPlayNetworking::receive);
        ClientPlayNetworking.connect(serverPlayer);
        serverLevel.getChunkSource().setClientSync(this::syncToClient);
        serverLevel.blocks().keySet().forEach(this::syncToClient);
        ClientPacketListener connection = new ClientPacketListener();
        client.setConnection(connection, server);
        // The packet sender passed to JOIN listeners is null here, unlike Fabric, which passes a
        // working sender. ServerPlayConnectionEvents.JOIN never fires on joining. Only its
        // DISCONNECT fires, in stop.
        ClientPlayConnectionEvents.JOIN.listeners().forEach(l -> l.onPlayReady(connection, null, client));
        client.runTasks();
        System.out.println("started: " + mods.size() + " mod(s), world joined as " + LOCAL_PLAYER);
    }

    /** Leaves the world and stops the client; the mods save what they keep. */
    public void stop() {
        // No server lifecycle events fire here, neither on start nor on stop, unlike Fabric's
        // SERVER_STARTING to SERVER_STOPPED sequence.
        ServerPlayConnectionEvents.DISCONNECT.listeners()
            .forEach(l -> l.onPlayDisconnect(new ServerGamePacketListenerImpl(serverPlayer), server));
        ClientPlayNetworking.connect(null);
        ClientLifecycleEvents.CLIENT_STOPPING.listeners().forEach(l -> l.onClientStopping(client));
        client.setConnection(null, null);
        try {
            server.overworld().saveBlockEntities(savedBlockEntities());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ((class_3218) server.overworld()).method_17983().save();
        System.out.println("stopped");
    }

    /**
     * Mixins are compiled, not applied, here, so the host plays the one mixin hook the villagers need when the overhaul
     * is in the build: VillagerEntityVillagersOverhaulMixin's redirect of a villager's brain tick to the overhaul's
     * villager tick.
     */
    private static void redirectVillagerBrainTicks() {
        Method villagerTick;
        try {
            villagerTick = Class.forName("com.jaltevia.customs.villagersoverhaul.VillagersOverhaulBootstrap")
                .getMethod("onVillagerTick", class_1646.class);
        } catch (ReflectiveOperationException e) {
            return;
        }
        class_1646.brainTickRedirect = villager -> {
            try {
                villagerTick.invoke(null, villager);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("villager tick failed", e.getCause());
            }
        };
    }

    /**
     * Mixins are compiled, not applied, here, so the host plays the hook FeatureRenderDispatcherPreparedFrameMixin adds
     * at the end of the frame's solid feature pass, when the mod is in the build: its queued raw OpenGL draws run.
     */
    private static Runnable solidPassEndHook() {
        Method executeSolidPass;
        try {
            executeSolidPass = Class.forName("com.jaltevia.customs.fbxmoffler.render.DeferredRawGlRenderQueue")
                .getMethod("executeSolidPass");
        } catch (ReflectiveOperationException e) {
            return () -> { };
        }
        return () -> {
            try {
                executeSolidPass.invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("deferred raw OpenGL draws failed", e.getCause());
            }
        };
    }

    /** The server world's saved block entities (a plain JSON file in the world folder). */
    private Path savedBlockEntities() {
        return server.getWorldPath(LevelResource.ROOT).resolve("block_entities.json");
    }

    private List<JsonObject> readModJsons() throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            String id = mod.get("id").getAsString();
            FabricLoader.getInstance().addMod(new ModContainer(id, rootOf(url)));
            System.out.println("mod " + id + " " + mod.get("version").getAsString());
            if (mod.has("mixins")) {
                for (JsonElement config : mod.getAsJsonArray("mixins")) {
                    String name = config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString()
                        : config.getAsString();
                    reportMixinConfig(name);
                }
            }
            mods.add(mod);
        }
        return mods;
    }

    private static Path rootOf(URL modJson) {
        try {
            Path file = Path.of(modJson.toURI());
            // A fabric.mod.json inside a jar has no default file system path, so its mod root
            // falls back to the working directory. Fabric would give the jar's own root.
            return file.getParent();
        } catch (URISyntaxException | IllegalArgumentException | java.nio.file.FileSystemNotFoundException e) {
            return Path.of(".");
        }
    }

    /**
     * Mixins are compiled, not applied, here: the host reads each config, says what it lists and names the listed
     * classes the class path lacks.
     */
    private static void reportMixinConfig(String name) throws IOException {
        URL url = Launcher.class.getClassLoader().getResource(name);
        if (url == null) {
            System.out.println("mixin config " + name + ": missing");
            return;
        }
        JsonObject config;
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        StringBuilder sides = new StringBuilder();
        List<String> missing = new ArrayList<>();
        for (String side : new String[]{"mixins", "client", "server"}) {
            int count = config.has(side) ? config.getAsJsonArray(side).size() : 0;
            sides.append(' ').append(side).append('=').append(count);
            for (int i = 0; i < count; i++) {
                String mixin = pkg + "." + config.getAsJsonArray(side).get(i).getAsString();
                if (Launcher.class.getClassLoader().getResource(mixin.replace('.', '/') + ".class") == null) {
                    missing.add(mixin);
                }
            }
        }
        System.out.println("mixin config " + name + " (package " + pkg + "):" + sides);
        if (!missing.isEmpty()) {
            System.out.println("mixin config " + name + ": not on the class path: " + String.join(", ", missing));
        }
    }

    private static List<String> entrypoints(JsonObject mod, String kind) {
        List<String> out = new ArrayList<>();
        if (mod.has("entrypoints") && mod.getAsJsonObject("entrypoints").has(kind)) {
            for (JsonElement e : mod.getAsJsonObject("entrypoints").getAsJsonArray(kind)) {
                // The object form's language adapter is ignored here. The value must name a class,
                // and Fabric's Class::member form is not supported.
                out.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
            }
        }
        return out;
    }

    /**
     * A class that is missing from the build is reported and skipped, so the other mods still
     * start. Fabric instead fails the launch when an entrypoint cannot be loaded. Only a public
     * no-argument constructor is used.
     */
    private static <T> T create(String className, Class<T> type) {
        try {
            Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
            System.out.println("entrypoint " + className + " (" + type.getSimpleName() + ")");
            return type.cast(instance);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            System.out.println("entrypoint " + className + " is not in this build (" + e.getMessage() + ")");
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create entrypoint " + className, e);
        }
    }

    /** The server's chunk sync: the client's copy of the block and of its block entity's update packet. */
    private void syncToClient(BlockPos pos) {
        ServerLevel serverLevel = server.overworld();
        client.level.setBlock(pos, serverLevel.getBlockState(pos), 0);
        BlockEntity serverSide = serverLevel.getBlockEntity(pos);
        BlockEntity clientSide = client.level.getBlockEntity(pos);
        if (serverSide != null && clientSide != null
            && serverSide.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet) {
            clientSide.loadWithComponents(new ValueInput(packet.tag()));
        }
    }

    /** One host action; false for quit. */
    public boolean act(String line) {
        String[] a = line.split("\\s+");
        try {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "quit" -> {
                    return false;
                }
                case "key" -> key(a[1]);
                case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "screen" -> printScreen();
                case "world" -> printWorld();
                case "click" -> click(line.substring(line.indexOf(' ') + 1));
                case "mouse" -> mouse(Double.parseDouble(a[1]), Double.parseDouble(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 0);
                case "drag" -> drag(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                case "scroll" -> requireScreen().mouseScrolled(Double.parseDouble(a[1]), Double.parseDouble(a[2]), 0.0D, Double.parseDouble(a[3]));
                case "type" -> type(Integer.parseInt(a[1]), line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "");
                case "use" -> use(pos(a, 1));
                case "place" -> place(pos(a, 1), a[4]);
                case "spawn" -> spawn(a[1], Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]),
                    a.length > 5 ? a[5] : null);
                case "hold" -> hold(a[1]);
                case "move" -> {
                    walk = new Vec3(Double.parseDouble(a[1]), 0.0D, Double.parseDouble(a[2]));
                    walkFlag = a.length > 3 ? a[3] : "";
                }
                case "dialog" -> answerDialog(line.substring(line.indexOf(' ') + 1));
                case "shot" -> shot(a[1]);
                default -> System.out.println("unknown action: " + a[0]);
            }
        } catch (RuntimeException | IOException e) {
            System.out.println("error: " + e);
        }
        return true;
    }

    /**
     * Queues TEXT as the answer of the next native dialog the mod opens: LWJGL's tinyfd runs the desktop's zenity,
     * whose stand-in (stubs/bin/zenity, on the PATH) reads the queue.
     */
    private static void answerDialog(String text) {
        Path queue = Path.of("run", "dialog_answers");
        try {
            Files.createDirectories(queue.getParent());
            Files.writeString(queue, text + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    /**
     * A press and release of a GLFW key, the keys before it in a chord such as LEFT_CONTROL+S held down as modifiers:
     * to the open screen, else to the key mappings; then a tick.
     */
    private void key(String chord) {
        String[] names = chord.split("\\+");
        int modifiers = 0;
        for (int i = 0; i < names.length - 1; i++) {
            modifiers |= modifierBit(glfwKey(names[i]));
        }
        int code = glfwKey(names[names.length - 1]);
        client.setHeldModifiers(modifiers);
        Screen screen = client.gui.screen();
        if (screen != null) {
            KeyEvent event = new KeyEvent(code, 0, modifiers);
            screen.keyPressed(event);
            if (client.gui.screen() == screen) {
                screen.keyReleased(event);
            }
        } else {
            // F5 switches between first and third person only. The game cycles through three
            // views, including third person from the front.
            thirdPerson ^= code == GLFW.GLFW_KEY_F5;
            for (KeyMapping mapping : KeyMappingHelper.mappings()) {
                if (mapping.keyCode() == code) {
                    mapping.click();
                }
            }
        }
        client.setHeldModifiers(0);
        tick(1);
    }

    private static int modifierBit(int key) {
        return switch (key) {
            case GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> GLFW.GLFW_MOD_SHIFT;
            case GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL -> GLFW.GLFW_MOD_CONTROL;
            case GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT -> GLFW.GLFW_MOD_ALT;
            default -> throw new IllegalArgumentException("not a modifier key: " + key);
        };
    }

    private static int glfwKey(String name) {
        try {
            return org.lwjgl.glfw.GLFW.class.getField("GLFW_KEY_" + name.toUpperCase(Locale.ROOT)).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("unknown GLFW key name " + name);
        }
    }

    /** N ticks at the game's pace, 20 a second. */
    private void tick(int count) {
        // Only the END tick events fire, never Fabric's START_SERVER_TICK or START_CLIENT_TICK.
        // The server and client share this thread, whereas the game runs an integrated server on
        // its own thread. Exactly one frame follows each tick, rather than frames running at their
        // own rate.
        for (int i = 0; i < count; i++) {
            LockSupport.parkNanos(lastTickNanos + 50_000_000L - System.nanoTime());
            lastTickNanos = System.nanoTime();
            tickLevel(server.overworld());
            walk(serverPlayer);
            ServerTickEvents.END_SERVER_TICK.listeners().forEach(l -> l.onEndTick(server));
            server.advanceTick();
            client.runTasks();
            tickLevel(client.level);
            walk(client.player);
            if (client.gui.screen() != null) {
                client.gui.screen().tick();
            }
            ClientTickEvents.END_CLIENT_TICK.listeners().forEach(l -> l.onEndTick(client));
            renderFrame();
        }
    }

    /**
     * One frame on the render thread (none without a GL context): the fenced tasks; the level render events, with
     * the block entities' submits drawn (then the solid pass's end hook) before AFTER_SOLID_FEATURES and the rest
     * after BEFORE_GIZMOS; the HUD
     * elements; the open screen. The camera is at the local player's eyes.
     */
    private void renderFrame() {
        if (!RenderSystem.isOnRenderThread()) {
            return;
        }
        RenderSystem.executePendingTasks();
        GL11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        Window window = client.getWindow();
        // The field of view and the depth range are fixed here, unlike the game, which takes them
        // from the options and the render distance.
        client.gameRenderer.mainCamera().setup(client.player, thirdPerson, new Matrix4f().setPerspective(
            (float) Math.toRadians(70.0D), (float) window.getWidth() / window.getHeight(), 0.05F, 1024.0F));
        SubmitNodeStorage storage = new SubmitNodeStorage();
        LevelRenderContext context = new LevelRenderContext(new PoseStack(), storage);
        LevelRenderEvents.START_MAIN.listeners().forEach(l -> l.onRender(context));
        submitBlockEntities(storage);
        submitEntities(storage);
        client.gameRenderer.featureRenderDispatcher().renderAllFeatures(storage);
        solidPassEnd.run();
        LevelRenderEvents.AFTER_SOLID_FEATURES.listeners().forEach(l -> l.onRender(context));
        LevelRenderEvents.BEFORE_GIZMOS.listeners().forEach(l -> l.onRender(context));
        client.gameRenderer.featureRenderDispatcher().renderAllFeatures(storage);

        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        DeltaTracker deltaTracker = new DeltaTracker();
        HudElementRegistry.elements().values().forEach(element -> element.render(graphics, deltaTracker));
        Screen screen = client.gui.screen();
        if (screen != null) {
            // The mouse is passed as -1,-1, off every widget, so no widget is drawn hovered, as if
            // the pointer were outside the window.
            screen.extractBackground(graphics, -1, -1, 0.0F);
            screen.extractRenderState(graphics, -1, -1, 0.0F);
        }
    }

    /** Each client block entity whose type has a renderer: its state extracted and submitted at its place. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void submitBlockEntities(SubmitNodeCollector collector) {
        Vec3 camera = client.gameRenderer.mainCamera().position();
        for (BlockPos pos : client.level.blocks().keySet()) {
            BlockEntity blockEntity = client.level.getBlockEntity(pos);
            BlockEntityRendererProvider provider =
                blockEntity == null ? null : BlockEntityRenderers.providers().get(blockEntity.getType());
            if (provider == null) {
                continue;
            }
            BlockEntityRenderer renderer = blockEntityRenderers.computeIfAbsent(blockEntity.getType(),
                type -> provider.create(new BlockEntityRendererProvider.Context()));
            BlockEntityRenderState state = renderer.createRenderState();
            // The partial tick is always 0 and there is no breaking-progress overlay. Every block
            // entity whose type has a renderer is submitted, with none of the game's distance or
            // view culling.
            renderer.extractRenderState(blockEntity, state, 0.0F, camera, null);
            PoseStack poseStack = new PoseStack();
            poseStack.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
            renderer.submit(state, poseStack, collector, new CameraRenderState());
        }
    }

    /**
     * Mixins are compiled, not applied, here, so the host plays the mod's entity hooks when it is in the build: for
     * each entity, the level renderer's renderEntity hooks, and unless one cancels the render, for a living entity
     * LivingEntityRendererMixin's: its render state with the bridge puts of the extractRenderState hook, the pose a
     * living entity renderer gives it, then the preset layer the constructor hook adds. No vanilla model is drawn.
     */
    @SuppressWarnings("unchecked")
    private void submitEntities(SubmitNodeCollector collector) {
        Vec3 camera = client.gameRenderer.mainCamera().position();
        for (Entity entity : client.level.entities()) {
            if (renderEntityCancelled(entity, camera, collector) || presetLayer == null
                || !(entity instanceof LivingEntity living)) {
                continue;
            }
            LivingEntityRenderState state = new LivingEntityRenderState();
            try {
                if (living instanceof Player) {
                    putUuid.invoke(null, state, living.getUUID());
                }
                putEntityId.invoke(null, state, living.getId());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("render state bridges failed", e);
            }
            PoseStack poseStack = new PoseStack();
            Vec3 pos = living.position();
            poseStack.translate(pos.x - camera.x, pos.y - camera.y, pos.z - camera.z);
            // Turns by the entity's yaw, where the game's living entity renderer turns by the body
            // rotation. There is no interpolation between ticks, and there are no sleeping, dying
            // or scaling poses.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - living.getYRot()));
            poseStack.scale(-1.0F, -1.0F, 1.0F);
            poseStack.translate(0.0F, -1.501F, 0.0F);
            presetLayer.submit(poseStack, collector, 15728880, state, living.getYRot(), living.getXRot());
        }
    }

    /**
     * The level renderer's renderEntity at its head, as the game calls it with the camera position, the tick delta
     * (the frame follows the tick), a pose stack and the frame's collector: each hook in priority order until one
     * cancels the render; true when one does.
     */
    private boolean renderEntityCancelled(Entity entity, Vec3 camera, SubmitNodeCollector collector) {
        CallbackInfo callback = new CallbackInfo("renderEntity", true);
        for (Map.Entry<Object, Method> hook : renderEntityHooks.entrySet()) {
            try {
                hook.getValue().invoke(hook.getKey(), entity, camera.x, camera.y, camera.z, 1.0F, new class_4587(),
                    collector, callback);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("renderEntity hook failed", e.getCause());
            }
            if (callback.isCancelled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The renderEntity head handlers of WorldRendererStaticEntitiesIsmMixin (priority 1100), then
     * WorldRendererWorldItemsIsmMixin (1200), each on an instance of its mixin class; none without the mod.
     */
    private static Map<Object, Method> renderEntityHooks() {
        Map<Object, Method> hooks = new LinkedHashMap<>();
        for (String handler : new String[]{"WorldRendererStaticEntitiesIsmMixin.fbxmoffler$queueStaticEntityPreset",
            "WorldRendererWorldItemsIsmMixin.fbxmoffler$queueWorldItemPreset"}) {
            try {
                Class<?> mixin = Class.forName("com.jaltevia.customs.fbxmoffler.mixin."
                    + handler.substring(0, handler.indexOf('.')));
                Method method = mixin.getDeclaredMethod(handler.substring(handler.indexOf('.') + 1), class_1297.class,
                    double.class, double.class, double.class, float.class, class_4587.class,
                    SubmitNodeCollector.class, CallbackInfo.class);
                method.setAccessible(true);
                hooks.put(mixin.getDeclaredConstructor().newInstance(), method);
            } catch (ReflectiveOperationException e) {
                return hooks;
            }
        }
        return hooks;
    }

    /** The layer LivingEntityRendererMixin's constructor hook adds to a living entity renderer; null without the mod. */
    @SuppressWarnings("rawtypes")
    private static RenderLayer presetLayer() {
        try {
            return (RenderLayer) Class.forName("com.jaltevia.customs.fbxmoffler.render.FbxPresetFeatureRenderer")
                .getConstructor(RenderLayerParent.class).newInstance(new RenderLayerParent() { });
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** The put method of the mod's RenderState*Bridge of that name; null without the mod. */
    private static Method renderStateBridgePut(String bridge, Class<?> value) {
        try {
            return Class.forName("com.jaltevia.customs.fbxmoffler.util.RenderState" + bridge)
                .getMethod("put", LivingEntityRenderState.class, value);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Writes the last frame, as the window holds it, to a PNG file. */
    private void shot(String file) throws IOException {
        int width = client.getWindow().getWidth();
        int height = client.getWindow().getHeight();
        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
        GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        pixels.order(ByteOrder.BIG_ENDIAN);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < width * height; i++) {
            image.setRGB(i % width, height - 1 - i / width, Integer.rotateRight(pixels.getInt(i * 4), 8));
        }
        ImageIO.write(image, "png", Path.of(file).toFile());
        System.out.println("wrote " + file);
    }

    private static void tickLevel(Level level) {
        level.tickTime();
        List.copyOf(level.entities()).forEach(Entity::tick);
    }

    private Screen requireScreen() {
        Screen screen = client.gui.screen();
        if (screen == null) {
            throw new IllegalStateException("no screen is open");
        }
        return screen;
    }

    private void click(String label) {
        for (GuiEventListener child : requireScreen().children()) {
            if (child instanceof AbstractWidget widget && widget.visible
                && widget.getMessage().getString().equals(label)) {
                mouse(widget.getX() + widget.getWidth() / 2.0D, widget.getY() + widget.getHeight() / 2.0D, 0);
                return;
            }
        }
        System.out.println("no widget labelled '" + label + "'");
    }

    private void mouse(double x, double y, int button) {
        Screen screen = requireScreen();
        MouseButtonEvent event = new MouseButtonEvent(x, y, button, 0);
        boolean handled = screen.mouseClicked(event, false);
        if (client.gui.screen() == screen) {
            screen.mouseReleased(event);
        }
        System.out.println(handled ? "clicked" : "click not handled");
    }

    private void drag(double x1, double y1, double x2, double y2) {
        Screen screen = requireScreen();
        screen.mouseClicked(new MouseButtonEvent(x1, y1, 0, 0), false);
        MouseButtonEvent end = new MouseButtonEvent(x2, y2, 0, 0);
        screen.mouseDragged(end, x2 - x1, y2 - y1);
        screen.mouseReleased(end);
    }

    private void type(int index, String text) {
        Screen screen = requireScreen();
        List<EditBox> boxes = screen.children().stream()
            .filter(c -> c instanceof EditBox).map(c -> (EditBox) c).toList();
        EditBox box = boxes.get(index);
        screen.setFocused(box);
        text.codePoints().forEach(cp -> screen.charTyped(new CharacterEvent(cp, 0)));
    }

    /** The open screen's widgets and the text it draws; with no screen open, the text the HUD elements draw. */
    private void printScreen() {
        Screen screen = client.gui.screen();
        if (screen == null) {
            System.out.println("screen: none");
            GuiGraphicsExtractor hud = new GuiGraphicsExtractor();
            HudElementRegistry.elements().values().forEach(element -> element.render(hud, new DeltaTracker()));
            hud.texts().forEach(text -> System.out.println("  hud: " + text));
            return;
        }
        System.out.println("screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        List<? extends GuiEventListener> children = screen.children();
        for (int i = 0; i < children.size(); i++) {
            GuiEventListener child = children.get(i);
            StringBuilder row = new StringBuilder("  [" + i + "] " + child.getClass().getSimpleName());
            if (child instanceof AbstractWidget widget) {
                row.append(" \"").append(widget.getMessage().getString()).append('"')
                    .append(" at ").append(widget.getX()).append(',').append(widget.getY())
                    .append(' ').append(widget.getWidth()).append('x').append(widget.getHeight());
                if (widget instanceof AbstractSliderButton slider) {
                    row.append(String.format(Locale.ROOT, " value=%.4f", slider.value()));
                }
                if (widget instanceof EditBox box) {
                    row.append(" value=\"").append(box.getValue()).append('"');
                }
                row.append(widget.active ? "" : " inactive").append(widget.visible ? "" : " hidden");
            }
            System.out.println(row);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractBackground(graphics, -1, -1, 0.0F);
        screen.extractRenderState(graphics, -1, -1, 0.0F);
        for (String text : graphics.texts()) {
            System.out.println("  text: " + text);
        }
    }

    private void printWorld() {
        for (Level level : new Level[]{server.overworld(), client.level}) {
            String side = level.isClientSide() ? "client" : "server";
            for (Entity entity : level.entities()) {
                ItemStack held = entity instanceof LivingEntity living ? living.getMainHandItem()
                    : entity instanceof ItemEntity item ? item.getItem() : ItemStack.EMPTY;
                System.out.println(side + " entity " + entity.getType() + " " + entity.getId() + " " + entity.getUUID()
                    + " at " + entity.position()
                    + (entity instanceof LivingEntity living ? " health " + living.getHealth() : "")
                    + (held.isEmpty() ? "" : " holding " + held));
            }
            level.blocks().forEach((pos, state) -> {
                BlockEntity be = level.getBlockEntity(pos);
                System.out.println(side + " block " + pos + " " + state
                    + (be == null ? "" : " block entity " + be.saveCustomOnly(null)));
            });
        }
        ((class_3218) server.overworld()).method_17983().loaded()
            .forEach((name, data) -> System.out.println("server saved data " + name + " " + class_26.written(data)));
        Path worldDir = FabricLoader.getInstance().getConfigDir().getParent();
        try (Stream<Path> files = Files.exists(worldDir) ? Files.walk(worldDir) : Stream.empty()) {
            files.filter(Files::isRegularFile).sorted()
                .forEach(p -> System.out.println("file " + worldDir.relativize(p)));
        } catch (IOException e) {
            System.out.println("error: " + e);
        }
    }

    /** Uses a block as the local player: the client's use callbacks first, then the server's, then the block. */
    private void use(BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D),
            Direction.UP, pos, false);
        InteractionResult result = useCallbacks(client.player, client.level, hit);
        if (result == InteractionResult.PASS) {
            ServerLevel level = server.overworld();
            result = useCallbacks(serverPlayer, level, hit);
            if (result == InteractionResult.PASS) {
                // Only the block's itemless use runs here. The game first tries the held item on
                // the block. The hit is always the centre of the top face rather than the face
                // being looked at.
                result = level.getBlockState(pos).useWithoutItem(level, serverPlayer, hit);
            }
        }
        client.runTasks();
        System.out.println("use " + pos + ": " + result);
    }

    private static InteractionResult useCallbacks(Player player, Level level, BlockHitResult hit) {
        for (UseBlockCallback callback : UseBlockCallback.EVENT.listeners()) {
            InteractionResult result = callback.interact(player, level, InteractionHand.MAIN_HAND, hit);
            if (result != InteractionResult.PASS) {
                return result;
            }
        }
        return InteractionResult.PASS;
    }

    /** Places a block on the server as the local player would, and updates its neighbours. */
    private void place(BlockPos pos, String id) {
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
        if (block == null) {
            System.out.println("unknown block " + id);
            return;
        }
        ServerLevel level = server.overworld();
        BlockState state = block.getStateForPlacement(new BlockPlaceContext(level, serverPlayer, pos));
        // Flag 3 notifies the neighbours and marks the block for clients. Unlike a BlockItem
        // placement, there is no setPlacedBy call, no sound, and no item is taken from the hand.
        level.setBlock(pos, state, 3);
        System.out.println("placed " + level.getBlockState(pos) + " at " + pos);
    }

    /**
     * Adds an entity of a registered type to the server level and its copy (same id and UUID) to the client level;
     * the named item goes in its main hand, or is the dropped item's stack.
     */
    private void spawn(String typeId, double x, double y, double z, String itemId) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(typeId));
        Item item = itemId == null ? null : BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId));
        Entity entity = type == null ? null : type.create(server.overworld());
        if (entity == null || (itemId != null && item == null)) {
            System.out.println("cannot spawn " + typeId + (itemId == null ? "" : " holding " + itemId));
            return;
        }
        // The client copy is built directly with the server entity's id and UUID, standing in for
        // the spawn packet the game would send.
        Entity copy = type.create(client.level);
        copy.setUUID(entity.getUUID());
        copy.setId(entity.getId());
        for (Entity e : new Entity[]{entity, copy}) {
            e.setPos(x, y, z);
            ItemStack stack = item == null ? ItemStack.EMPTY : new ItemStack(item);
            if (e instanceof ItemEntity dropped) {
                dropped.setItem(stack);
            } else if (e instanceof LivingEntity living) {
                living.setItemSlot(EquipmentSlot.MAINHAND, stack);
            }
        }
        server.overworld().addFreshEntity(entity);
        client.level.addFreshEntity(copy);
        System.out.println("spawned " + type + " " + entity.getId() + " at " + entity.position());
    }

    /** Puts the item in the local player's main hand, on the server and on the client. */
    private void hold(String itemId) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId));
        if (item == null) {
            System.out.println("cannot hold " + itemId);
            return;
        }
        for (Player player : new Player[]{serverPlayer, client.player}) {
            player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        }
        System.out.println("holding " + client.player.getMainHandItem());
    }

    /** The move action's walk, each tick: the delta movement, the sneak or sprint flag, the position advanced. */
    private void walk(Player player) {
        player.setDeltaMovement(walk);
        player.setShiftKeyDown(walkFlag.equals("sneak"));
        player.setSprinting(walkFlag.equals("sprint"));
        // The position is set straight from the walk vector each tick. Y is left as it is and the
        // game's collision-checked movement is bypassed.
        player.setPos(player.getX() + walk.x, player.getY(), player.getZ() + walk.z);
    }

    public MinecraftServer server() {
        return server;
    }
}
