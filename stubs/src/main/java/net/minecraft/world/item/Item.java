// Stand-in for Minecraft's item type.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public class Item {
    private final int maxStackSize;

    public Item(int maxStackSize) { this.maxStackSize = maxStackSize; }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    public String getDescriptionId() {
        var id = BuiltInRegistries.ITEM.getKey(this);
        return "item." + id.getNamespace() + "." + id.getPath();
    }

    /** Display name: the id's path in title case (the game reads it from language files). */
    public Component getName(ItemStack stack) {
        StringBuilder out = new StringBuilder();
        for (String word : BuiltInRegistries.ITEM.getKey(this).getPath().split("_"))
            out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return Component.literal(out.toString());
    }

    @Override public String toString() { return BuiltInRegistries.ITEM.getKey(this).toString(); }
}
