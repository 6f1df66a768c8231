// Stand-in for Minecraft's player inventory menu: result slot 0, crafting 1-4, armour, main, offhand.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public final SimpleContainer craftSlots = new SimpleContainer(5);

    public InventoryMenu(Inventory inventory) {
        super(0);
        // Slot 0 is a plain slot here; no crafting result is computed.
        for (int i = 0; i < 5; i++) addSlot(new Slot(craftSlots, i));
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
        addSlot(new Slot(inventory, 40));
    }

    /** The crafting grid is handed back to the inventory on close, as the game does. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        for (int i = 1; i < 5; i++) if (!craftSlots.getItem(i).isEmpty()) { player.getInventory().add(craftSlots.getItem(i)); craftSlots.setItem(i, net.minecraft.world.item.ItemStack.EMPTY); }
    }
}
