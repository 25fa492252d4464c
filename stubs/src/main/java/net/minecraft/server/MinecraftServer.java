package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_3218;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

/** Stand-in for Minecraft's (integrated) server (not the real game): one level, its players and its world folder. */
public class MinecraftServer {
    private final ServerLevel overworld = new class_3218(this);
    private final PlayerList playerList = new PlayerList();
    private final Path worldDir;
    private int tickCount;

    public MinecraftServer() {
        this(Path.of("world"));
    }

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /** The server's levels under their intermediary name: the one overworld. */
    public Iterable<class_3218> method_3738() {
        return List.of((class_3218) overworld);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Host side: one server tick has run. */
    public void advanceTick() {
        tickCount++;
    }
}
