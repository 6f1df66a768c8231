// Stand-in for Minecraft's laid-out text line (what Font.split returns).
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /**
     * The game's interface feeds characters to a sink instead of returning a string.
     */
    String getString();

    static FormattedCharSequence of(String text) {
        return () -> text;
    }
}
