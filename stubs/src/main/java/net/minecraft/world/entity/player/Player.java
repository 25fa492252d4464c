package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's player (not the real game). */
public abstract class Player extends class_1657 {
    /**
     * A fixed reach in this stub, unlike the game, which reads the player's block interaction
     * range attribute (default 4.5).
     */
    private static final double BLOCK_INTERACTION_RANGE = 4.5D;

    private final Abilities abilities = new Abilities();

    protected Player(Level level, UUID uuid) {
        super(level, uuid);
    }

    @Override
    public EntityType<?> getType() {
        return EntityType.PLAYER;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** Whether the block's box lies within reach of the eyes, widened by the given buffer. */
    public boolean canInteractWithBlock(BlockPos pos, double buffer) {
        Vec3 eye = getEyePosition();
        double dx = Math.max(Math.max(pos.getX() - eye.x, 0.0D), eye.x - (pos.getX() + 1.0D));
        double dy = Math.max(Math.max(pos.getY() - eye.y, 0.0D), eye.y - (pos.getY() + 1.0D));
        double dz = Math.max(Math.max(pos.getZ() - eye.z, 0.0D), eye.z - (pos.getZ() + 1.0D));
        double reach = BLOCK_INTERACTION_RANGE + buffer;
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }
}
