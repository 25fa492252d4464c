package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Stand-in for Fabric Loader's mod container (not the real loader): the mod's id and its root on the class path. */
public record ModContainer(String id, Path root) {
}
