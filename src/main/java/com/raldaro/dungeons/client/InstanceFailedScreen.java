package com.raldaro.dungeons.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shown by InstanceCombatClient while the party is down and the room is being rebuilt. It does
 * not pause, and it only closes when the server reports the countdown is over.
 */
public final class InstanceFailedScreen extends Screen {
    public InstanceFailedScreen() {
        super(Component.literal("Party down"));
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public void render(GuiGraphics g, int mx, int my, float delta) {
        InstanceUi.Frame frame = InstanceUi.frame(width, height, false);
        InstanceUi.background(g, frame, title.getString());
        g.drawString(font, "Everyone is down.", frame.x() + 10, frame.y() + 35, InstanceUi.TEXT, false);
        g.drawString(font, "The room is being rebuilt.", frame.x() + 10, frame.y() + 50, InstanceUi.TEXT, false);
        super.render(g, mx, my, delta);
    }
}
