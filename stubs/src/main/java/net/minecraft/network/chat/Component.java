package net.minecraft.network.chat;

import net.minecraft.locale.Language;

/** Stand-in for Minecraft's text component (not the real game): literal text or a translated key. */
public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent translatable(String key, Object... args) {
        String pattern = Language.getOrDefault(key);
        return new MutableComponent(args.length == 0 ? pattern : String.format(pattern, args));
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
