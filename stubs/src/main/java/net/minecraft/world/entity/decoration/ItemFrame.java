// Stand-in for Minecraft's item frame.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) { super(type, level); }
    public ItemFrame(Level level, BlockPos pos, Direction direction) { super(net.minecraft.world.entity.EntityType.ITEM_FRAME, level, pos, direction); }

    public ItemStack getItem() { return item; }
    /**
     * Keeps the full count; the game's frame holds one item.
     */
    public void setItem(ItemStack stack) { item = stack.copy(); }
}
