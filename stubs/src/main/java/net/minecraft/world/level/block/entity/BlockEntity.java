// Stand-in for Minecraft's block entity: data kept at one block position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;
    private BlockState blockState;
    protected boolean remove;
    private int changes;

    protected BlockEntity(BlockPos pos, BlockState state) { worldPosition = pos.immutable(); blockState = state; }

    public BlockPos getBlockPos() { return worldPosition; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public BlockState getBlockState() { return blockState; }
    public void setBlockState(BlockState state) { blockState = state; }
    /**
     * Only counts; Minecraft also marks the chunk unsaved and updates neighbours.
     */
    public void setChanged() { changes++; }
    public boolean isRemoved() { return remove; }
    public void setRemoved() { remove = true; }

    /** The block id and position, plus a container's items with Slot bytes, as the game saves them. */
    public CompoundTag saveWithId(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Writes the block's registry id; Minecraft writes the block entity type's id here.
        tag.putString("id", BuiltInRegistries.BLOCK.getKey(blockState.getBlock()).toString());
        tag.putInt("x", worldPosition.getX()); tag.putInt("y", worldPosition.getY()); tag.putInt("z", worldPosition.getZ());
        if (this instanceof Container c) {
            ListTag items = new ListTag();
            for (int i = 0; i < c.getContainerSize(); i++) if (!c.getItem(i).isEmpty()) { CompoundTag item = new CompoundTag(); item.putByte("Slot", (byte) i); items.add(c.getItem(i).save(registries, item)); }
            tag.put("Items", items);
        }
        return tag;
    }

    public void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        if (this instanceof Container c) {
            c.clearContent();
            for (Tag t : tag.getList("Items", Tag.TAG_COMPOUND)) { CompoundTag item = (CompoundTag) t; c.setItem(item.getByte("Slot") & 255, ItemStack.parse(registries, item).orElse(ItemStack.EMPTY)); }
        }
    }
}
