/*
 * Defines an invisible block that faces horizontally, owns a LuminaDecoratorBlockEntity and
 * mirrors neighbouring redstone into its POWERED state. On placement it faces the placer and reads
 * the current neighbour signal. Later neighbour changes on the server recompute the signal
 * strength, swap it with the strength the block entity last tracked, log when the two differ, and
 * rewrite POWERED only when it flips on or off.
 */
package com.jaltevia.customs.fbxmoffler.block;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.block.entity.LuminaDecoratorBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Core logic block for placed decorator instances.
 * Its block entity stores the preset selection; the block keeps redstone power updated.
 */
public class LuminaDecoratorBlock extends BaseEntityBlock implements EntityBlock {
    /**
     * Rebuilds the block from its Properties alone, through the one-argument constructor.
     */
    public static final MapCodec<LuminaDecoratorBlock> CODEC = simpleCodec(LuminaDecoratorBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public LuminaDecoratorBlock(BlockBehaviour.Properties settings) {
        super(settings);
        // The NORTH and unpowered default is the base state that getStateForPlacement overrides.
        this.registerDefaultState(this.stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(POWERED, false));
    }

    @Override
    public MapCodec<LuminaDecoratorBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LuminaDecoratorBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // INVISIBLE tells the normal block renderer to draw no model for this block.
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Faces the block back toward the placer: a player looking north places a block facing
        // south.
        return this.defaultBlockState()
            .setValue(FACING, ctx.getHorizontalDirection().getOpposite())
            .setValue(POWERED, ctx.getLevel().hasNeighborSignal(ctx.getClickedPos()));
    }

    @Override
    protected void neighborChanged(BlockState state, Level world, BlockPos pos, Block sourceBlock, @Nullable Orientation wireOrientation, boolean notify) {
        // Only the server tracks power and writes state, so clients return early.
        if (world.isClientSide()) {
            return;
        }

        int redstonePower = world.getBestNeighborSignal(pos);
        // Clamps the signal to the redstone range 0..15.
        redstonePower = Math.max(0, Math.min(redstonePower, 15));
        boolean powered = redstonePower > 0;
        // Starts equal to the current power, so nothing is logged when there is no decorator
        // entity or it has no prior reading.
        int previousPower = redstonePower;

        BlockEntity blockEntity = world.getBlockEntity(pos);
        if (blockEntity instanceof LuminaDecoratorBlockEntity decorator) {
            int tracked = decorator.updateTrackedRedstonePower(redstonePower);
            // A tracked value of -1 means no earlier reading since the entity was created or
            // loaded, so that first update is not logged.
            if (tracked >= 0) {
                previousPower = tracked;
            }

            if (previousPower != redstonePower) {
                String presetId = decorator.getPresetId();
                FBXMoffler.LOGGER.info(
                    "[FBXMoffler] Decorator block redstone power changed at {} in {} (preset='{}'): {} -> {}",
                    pos,
                    world.dimension().identifier(),
                    presetId == null || presetId.isBlank() ? "<none>" : presetId,
                    previousPower,
                    redstonePower
                );
            }
        }

        // Writes only when on/off flips, so a change from strength 7 to 12 keeps POWERED true and
        // skips setBlock. Flag 2 sends the change to clients without notifying neighbours.
        if (powered != state.getValue(POWERED)) {
            world.setBlock(pos, state.setValue(POWERED, powered), 2);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        // Reports success for an empty-hand click but changes nothing.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the setValue calls in the constructor fail.
        builder.add(FACING, POWERED);
    }
}
