// Stand-in for Minecraft's chest/barrel menu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(int id, Inventory inventory, Container container) {
        super(id);
        this.container = container;
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i));
        // Hotbar first here; the game lists slots 9-35 before it.
        for (int i = 0; i < 36; i++) addSlot(new Slot(inventory, i));
    }

}
