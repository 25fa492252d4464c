package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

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
}
