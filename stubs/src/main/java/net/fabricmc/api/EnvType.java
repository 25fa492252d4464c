package net.fabricmc.api;

/** Stand-in for Fabric Loader's environment type (not the real loader). */
public enum EnvType {
    CLIENT,
    SERVER
}
