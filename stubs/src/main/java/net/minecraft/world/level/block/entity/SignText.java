// Stand-in for Minecraft's four lines of sign text.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.network.chat.Component;

public final class SignText {
    private final Component[] messages;

    public SignText() { this(new Component[]{Component.empty(), Component.empty(), Component.empty(), Component.empty()}); }
    private SignText(Component[] messages) { this.messages = messages; }

    /**
     * Ignores filtered; Minecraft returns the filtered line when it is true.
     */
    public Component getMessage(int line, boolean filtered) { return messages[line]; }

    public SignText setMessage(int line, Component text) {
        Component[] next = Arrays.copyOf(messages, 4);
        next[line] = text;
        return new SignText(next);
    }
}
