package net.minecraft.world.entity;

/** Stand-in for Minecraft's mob category (not the real game): the spawn group an entity type belongs to. */
public enum MobCategory {
    MONSTER("monster"),
    CREATURE("creature"),
    AMBIENT("ambient"),
    WATER_CREATURE("water_creature"),
    WATER_AMBIENT("water_ambient"),
    MISC("misc");

    private final String name;

    MobCategory(String name) {
        this.name = name;
    }

    public String getSerializedName() {
        return name;
    }
}
