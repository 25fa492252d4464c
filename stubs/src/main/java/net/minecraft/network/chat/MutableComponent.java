package net.minecraft.network.chat;

/** Stand-in for Minecraft's mutable text component (not the real game). */
public final class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
