/*
 * Shows a two-column admin screen: party and run controls on the left, and a reward-table editor
 * for one dungeon at a time on the right. What it shows comes from a CompoundTag snapshot held in
 * state. Each button sends a DungeonNetwork.Action packet with an action name and a string value.
 * The screen never changes state itself; the server is expected to answer through update(), which
 * swaps in new state and rebuilds the widgets. Scrolling also rebuilds the widgets at a new
 * offset, and draft fields carry typed text across that rebuild.
 */
package com.raldaro.dungeons.client;

import com.raldaro.dungeons.DungeonNetwork;
import com.raldaro.dungeons.RewardTables;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class DungeonConfigScreen extends Screen {
    /**
     * bodyWidgets lists the widgets below the header so render can clip them to the content area
     * and leave them out of the final unclipped pass. scroll is a pixel offset subtracted from
     * top.
     */
    private CompoundTag state; private int rewardIndex, left, right, rightWidth, top, scroll; private InstanceUi.Frame frame; private final List<AbstractWidget> bodyWidgets = new ArrayList<>();
    /**
     * A null draft means "use the value from state". confirmReset keeps the two-step reset armed
     * across rebuilds.
     */
    private String draftParty, draftQuantity, draftChance; private Boolean draftSecret; private boolean secret, confirmReset;
    private EditBox partySize, quantity, chance; private Button condition, previous, next, update, remove, add, save, reset, leave, claim, depart;

    public DungeonConfigScreen(CompoundTag state) { super(Component.literal("Server Config")); this.state = state.copy(); }
    private ListTag rows() { return state.getList("Rows", Tag.TAG_COMPOUND); }
    /**
     * Clamps rewardIndex to the last row: index 5 with 3 rows becomes 2, and with no rows it
     * becomes 0. It then drops the drafts so the server's values replace any typed text.
     */
    public void update(CompoundTag data) { this.state = data.copy(); this.rewardIndex = Math.min(this.rewardIndex, Math.max(0, rows().size() - 1)); draftChance = null; draftQuantity = null; draftParty = null; draftSecret = null; rebuildWidgets(); }
    private Button button(String name, int x, int y, int w, Button.OnPress action) { return addRenderableWidget(InstanceUi.button(name, x, y, w, 19, action)); }
    private void send(String action, String value) { PacketDistributor.sendToServer(new DungeonNetwork.Action(action, value)); }
    /**
     * The payload is "index,quantity,chance,secret,revision", for example "0,3,12.5,1,7". Quantity
     * and chance go out as typed, without parsing, and Revision is echoed from the last state
     * received.
     */
    private void edit(String action) { send(action, rewardIndex + "," + quantity.getValue() + "," + chance.getValue() + "," + (secret ? 1 : 0) + "," + state.getInt("Revision")); }
    /**
     * Finds the current dungeon's position in Choices; the last match wins, and it stays 0 if none
     * match. It then steps with wraparound: with 3 choices at 0, direction -1 gives 2. Math.max(1,
     * ...) avoids modulo by zero. It sends only a request, so the new dungeon appears when
     * update() arrives.
     */
    private void chooseDungeon(int direction) { ListTag choices = state.getList("Choices", Tag.TAG_COMPOUND); int selected = 0; for (int i = 0; i < choices.size(); i++) if (choices.getCompound(i).getString("Id").equals(state.getString("Dungeon")))selected = i; selected = Math.floorMod(selected + direction, Math.max(1, choices.size())); rewardIndex = 0; if (!choices.isEmpty()) send("reward_open", choices.getCompound(selected).getString("Id")); }

    @Override protected void init() {
        // The frame must be built before maxScroll(), which reads its height. The scroll is
        // clamped again because a resize can shrink the range. The right column starts at 37% of
        // the frame width.
        frame = InstanceUi.frame(width, height, true); scroll = Math.max(0, Math.min(scroll, maxScroll())); left = frame.x() + 12; right = frame.x() + (int)(frame.width() * .37); rightWidth = frame.x() + frame.width() - right - 12; top = frame.y() + 39 - scroll; bodyWidgets.clear();
        // These header buttons are added before headerWidgets is counted, so they never scroll or
        // hide.
        button("Back", frame.x() + frame.width() - 80, frame.y() + 7, 50, b -> send("open", "")); button("X", frame.x() + frame.width() - 24, frame.y() + 7, 20, b -> onClose());
        // If Settings is empty the box shows 4. The one-character limit fits the 1-4 range shown
        // by the label.
        int headerWidgets = children().size(); int settingsWidth = right - left - 18; partySize = addRenderableWidget(new EditBox(font, left, top + 20, Math.min(55, settingsWidth), 18, Component.literal("Maximum party size"))); partySize.setMaxLength(1); partySize.setValue(Integer.toString(state.getIntArray("Settings").length == 0 ? 4 : state.getIntArray("Settings")[0]));
        save = button("Save", left, top + 46, settingsWidth, b -> send("save_party", partySize.getValue()));
        depart = button("Leave party", left, top + 79, settingsWidth, b -> send("admin_depart", ""));
        // The first press only arms the button and relabels it; the second press sends the reset.
        // Building the label from confirmReset keeps the armed state visible after a rebuild.
        reset = button(confirmReset ? "Confirm reset" : "Reset run", left, top + 103, settingsWidth, b -> { if (confirmReset) { send("admin_reset", ""); confirmReset = false; } else { confirmReset = true; reset.setMessage(Component.literal("Confirm reset")); } });
        leave = button("Leave run", left, top + 127, settingsWidth, b -> send("admin_leave", "")); claim = button("Collect rewards", left, top + 151, settingsWidth, b -> send("admin_claim", ""));
        Button dungeonPrevious = button("<", right, top, 17, b -> chooseDungeon(-1)); Button dungeonNext = button(">", right + rightWidth - 17, top, 17, b -> chooseDungeon(1));
        previous = button("<", right, top + 30, 17, b -> { rewardIndex--; rebuildWidgets(); }); next = button(">", right + rightWidth - 17, top + 30, 17, b -> { rewardIndex++; rebuildWidgets(); });
        int half = (rightWidth - 8) / 2; quantity = addRenderableWidget(new EditBox(font, right, top + 75, half, 18, Component.literal("Reward quantity"))); quantity.setMaxLength(2);
        // Chance is stored in hundredths: 1250 becomes 12.50, then "12.5"; 10000 becomes "100"
        // because toPlainString avoids "1E+2". With no rows the boxes show 1 and 100, and secret
        // is false because the tag is empty.
        chance = addRenderableWidget(new EditBox(font, right + half + 8, top + 75, half, 18, Component.literal("Reward chance (%)"))); chance.setMaxLength(6); CompoundTag row = rows().isEmpty() ? new CompoundTag() : rows().getCompound(rewardIndex); quantity.setValue(rows().isEmpty() ? "1" : Integer.toString(row.getInt("Count"))); chance.setValue(rows().isEmpty() ? "100" : BigDecimal.valueOf(row.getInt("Chance"), 2).stripTrailingZeros().toPlainString()); secret = row.getBoolean("Secret");
        if (draftParty != null) partySize.setValue(draftParty);
        if (draftQuantity != null) quantity.setValue(draftQuantity);
        if (draftChance != null) chance.setValue(draftChance);
        if (draftSecret != null) secret = draftSecret;
        // Drafts are cleared once used, so they survive only the single rebuild that follows a
        // scroll.
        draftChance = null; draftQuantity = null; draftParty = null; draftSecret = null;
        // Toggling only flips the local flag, which is sent with the next add, update or remove.
        condition = button(secret ? "Secret required: yes" : "Secret required: no", right, top + 102, rightWidth, b -> { secret = !secret; condition.setMessage(Component.literal(secret ? "Secret required: yes" : "Secret required: no")); });
        add = button("Add held item", right, top + 127, half, b -> edit("reward_add")); InstanceUi.tip(add, "Copies your held item and its components without consuming it"); update = button("Update", right + half + 8, top + 127, half, b -> edit("reward_edit")); remove = button("Remove reward", right, top + 151, rightWidth, b -> edit("reward_remove"));
        // A locked state disables dungeon switching, party size and Save, and enables Leave run.
        // Collect also needs PendingRewards above zero.
        boolean locked = state.getBoolean("Locked"), available = state.getBoolean("RewardAvailable"); dungeonPrevious.active = dungeonNext.active = !locked; partySize.setEditable(!locked); save.active = !locked; reset.active = state.getBoolean("CanReset"); leave.active = locked; depart.active = state.getBoolean("Party") && !state.getBoolean("PartyBusy"); claim.active = !locked && state.getInt("PendingRewards") > 0;
        // Every reward control needs RewardAvailable. Add also stops at RewardTables.MAX_ROWS, and
        // the arrows stop at the first and last row.
        previous.active = available && rewardIndex > 0; next.active = available && rewardIndex + 1 < rows().size(); quantity.setEditable(available); chance.setEditable(available); condition.active = available; add.active = available && rows().size() < RewardTables.MAX_ROWS; update.active = remove.active = available && !rows().isEmpty();
        InstanceUi.tip(reset, "Rebuild this run for the whole party. Stored belongings stay safe"); InstanceUi.tip(leave, "End the shared run and restore everyone's belongings");
        // Body widgets scroll; hide any that fall outside the visible content area
        for (GuiEventListener child : children().subList(headerWidgets, children().size())) if (child instanceof AbstractWidget widget) { bodyWidgets.add(widget); widget.visible = widget.getY() >= frame.y() + 35 && widget.getY() + widget.getHeight() <= frame.bottom() - 20; }
    }
    /**
     * The body is 174 px tall, and frame.height() - 59 px of it is visible. A frame 200 px high
     * shows 141 px, so it can scroll 33 px.
     */
    private int maxScroll() { return Math.max(0, 174 - (frame.height() - 59)); }
    /**
     * Scrolling reacts only inside the frame below its header. The drafts are captured first
     * because init() reloads the boxes from state. Each wheel notch moves 18 px.
     */
    @Override public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) { if (mx < frame.x() || mx > frame.x() + frame.width() || my < frame.y() + 30 || my > frame.bottom()) return false; draftParty = partySize.getValue(); draftQuantity = quantity.getValue(); draftChance = chance.getValue(); draftSecret = secret; scroll = Math.max(0, Math.min(maxScroll(), scroll - (int)Math.round(vertical * 18))); rebuildWidgets(); return true; }
    @Override public boolean isPauseScreen() { return false; }

    @Override public void render(GuiGraphics g, int mx, int my, float delta) {
        InstanceUi.background(g, frame, this.title.getString());
        // The scissor band matches the band init() uses to decide visibility, so partly clipped
        // widgets are already hidden.
        g.enableScissor(frame.x(), frame.y() + 35, frame.x() + frame.width() - 5, frame.bottom() - 20); g.drawString(font, "Party size (1-4)", left, top, InstanceUi.TEXT, false);
        String dungeon = state.getString("Dungeon");
        // The raw id stays on screen unless a Choice with that Id supplies a display Name.
        for (Tag entry : state.getList("Choices", Tag.TAG_COMPOUND))
            if (((CompoundTag) entry).getString("Id").equals(dungeon)) {
                dungeon = ((CompoundTag) entry).getString("Name");
            }
        // The 46 px margin keeps the title clear of the two 17 px arrow buttons.
        dungeon = font.plainSubstrByWidth(dungeon, Math.max(0, rightWidth - 46));
        g.drawString(font, dungeon, right + (rightWidth - font.width(dungeon)) / 2, top + 6, InstanceUi.TEXT, false);
        // The position is 1-based and reads 0 / 0 when there are no rows.
        String label = state.getBoolean("RewardAvailable") ? "Reward " + (rows().isEmpty() ? 0 : rewardIndex + 1) + " / " + rows().size() : "Rewards paused";
        label = font.plainSubstrByWidth(label, Math.max(0, rightWidth - 42));
        g.drawString(font, label, right + (rightWidth - font.width(label)) / 2, top + 36, InstanceUi.TEXT, false);
        String name = !state.getBoolean("RewardAvailable")
                ? "Leave the run to edit"
                : rows().isEmpty()
                ? "Hold an item to add a reward"
                : rows().getCompound(rewardIndex).getString("Name");
        g.drawString(font, font.plainSubstrByWidth(name, rightWidth), right, top + 54, InstanceUi.TEAL, false);
        g.drawString(font, "Quantity", right, top + 64, InstanceUi.TEXT, false); g.drawString(font, "Chance (%)", right + (rightWidth - 8) / 2 + 8, top + 64, InstanceUi.TEXT, false);
        // Body widgets are drawn here inside the scissor, and the loop at the end skips them so
        // they are not drawn twice without clipping.
        for (AbstractWidget widget : bodyWidgets) if (widget.visible) widget.render(g, mx, my, delta);
        g.disableScissor();
        // The thumb is proportional to how much of the body is visible: with track 142 and
        // maxScroll 33, thumb = 142*142/175 = 115, and it slides over the remaining 27 px as
        // scroll goes from 0 to 33.
        if (maxScroll() > 0) { int track = frame.height() - 58, thumb = Math.max(14, track * track / (track + maxScroll())), y = frame.y() + 36 + (track - thumb) * scroll / maxScroll(); g.fill(frame.x() + frame.width() - 4, y, frame.x() + frame.width() - 2, y + thumb, InstanceUi.TEAL); }
        String message = state.getString("Message");
        // A server Message takes priority; otherwise a hint is chosen from Locked.
        if (message.isEmpty())
            message = state.getBoolean("Locked")
                    ? "Leave the run to edit settings and rewards."
                    : "Reward edits save immediately. Settings use Save.";
        g.drawString(font, font.plainSubstrByWidth(message, frame.width() - 24), frame.x() + 12, frame.bottom() - 12, -1526182, false);
        for (Renderable widget : renderables) if (!bodyWidgets.contains(widget)) widget.render(g, mx, my, delta);
    }
}
