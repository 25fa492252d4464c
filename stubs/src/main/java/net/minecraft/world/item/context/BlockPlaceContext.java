package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's block placement context (not the real game): who places where. */
public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final BlockPos clickedPos;

    public BlockPlaceContext(Level level, Player player, BlockPos clickedPos) {
        this.level = level;
        this.player = player;
        this.clickedPos = clickedPos;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getClickedPos() {
        return clickedPos;
    }

    /** The horizontal direction the placer looks towards. */
    public Direction getHorizontalDirection() {
        return player == null ? Direction.NORTH : Direction.fromYRot(player.getYRot());
    }
}
