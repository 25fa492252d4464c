package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's integrated (single-player) server (not the real game): the server the client hosts. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldDir) {
        super(worldDir);
    }
}
