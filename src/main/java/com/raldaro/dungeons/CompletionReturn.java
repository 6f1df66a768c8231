/*
 * Picks a standing spot for a player near world spawn, trying the closest columns first, and
 * throws if none within 16 blocks qualifies.
 */
package com.raldaro.dungeons;

import com.raldaro.cinematicteleport.TeleportService;

import java.io.IOException;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Finds a safe return position near world spawn. */
final class CompletionReturn {
    private CompletionReturn() {}

    static Vec3 find(ServerPlayer player, ServerLevel level) throws IOException {
        BlockPos spawn = level.getSharedSpawnPos();
        // Walks square rings outward from spawn. The max test keeps only each ring's edge, so
        // every column in the 33 by 33 area is visited once.
        for (int radius = 0; radius <= 16; radius++) for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) if (Math.max(Math.abs(dx), Math.abs(dz)) == radius) {
                BlockPos column = spawn.offset(dx, 0, dz);
                if (!level.getWorldBorder().isWithinBounds(column)) continue;
                // Heights near spawn level are tried nearest first, alternating above and below,
                // before falling back to the heightmap surface.
                for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3, 4, -4}) {
                    Vec3 position = safe(player, level, column.offset(0, dy, 0));
                    if (position != null) return position;
                }
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
                Vec3 position = safe(player, level, new BlockPos(column.getX(), y, column.getZ()));
                if (position != null) return position;
            }
        throw new IOException("No safe standing space within 16 blocks of world spawn. Repair the spawn area; recovery is preserved.");
    }

    private static Vec3 safe(ServerPlayer player, ServerLevel level, BlockPos feet) {
        // Rejects feet at or below the lowest build height, or within two blocks of the top limit.
        if (feet.getY() <= level.getMinBuildHeight() || feet.getY() + 2 >= level.getMaxBuildHeight()) return null;
        // Loads the chunk first, so the dismount check sees its blocks.
        level.getChunkAt(feet);
        Vec3 position = DismountHelper.findSafeDismountLocation(EntityType.PLAYER, level, feet, true);
        // A spot counts only when one is found and validateDestination returns null for it.
        return position != null && TeleportService.validateDestination(player, level, position) == null ? position : null;
    }
}
