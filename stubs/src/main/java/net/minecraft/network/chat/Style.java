// Stand-in for Minecraft's text style: colour and click action.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting color, ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, null);

    /**
     * Keeps non-colour codes too, while the game keeps only colours.
     */
    public Style withColor(ChatFormatting color) { return new Style(color, clickEvent); }
    public Style withClickEvent(ClickEvent event) { return new Style(color, event); }
    public ClickEvent getClickEvent() { return clickEvent; }
}
