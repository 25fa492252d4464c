package net.minecraft;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Stand-in for Minecraft's crop block under its intermediary name (not the real game): a block that grows through its ages (none is registered here). */
public class class_2302 extends Block {
    private static final IntegerProperty AGE = IntegerProperty.create("age", 0, 7);

    public class_2302(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    /** Whether the crop has grown to its last age. */
    public boolean method_9825(class_2680 state) {
        return state.getValue(AGE) == 7;
    }
}
