package net.minecraft.client.multiplayer;

/** Stand-in for Minecraft's multiplayer server entry (not the real game): its name and address. */
public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
