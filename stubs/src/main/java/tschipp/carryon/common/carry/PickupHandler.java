// Stand-in for Carry On's pickup handler: its general pickup check and picking up a block.
package tschipp.carryon.common.carry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class PickupHandler {
    private PickupHandler() {
    }

    /** Whether the player may pick anything up: not already carrying, empty main hand, not spectating. */
    public static boolean canCarryGeneral(ServerPlayer player) {
        return !CarryOnDataManager.getCarryData(player).isCarrying()
                && player.getMainHandItem().isEmpty() && !player.isSpectator();
    }

    /** Lifts the block at pos into the player's carry data (its block entity data is not kept). */
    public static boolean tryPickUpBlock(ServerPlayer player, BlockPos pos, Level level) {
        BlockState state = level.getBlockState(pos);
        // Carry On also checks reach and its block lists before lifting; this stub does not.
        if (state.isAir() || !canCarryGeneral(player)) return false;
        CarryOnDataManager.getCarryData(player).setBlock(state);
        level.removeBlock(pos, false);
        return true;
    }
}
