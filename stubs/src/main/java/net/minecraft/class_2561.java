package net.minecraft;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Stand-in for Minecraft's text under its intermediary name (not the real game): a Mojang Component. */
public interface class_2561 extends Component {
    static MutableComponent method_43470(String text) {
        return Component.literal(text);
    }
}
