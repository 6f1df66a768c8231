/*
 * Shared drawing helpers for the dungeon screens: colour constants, a frame docked to the top
 * right, a flat panel background, and flat buttons whose labels are shortened with an ellipsis to
 * fit.
 */
package com.raldaro.dungeons.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class InstanceUi {
    static final int BACKGROUND = 0xFF0C0B23;
    static final int TEXT = 0xFFF4EBDD;
    static final int TEAL = 0xFF35C4B6;
    static final int PANEL = 0xFF404040;

    private InstanceUi() {
    }

    record Frame(int x, int y, int width, int height) {
        int bottom() {
            return y + height;
        }
    }

    static Frame frame(int width, int height, boolean config) {
        // Width is capped at 440 (config) or 420, then at width - 16 and 85% of the screen; a
        // 400-wide screen gives min(420, 384, 340) = 340. Height is capped at 260 or 230 but never
        // below 145, even on short screens. The frame sits 8 pixels from the right edge and the
        // top.
        int w = Math.min(config ? 440 : 420, Math.min(width - 16, (int) (width * .85)));
        int h = Math.min(config ? 260 : 230, Math.max(145, height - 78));
        return new Frame(width - w - 8, 8, w, h);
    }

    static void background(GuiGraphics g, Frame f, String title) {
        g.fill(f.x, f.y, f.x + f.width, f.bottom(), BACKGROUND);
        g.fill(f.x, f.y, f.x + f.width, f.y + 3, TEAL);
        g.drawString(Minecraft.getInstance().font, title, f.x + 10, f.y + 13, TEXT, false);
    }

    static Button button(String label, int x, int y, int width, int height, Button.OnPress action) {
        return new FlatButton(label, x, y, width, height, action);
    }

    static void tip(Button b, String text) {
        b.setTooltip(Tooltip.create(Component.literal(text)));
    }

    static class FlatButton extends Button {
        /**
         * Keeps the label in the normal text colour while the button is disabled.
         */
        boolean readableWhenDisabled;

        FlatButton(String label, int x, int y, int width, int height, OnPress action) {
            super(x, y, width, height, Component.literal(label), action, DEFAULT_NARRATION);
        }

        protected void renderWidget(GuiGraphics g, int mx, int my, float delta) {
            g.fill(getX(), getY(), getX() + width, getY() + height,
                    active && isHoveredOrFocused() ? 0xFF575757 : PANEL);
            Font font = Minecraft.getInstance().font;
            String label = getMessage().getString();
            // Labels wider than the button minus 6 pixels of padding are trimmed so the ellipsis
            // also fits.
            if (font.width(label) > width - 6) {
                label = font.plainSubstrByWidth(label, Math.max(0, width - 6 - font.width("…"))) + "…";
            }
            g.drawString(font, label, getX() + (width - font.width(label)) / 2,
                    getY() + (height - 8) / 2,
                    active || readableWhenDisabled ? TEXT : 0xFF969696, false);
        }
    }

    static final class ReadyButton extends FlatButton {
        boolean checked;

        ReadyButton(int x, int y, int size, OnPress action) {
            super("", x, y, size, size, action);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float delta) {
            super.renderWidget(g, mx, my, delta);
            if (checked) {
                // Draws the check from 2x2 squares: a 4-step stroke down to the right, then an
                // 8-step stroke up to the right.
                int x = getX() + width / 2 - 5, y = getY() + height / 2;
                for (int i = 0; i < 4; i++) {
                    g.fill(x + i, y + i - 1, x + i + 2, y + i + 1, TEXT);
                }
                for (int i = 0; i < 8; i++) {
                    g.fill(x + 3 + i, y + 2 - i, x + 5 + i, y + 4 - i, TEXT);
                }
            }
        }
    }
}
