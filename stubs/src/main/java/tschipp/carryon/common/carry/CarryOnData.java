// Stand-in for Carry On's carry data: what one player is carrying (a block state here), if anything.
package tschipp.carryon.common.carry;

import net.minecraft.world.level.block.state.BlockState;

public class CarryOnData {
    private BlockState block;

    public boolean isCarrying() {
        return block != null;
    }

    public BlockState getBlock() {
        return block;
    }

    /** Makes the player carry this block (tests call it directly). */
    public void setBlock(BlockState state) {
        block = state;
    }

    /** Puts down whatever is carried. */
    public void clear() {
        block = null;
    }
}
