package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Stand-in for Minecraft's block entity render state (not the real game): the packed light at the block. */
public class BlockEntityRenderState {
    /** Sky light in bits 20-23, block light in bits 4-7. */
    public int lightCoords;

    /** This host's flat world lies open to the sky and has no light sources: sky light 15, block light 0. */
    public static void extractBase(BlockEntity blockEntity, BlockEntityRenderState state,
                                   ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        state.lightCoords = 15 << 20;
    }
}
