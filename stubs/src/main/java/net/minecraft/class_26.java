package net.minecraft;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for Minecraft's saved data storage under its intermediary name (not the real game): each saved data is read
 * from the level's {@code data/<name>.dat} (gzipped binary NBT) on first use, and written there when saved dirty.
 */
public class class_26 {
    /** The registries saved data is read and written with. */
    private static final class_7225.class_7874 REGISTRIES = new class_7225.class_7874() {
    };

    private final Path dir;
    private final Map<String, class_18> loaded = new LinkedHashMap<>();

    public class_26(Path dir) {
        this.dir = dir;
    }

    /** The saved data of that name: the one in use, else the one in its file, else a new one. */
    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_17924(class_18.class_8645<T> type, String name) {
        class_18 data = loaded.get(name);
        if (data == null) {
            Path file = dir.resolve(name + ".dat");
            if (Files.exists(file)) {
                try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
                    data = type.deserializer().apply(class_2487.read(in).method_10562("data"), REGISTRIES);
                } catch (IOException e) {
                    throw new UncheckedIOException("Could not read saved data " + file, e);
                }
            } else {
                data = type.constructor().get();
            }
            loaded.put(name, data);
        }
        return (T) data;
    }

    /** Host side: writes each dirty saved data to its file. */
    public void save() {
        loaded.forEach((name, data) -> {
            if (!data.isDirty()) {
                return;
            }
            class_2487 root = new class_2487();
            root.method_10566("data", data.method_75(new class_2487(), REGISTRIES));
            try {
                Files.createDirectories(dir);
                try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(
                    Files.newOutputStream(dir.resolve(name + ".dat"))))) {
                    root.write(out);
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Could not save saved data " + name, e);
            }
            data.setClean();
        });
    }

    /** Host side: the saved data in use, by name. */
    public Map<String, class_18> loaded() {
        return Collections.unmodifiableMap(loaded);
    }

    /** Host side: the compound a saved data writes. */
    public static class_2487 written(class_18 data) {
        return data.method_75(new class_2487(), REGISTRIES);
    }
}
