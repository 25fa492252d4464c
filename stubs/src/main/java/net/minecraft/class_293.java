package net.minecraft;

import java.util.Collections;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

/** Stand-in for Minecraft's vertex format under its intermediary name (not the real game): Mojang's VertexFormat extends it. */
public abstract class class_293 {
    public abstract List<VertexFormatElement> getElements();

    /** The elements' names, in order. */
    public List<String> method_34445() {
        return getElements().stream().map(VertexFormatElement::name).toList();
    }

    public List<class_296> method_1357() {
        return Collections.unmodifiableList(getElements());
    }

    /** How vertices join into primitives, under its intermediary name: Mojang's VertexFormat.Mode implements it. */
    public interface class_5596 {
        VertexFormat.Mode field_27379 = VertexFormat.Mode.TRIANGLES;
    }
}
