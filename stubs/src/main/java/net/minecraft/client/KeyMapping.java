package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's key mapping (not the real game): a named key that counts its presses. */
public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int keyCode;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.type = type;
        this.keyCode = keyCode;
        this.category = category;
    }

    /** True once for each press not yet consumed. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Host side: a press of this mapping's key. */
    public void click() {
        clickCount++;
    }

    public String getName() {
        return name;
    }

    public int keyCode() {
        return keyCode;
    }

    public Category category() {
        return category;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
