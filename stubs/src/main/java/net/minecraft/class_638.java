package net.minecraft;

import net.minecraft.client.multiplayer.ClientLevel;

/** Stand-in for Minecraft's client world under its intermediary name (not the real game): a Mojang ClientLevel. */
public class class_638 extends ClientLevel implements class_1920 {
}
