// Stand-in for Minecraft's barrel: a 27-slot container that opens a chest menu.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlockEntity extends BlockEntity implements Container, MenuProvider {
    private final SimpleContainer items = new SimpleContainer(27);

    public BarrelBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public int getContainerSize() { return items.getContainerSize(); }
    public ItemStack getItem(int slot) { return items.getItem(slot); }
    public void setItem(int slot, ItemStack stack) { items.setItem(slot, stack); setChanged(); }
    /**
     * A fixed literal name; Minecraft's barrel shows a translatable container name, or its custom
     * name when one is set.
     */
    public Component getDisplayName() { return Component.literal("Barrel"); }
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return new ChestMenu(id, inventory, this); }
}
