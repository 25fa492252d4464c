package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/** Stand-in for Minecraft's client (not the real game): the window, the GUI, the client world and player. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public ClientLevel level;
    public LocalPlayer player;
    private final Window window = new Window(1280, 720, 2);
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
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
