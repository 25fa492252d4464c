package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Stand-in for Fabric Loader (not the real loader). The config folder is {@code ./run/config} under the working
 * directory unless the system property {@code fbxmoffler.configDir} points elsewhere.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of(System.getProperty("fbxmoffler.configDir", "run/config")).toAbsolutePath();
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** Host side: records a mod read from a fabric.mod.json. */
    public void addMod(ModContainer container) {
        mods.put(container.id(), container);
    }
}
