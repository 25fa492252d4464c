package net.fabricmc.fabric.api.resource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.ModContainer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for Fabric API's resource manager helper (not the real API): a built-in pack is the folder
 * {@code resourcepacks/<path>} in the mod, with a {@code pack.mcmeta}.
 */
public final class ResourceManagerHelper {
    private static final Map<Identifier, Path> BUILTIN_PACKS = new LinkedHashMap<>();

    private ResourceManagerHelper() {
    }

    /** False when the mod has no such pack. */
    public static boolean registerBuiltinResourcePack(Identifier id, ModContainer container, Component displayName,
                                                      ResourcePackActivationType activationType) {
        Path pack = container.root().resolve("resourcepacks").resolve(id.getPath());
        if (!Files.isRegularFile(pack.resolve("pack.mcmeta"))) {
            return false;
        }
        BUILTIN_PACKS.put(id, pack);
        return true;
    }

    /** Host side: the registered built-in packs and their folders. */
    public static Map<Identifier, Path> builtinPacks() {
        return BUILTIN_PACKS;
    }
}
