// Stand-in for Minecraft's open menu: slots plus the stack held on the cursor.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private int syncs;

    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }

    protected Slot addSlot(Slot slot) { slots.add(slot); return slot; }
    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }
    /**
     * Only counts calls; the game sends changed slots to the client.
     */
    public void broadcastChanges() { syncs++; }
    public void sendAllDataToRemote() { syncs++; }
    public int syncCount() { return syncs; }

    /** Closing hands a carried stack back to the player, as the game does. */
    public void removed(Player player) {
        if (!carried.isEmpty()) { player.getInventory().add(carried); carried = ItemStack.EMPTY; }
    }
}
