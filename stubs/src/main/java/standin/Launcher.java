package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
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
    private final MinecraftServer server = new MinecraftServer();
    private ServerPlayer serverPlayer;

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

        ServerLevel serverLevel = server.overworld();
        serverPlayer = new ServerPlayer(serverLevel, LOCAL_PLAYER);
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

        ClientLevel clientLevel = new ClientLevel();
        client.level = clientLevel;
        client.player = new LocalPlayer(clientLevel, LOCAL_PLAYER);
        client.player.setPos(0.5D, 64.0D, 0.5D);
        clientLevel.addFreshEntity(client.player);
        serverPlayer.setClient(ClientPlayNetworking::receive);
        ClientPlayNetworking.connect(serverPlayer);
        serverLevel.getChunkSource().setClientSync(this::syncToClient);
        ClientPlayConnectionEvents.JOIN.listeners().forEach(l -> l.onPlayReady(new ClientPacketListener(), null, client));
        client.runTasks();
        System.out.println("started: " + mods.size() + " mod(s), world joined as " + LOCAL_PLAYER);
    }

    /** Leaves the world and stops the client; the mods save what they keep. */
    public void stop() {
        ServerPlayConnectionEvents.DISCONNECT.listeners()
            .forEach(l -> l.onPlayDisconnect(new ServerGamePacketListenerImpl(serverPlayer), server));
        ClientPlayNetworking.connect(null);
        ClientLifecycleEvents.CLIENT_STOPPING.listeners().forEach(l -> l.onClientStopping(client));
        System.out.println("stopped");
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
            return file.getParent();
        } catch (URISyntaxException | IllegalArgumentException | java.nio.file.FileSystemNotFoundException e) {
            return Path.of(".");
        }
    }

    /** Mixins are compiled, not applied, here: the host reads each config and says what it lists. */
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
        StringBuilder sides = new StringBuilder();
        for (String side : new String[]{"mixins", "client", "server"}) {
            int count = config.has(side) ? config.getAsJsonArray(side).size() : 0;
            sides.append(' ').append(side).append('=').append(count);
        }
        System.out.println("mixin config " + name + " (package " + config.get("package").getAsString() + "):" + sides);
    }

    private static List<String> entrypoints(JsonObject mod, String kind) {
        List<String> out = new ArrayList<>();
        if (mod.has("entrypoints") && mod.getAsJsonObject("entrypoints").has(kind)) {
            for (JsonElement e : mod.getAsJsonObject("entrypoints").getAsJsonArray(kind)) {
                out.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
            }
        }
        return out;
    }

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
                default -> System.out.println("unknown action: " + a[0]);
            }
        } catch (RuntimeException e) {
            System.out.println("error: " + e);
        }
        return true;
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    /** A press and release of a GLFW key: to the open screen, else to the key mappings; then a tick. */
    private void key(String name) {
        int code = glfwKey(name);
        Screen screen = client.gui.screen();
        if (screen != null) {
            KeyEvent event = new KeyEvent(code, 0, 0);
            screen.keyPressed(event);
            if (client.gui.screen() == screen) {
                screen.keyReleased(event);
            }
        } else {
            for (KeyMapping mapping : KeyMappingHelper.mappings()) {
                if (mapping.keyCode() == code) {
                    mapping.click();
                }
            }
        }
        tick(1);
    }

    private static int glfwKey(String name) {
        try {
            return org.lwjgl.glfw.GLFW.class.getField("GLFW_KEY_" + name.toUpperCase(Locale.ROOT)).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("unknown GLFW key name " + name);
        }
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            ServerTickEvents.END_SERVER_TICK.listeners().forEach(l -> l.onEndTick(server));
            server.advanceTick();
            client.runTasks();
            if (client.gui.screen() != null) {
                client.gui.screen().tick();
            }
            ClientTickEvents.END_CLIENT_TICK.listeners().forEach(l -> l.onEndTick(client));
        }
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
        List<GuiEventListener> boxes = screen.children().stream()
            .filter(c -> c.getClass().getSimpleName().equals("EditBox") || c.getClass().getSuperclass().getSimpleName().equals("EditBox"))
            .map(c -> (GuiEventListener) c).toList();
        GuiEventListener box = boxes.get(index);
        screen.setFocused(box);
        text.codePoints().forEach(cp -> box.charTyped(new CharacterEvent(cp, 0)));
    }

    private void printScreen() {
        Screen screen = client.gui.screen();
        if (screen == null) {
            System.out.println("screen: none");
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
                System.out.println(side + " entity " + entity.getClass().getSimpleName() + " " + entity.getUUID()
                    + " at " + entity.position()
                    + (entity instanceof LivingEntity living ? " health " + living.getHealth() : ""));
            }
            level.blocks().forEach((pos, state) -> {
                BlockEntity be = level.getBlockEntity(pos);
                System.out.println(side + " block " + pos + " " + state
                    + (be == null ? "" : " block entity " + be.saveCustomOnly(null)));
            });
        }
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
        level.setBlock(pos, state, 3);
        System.out.println("placed " + level.getBlockState(pos) + " at " + pos);
    }

    public MinecraftServer server() {
        return server;
    }
}
