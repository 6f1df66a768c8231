// Stand-in for Minecraft's item data components (the custom name; others are kept as stored).
package net.minecraft.core.component;

import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;

public final class DataComponents {
    private DataComponents() {}

    /**
     * Stores only the plain text, dropping the style that the game keeps.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name", c -> StringTag.valueOf(c.getString()), t -> Component.literal(t.getAsString()));
}
