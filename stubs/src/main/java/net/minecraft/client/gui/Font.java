// Stand-in for Minecraft's font: every character is 6 pixels wide, lines are 9 high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    /**
     * Each code point counts 6 pixels; the real font sums each glyph's own width and skips
     * formatting codes.
     */
    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedCharSequence text) {
        return width(text.getString());
    }

    public int width(Component text) {
        return width(text.getString());
    }

    // Longest prefix of text that fits in maxWidth pixels.
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= chars) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    // Wraps at spaces (and newlines) to lines no wider than maxWidth; over-long words are cut.
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        // Wraps by character count and drops styles; the real split measures glyphs and keeps each
        // part's style.
        int chars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > chars) {
                    if (!line.isEmpty()) {
                        lines.add(FormattedCharSequence.of(line.toString()));
                        line.setLength(0);
                    }
                    lines.add(FormattedCharSequence.of(word.substring(0, chars)));
                    word = word.substring(chars);
                }
                if (!line.isEmpty() && line.length() + 1 + word.length() > chars) {
                    lines.add(FormattedCharSequence.of(line.toString()));
                    line.setLength(0);
                } else if (!line.isEmpty()) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(FormattedCharSequence.of(line.toString()));
        }
        return lines;
    }
}
