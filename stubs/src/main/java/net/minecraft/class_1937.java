package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Stand-in for Minecraft's world under its intermediary name (not the real game): a Mojang Level, which the server and
 * client levels extend. One plains biome, no weather; the day's clock is the game time.
 */
public abstract class class_1937 extends Level {
    private static final class_6880<class_1959> PLAINS = new class_6880<>(class_5321.of("worldgen/biome", "plains"));

    public final boolean field_9236;

    protected class_1937(boolean clientSide) {
        super(clientSide);
        this.field_9236 = clientSide;
    }

    public long method_8510() {
        return getGameTime();
    }

    public long method_8532() {
        return getGameTime();
    }

    /** Night is the day's last part, from tick 13800 of each 24000 (where the overhaul's routine starts its night). */
    public boolean method_23886() {
        return Math.floorMod(method_8532(), 24000L) >= 13800L;
    }

    public boolean method_8419() {
        return false;
    }

    /** The entities of the class whose boxes overlap the box and that pass the predicate. */
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities()) {
            if (type.isInstance(entity)) {
                T candidate = type.cast(entity);
                if (candidate.method_5829().intersects(box) && predicate.test(candidate)) {
                    found.add(candidate);
                }
            }
        }
        return found;
    }

    public class_2680 method_8320(class_2338 pos) {
        return (class_2680) getBlockState(pos);
    }

    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        return setBlock(pos, state, flags);
    }

    /** Breaks the block to air; nothing drops (the stand-in has no loot tables). */
    public boolean method_8651(class_2338 pos, boolean drop, class_1297 breaker) {
        if (getBlockState(pos).is(Blocks.AIR)) {
            return false;
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public int method_31607() {
        return getMinY();
    }

    public int method_31600() {
        return getMinY() + getHeight();
    }

    public class_5321<Level> method_27983() {
        return new class_5321<>(dimension());
    }

    public class_6880<class_1959> method_23753(class_2338 pos) {
        return PLAINS;
    }

    public class_1297 method_8469(int id) {
        return (class_1297) getEntity(id);
    }

    public class_1657 method_18470(UUID uuid) {
        return getPlayerByUUID(uuid);
    }

    /**
     * Follows the ray block by block from its start and hits the first block that is not air, on the face it enters
     * (every block is a full cube); a ray that meets none by its end gives a plain hit result.
     */
    public class_239 method_17742(class_3959 context) {
        double[] from = {context.start.x, context.start.y, context.start.z};
        double[] delta = {context.end.x - from[0], context.end.y - from[1], context.end.z - from[2]};
        int[] block = new int[3];
        int[] step = new int[3];
        double[] next = new double[3];
        double[] per = new double[3];
        int axis = 0;
        for (int i = 0; i < 3; i++) {
            block[i] = (int) Math.floor(from[i]);
            step[i] = delta[i] > 0 ? 1 : -1;
            per[i] = delta[i] == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(delta[i]);
            double toEdge = delta[i] > 0 ? block[i] + 1 - from[i] : from[i] - block[i];
            next[i] = toEdge * per[i];
            if (Math.abs(delta[i]) > Math.abs(delta[axis])) {
                axis = i;
            }
        }
        double t = 0.0D;
        while (t <= 1.0D) {
            BlockPos pos = new BlockPos(block[0], block[1], block[2]);
            if (!getBlockState(pos).isAir()) {
                Direction face = entered(axis, step[axis]);
                return new BlockHitResult(new class_243(from[0] + delta[0] * t, from[1] + delta[1] * t,
                    from[2] + delta[2] * t), face, pos, false);
            }
            axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            t = next[axis];
            next[axis] += per[axis];
            block[axis] += step[axis];
        }
        return new class_239();
    }

    /** The face a ray stepping along the axis (0 x, 1 y, 2 z) in the step's sense comes in through. */
    private static Direction entered(int axis, int step) {
        return switch (axis) {
            case 0 -> step > 0 ? Direction.WEST : Direction.EAST;
            case 1 -> step > 0 ? Direction.DOWN : Direction.UP;
            default -> step > 0 ? Direction.NORTH : Direction.SOUTH;
        };
    }
}
