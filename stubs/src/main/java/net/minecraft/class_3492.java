package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's structure placement settings under their intermediary name (not the real game): the processors only. */
public class class_3492 {
    private final List<class_3491> processors = new ArrayList<>();

    public List<class_3491> method_16182() {
        return processors;
    }
}
