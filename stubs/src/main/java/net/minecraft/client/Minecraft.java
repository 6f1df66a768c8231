// Stand-in for Minecraft's client: plays as one logged-in player of the in-process server, records frames instead of drawing.
package net.minecraft.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    /**
     * Built eagerly, so getInstance here never returns null; in the real client the instance is
     * the running game and exists only once it has started.
     */
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Font font = new Font();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityModelSet entityModels = new EntityModelSet();
    // GUI-scaled window size (1280x720 at GUI scale 3) and the mouse position in GUI pixels.
    private int guiWidth = 427;
    private int guiHeight = 240;
    public double mouseX = -1;
    public double mouseY = -1;
    private UUID playing;
    private AbstractContainerMenu shownMenu;
    private Frame lastFrame;
    private final Queue<Runnable> inbox = new ConcurrentLinkedQueue<>();

    // What one renderFrame did: camera after setup, players drawn or hidden, hand, HUD and screen drawing, world vertices.
    public record Frame(Vec3 cameraPosition, float cameraYRot, float cameraXRot, boolean cameraDetached,
            List<UUID> playersRendered, List<UUID> playersHidden, boolean handRendered, List<String> world,
            GuiGraphics hud, GuiGraphics screen) {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    // The client starts playing as this server player (call before the server posts its login event).
    public void login(Player serverPlayer) {
        if (player != null) logout();
        playing = serverPlayer.getUUID();
        join(serverPlayer);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    public void logout() {
        if (player == null) return;
        if (screen != null) screen.removed();
        screen = null;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        player = null;
        level = null;
        playing = null;
        shownMenu = null;
        inbox.clear();
    }

    // Queues a payload's handling for the next tick, as the connection hands packets to the client's thread.
    public void deliver(Runnable handler) {
        inbox.add(handler);
    }

    /**
     * A null screen stays null here; the real client opens the title screen when no world is
     * loaded and the death screen when the player is dead.
     */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, guiWidth, guiHeight);
    }

    /**
     * Pausing follows the open screen alone here; the real client pauses only in single player on
     * an unpublished server, and reads a flag it sets each tick.
     */
    public boolean isPaused() {
        return screen != null && screen.isPauseScreen();
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public void resize(int width, int height) {
        guiWidth = width;
        guiHeight = height;
        if (screen != null) screen.resize(this, width, height);
    }

    // One client tick: follow the server player, handle the payloads that arrived, tick the screen, read movement input, post the tick events.
    public void tick() {
        follow();
        for (Runnable handler; (handler = inbox.poll()) != null; ) handler.run();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        if (player != null && !isPaused()) {
            player.input.tick(false, 0.3F);
            NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(player, player.input));
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    // Presses the attack, use or pick block key; the returned event tells whether it was cancelled and the hand swings.
    public InputEvent.InteractionKeyMappingTriggered interact(KeyMapping key) {
        int button = key == options.keyAttack ? 0 : key == options.keyUse ? 1 : 2;
        InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(button, key, InteractionHand.MAIN_HAND);
        NeoForge.EVENT_BUS.post(event);
        return event;
    }

    public Frame renderFrame(float partialTick) {
        DeltaTracker delta = DeltaTracker.of(partialTick);
        List<UUID> rendered = new ArrayList<>(), hidden = new ArrayList<>();
        List<String> world = new ArrayList<>();
        boolean hand = false;
        Camera camera = gameRenderer.getMainCamera();
        GuiGraphics hud = new GuiGraphics(guiWidth, guiHeight);
        if (player != null && level != null) {
            MultiBufferSource.BufferSource buffers = renderBuffers.bufferSource();
            buffers.clear();
            camera.setup(level, player, false, false, partialTick);
            PoseStack pose = new PoseStack();
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                    for (Player other : level.players()) {
                        if (other == player && !camera.isDetached()) continue;
                        if (NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(other, partialTick, pose, buffers, 15728880)).isCanceled()) {
                            hidden.add(other.getUUID());
                        } else {
                            rendered.add(other.getUUID());
                            NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(other, partialTick, pose, buffers, 15728880));
                        }
                    }
                }
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, delta, camera));
            }
            buffers.endBatch();
            world.addAll(buffers.drawn());
            if (!camera.isDetached()) {
                hand = !NeoForge.EVENT_BUS.post(new RenderHandEvent(InteractionHand.MAIN_HAND, new PoseStack(), partialTick)).isCanceled();
            }
            if (!NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(hud, delta)).isCanceled()) {
                NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(hud, delta));
            }
        }
        GuiGraphics drawnScreen = screen == null ? null : renderScreen(partialTick);
        lastFrame = new Frame(camera.getPosition(), camera.getYRot(), camera.getXRot(), camera.isDetached(), rendered, hidden,
                hand, world, hud, drawnScreen);
        return lastFrame;
    }

    public Frame lastFrame() {
        return lastFrame;
    }

    // Renders only the open screen (null when none is open).
    public GuiGraphics renderScreen(float partialTick) {
        if (screen == null) return null;
        GuiGraphics graphics = new GuiGraphics(guiWidth, guiHeight);
        screen.render(graphics, (int) mouseX, (int) mouseY, partialTick);
        return graphics;
    }

    // Text dump of the open screen: its texts and textures as drawn now, then its widgets numbered as click accepts them ("#3").
    public String describeScreen() {
        if (screen == null) return "No screen open.\n";
        StringBuilder out = new StringBuilder("Screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"\n");
        int fills = 0;
        for (GuiGraphics.Drawn drawn : renderScreen(0F).drawn()) {
            if (drawn.kind() == GuiGraphics.Kind.FILL) fills++;
            else out.append("  ").append(drawn).append('\n');
        }
        out.append("  (").append(fills).append(" fills)\n");
        List<? extends GuiEventListener> children = screen.children();
        for (int i = 0; i < children.size(); i++) {
            if (!(children.get(i) instanceof AbstractWidget widget)) continue;
            out.append("  #").append(i).append(' ').append(widget.getClass().getSimpleName()).append(" \"")
                    .append(widget.getMessage().getString()).append("\" ").append(widget.active ? "active" : "inactive")
                    .append(widget.visible ? " visible" : " hidden");
            if (widget instanceof EditBox box) {
                out.append(" value=\"").append(box.getValue()).append("\" max=").append(box.getMaxLength())
                        .append(box.isEditable() ? " editable" : " read-only");
            }
            if (widget.getTooltip() != null) out.append(" tooltip=\"").append(widget.getTooltip().getMessage().getString()).append('"');
            out.append('\n');
        }
        return out.toString();
    }

    // Presses the first visible, active widget with this label (or "#n", the n-th child); false when there is none.
    public boolean click(String label) {
        AbstractWidget widget = find(label, true);
        if (widget == null) return false;
        Screen before = screen;
        boolean clicked = widget.mouseClicked(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
        if (clicked && screen == before && screen.children().contains(widget)) screen.setFocused(widget);
        return clicked;
    }

    // Replaces the text of the visible, editable text field with this label (or "#n") by typing it; false when refused.
    public boolean type(String label, String text) {
        if (!(find(label, false) instanceof EditBox box) || !box.visible || !box.isEditable()) return false;
        screen.setFocused(box);
        box.setValue("");
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
        return true;
    }

    // Scrolls the mouse wheel by notches (positive is up) at a GUI point, or at the middle of the window.
    public boolean scroll(double x, double y, double notches) {
        return screen != null && screen.mouseScrolled(x, y, 0, notches);
    }

    public boolean scroll(double notches) {
        return scroll(guiWidth / 2.0, guiHeight / 2.0, notches);
    }

    private AbstractWidget find(String label, boolean usable) {
        if (screen == null) return null;
        List<? extends GuiEventListener> children = screen.children();
        if (label.matches("#\\d+")) {
            int index = Integer.parseInt(label.substring(1));
            return index < children.size() && children.get(index) instanceof AbstractWidget widget ? widget : null;
        }
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget && widget.getMessage().getString().equals(label)
                    && (!usable || widget.visible && widget.active)) {
                return widget;
            }
        }
        return null;
    }

    // Keeps the client's view in step with the server: the player's current object, level and position, and its open menu.
    private void follow() {
        if (playing == null) return;
        MinecraftServer server = MinecraftServer.current();
        Player source = server == null ? null : server.getPlayerList().getPlayer(playing);
        if (source == null) {
            logout();
            return;
        }
        if (player.serverPlayer() != source || level.serverLevel() != source.level()) join(source);
        else player.sync();
        AbstractContainerMenu menu = source.containerMenu;
        if (screen instanceof AbstractContainerScreen<?> open && open.getMenu() != menu) setScreen(null);
        // Any menu gets a generic ContainerScreen titled "Container" here; the real client picks
        // the screen registered for the menu's type and shows the title the server sent.
        if (menu != source.inventoryMenu && menu != shownMenu) setScreen(new ContainerScreen(menu, source.getInventory(), Component.literal("Container")));
        shownMenu = menu == source.inventoryMenu ? null : menu;
    }

    private void join(Player source) {
        level = new ClientLevel(source.level());
        player = new LocalPlayer(this, level, source);
    }
}
