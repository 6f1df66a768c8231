// Stand-in for Minecraft's 16x16x16 block section.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonAir;

    public BlockState getBlockState(int x, int y, int z) { BlockState s = states[(y << 8) | (z << 4) | x]; return s == null ? Blocks.AIR.defaultBlockState() : s; }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int i = (y << 8) | (z << 4) | x;
        BlockState old = getBlockState(x, y, z);
        if (!old.isAir()) nonAir--;
        if (!state.isAir()) nonAir++;
        states[i] = state.isAir() ? null : state;
        return old;
    }

    public boolean hasOnlyAir() { return nonAir == 0; }
}
