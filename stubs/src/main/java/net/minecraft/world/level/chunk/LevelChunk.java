package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's chunk (not the real game): a copy of one 16x16 column of a level, section by section. */
public class LevelChunk {
    private final LevelChunkSection[] sections;

    public LevelChunk(Level level, ChunkPos pos) {
        this.sections = new LevelChunkSection[level.getHeight() >> 4];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection();
        }
        level.blocks().forEach((at, state) -> {
            if (at.getX() >> 4 == pos.x() && at.getZ() >> 4 == pos.z()) {
                sections[(at.getY() - level.getMinY()) >> 4].setBlockState(at.getX(), at.getY(), at.getZ(), state);
            }
        });
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }
}
