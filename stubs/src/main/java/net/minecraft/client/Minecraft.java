package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;

import com.mojang.blaze3d.platform.Window;

import org.lwjgl.glfw.GLFW;

import net.minecraft.class_310;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;

/** Stand-in for Minecraft's client (not the real game): the window, the GUI, the client world and player. */
public class Minecraft extends class_310 {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public ClientLevel level;
    public LocalPlayer player;
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    private final Window window = new Window(1280, 720, 2);
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final TextureManager textureManager = new TextureManager();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private int heldModifiers;
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;

    private Minecraft() {
        field_1690 = options;
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    /** The camera follows the local player. */
    public LocalPlayer getCameraEntity() {
        return player;
    }

    public boolean hasControlDown() {
        return (heldModifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    public boolean hasShiftDown() {
        return (heldModifiers & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    /** Host side: the GLFW modifier bits of the keys held down. */
    public void setHeldModifiers(int modifiers) {
        heldModifiers = modifiers;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public boolean isLocalServer() {
        return singleplayerServer != null;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** The multiplayer server entry being played on: none, the host plays single player. */
    public ServerData getCurrentServer() {
        return null;
    }

    /** Host side: the connection to the world joined and the integrated server hosting it (nulls when left). */
    public void setConnection(ClientPacketListener connection, IntegratedServer singleplayerServer) {
        this.connection = connection;
        this.singleplayerServer = singleplayerServer;
    }

    /** Queues a task for the client thread; it runs at the start of the next client tick. */
    public synchronized void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host side: runs the queued tasks. */
    public void runTasks() {
        Runnable task;
        while ((task = pollTask()) != null) {
            task.run();
        }
    }

    private synchronized Runnable pollTask() {
        return tasks.poll();
    }
}
