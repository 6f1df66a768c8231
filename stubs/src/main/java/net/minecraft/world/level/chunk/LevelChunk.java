// Stand-in for Minecraft's chunk column: sections plus block entities.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    private final Level level;
    private final LevelChunkSection[] sections;
    final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    public final int x, z;

    public LevelChunk(Level level, int x, int z) {
        this.level = level; this.x = x; this.z = z;
        sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public LevelChunkSection getSection(int index) { return sections[index]; }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
    public Level getLevel() { return level; }
}
