package net.minecraft;

/** Stand-in for Minecraft's client options under their intermediary name (not the real game): Mojang's Options extends it. */
public abstract class class_315 {
    private class_5498 perspective = class_5498.FIRST_PERSON;

    public class_5498 method_31044() {
        return perspective;
    }

    /** Host side: the view the player switches to (F5 in the game). */
    public void setPerspective(class_5498 perspective) {
        this.perspective = perspective;
    }
}
