// Stand-in for Minecraft's sign block entity: front and back text and the wax flag.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText front = new SignText(), back = new SignText();
    private boolean waxed;

    public SignBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public SignText getFrontText() { return front; }
    public boolean setText(SignText text, boolean isFront) { if (isFront) front = text; else back = text; return true; }
    /**
     * Always true here; the game returns false if unchanged.
     */
    public boolean setWaxed(boolean waxed) { this.waxed = waxed; return true; }
}
