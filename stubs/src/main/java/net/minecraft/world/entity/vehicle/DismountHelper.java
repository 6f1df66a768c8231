// Stand-in for Minecraft's safe standing spot finder: a free two-block space on a colliding floor.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DismountHelper {
    private DismountHelper() {}

    public static Vec3 findSafeDismountLocation(EntityType<?> type, Level level, BlockPos pos, boolean ignoreBarrier) {
        // Ignores type and barrier flag, unlike the game.
        if (!level.getBlockState(pos.below()).blocksMotion() || level.getBlockState(pos).blocksMotion() || level.getBlockState(pos.above()).blocksMotion()) return null;
        return new Vec3(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
    }
}
