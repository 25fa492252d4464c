package net.minecraft;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Stand-in for Minecraft's vanilla items under their intermediary name (not the real game): Mojang's Items and the
 * items the overhaul hands its villagers or sorts what they pick up by, registered under their intermediary names
 * (the stand-in knows them only by what the overhaul does with them).
 */
public class class_1802 extends Items {
    /** Held while defending; a tool. */
    public static final Item field_8371 = register("field_8371");
    /** Held while patrolling. */
    public static final Item field_8528 = register("field_8528");
    /** Held on alert; a tool. */
    public static final Item field_8255 = register("field_8255");
    /** Held while helping the wounded; a medicine. */
    public static final Item field_8436 = register("field_8436");
    /** Held while gathering. */
    public static final Item field_8609 = register("field_8609");
    /** Held while carrying supplies. */
    public static final Item field_8106 = register("field_8106");
    /** Held while repairing, rebuilding and working; a tool. */
    public static final Item field_8475 = register("field_8475");
    /** Held while eating. */
    public static final Item field_8229 = register("field_8229");
    /** A medicine. */
    public static final Item field_8574 = register("field_8574");
    /** A medicine. */
    public static final Item field_8150 = register("field_8150");
    /** A medicine. */
    public static final Item field_8463 = register("field_8463");
    /** A medicine. */
    public static final Item field_8367 = register("field_8367");
    /** A tool. */
    public static final Item field_8403 = register("field_8403");

    protected class_1802() {
    }

    private static Item register(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        return Registry.register(BuiltInRegistries.ITEM, id,
            new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
    }
}
