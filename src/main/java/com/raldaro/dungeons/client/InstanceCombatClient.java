/*
 * Mirrors a combat state tag on the client and applies it to screens, input, the camera and
 * rendering. accept stores a copy and opens or closes screens. The tick handler advances a frame
 * counter, closes container screens while frozen and prunes cached corpse models. The input
 * handlers block movement, item use and hand rendering while frozen. Everything is gated by
 * active(), and while downed, cameraTarget and cameraPosition give an orbiting spectator camera;
 * render handlers hide downed players, draw a lying model and a beam at each body, and show task
 * and revive progress. The state, model cache and counter are static and are reset on logout or
 * when no world is loaded.
 */
package com.raldaro.dungeons.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

public final class InstanceCombatClient {
    /**
     * Last tag passed to accept; an empty tag reads false for every flag, so active() stays false
     * until data arrives.
     */
    private static CompoundTag state = new CompoundTag();
    /**
     * Corpse models keyed by body owner, built lazily in bodies and pruned in tick to owners still
     * listed under Bodies.
     */
    private static final Map<UUID, CorpseVisual> models = new HashMap<>();
    /**
     * Counts unpaused client ticks to drive the orbit angle; it is reset only on logout.
     */
    private static long ticks;

    private InstanceCombatClient() {
    }

    /**
     * The failed screen is shown while FailedTicks is positive and closed once it reaches zero,
     * and a downed player is moved out of DungeonScreen; these checks read the incoming tag
     * directly, not active(), so they apply whatever the dimension.
     */
    public static void accept(CompoundTag data) {
        state = data.copy();
        Minecraft mc = Minecraft.getInstance();
        if (!data.getBoolean("Active")) {
            models.clear();
        }
        if (data.getInt("FailedTicks") > 0) {
            // The instanceof check keeps repeated packets from replacing an open failed screen
            // with a new one.
            if (!(mc.screen instanceof InstanceFailedScreen)) {
                mc.setScreen(new InstanceFailedScreen());
            }
        } else if (mc.screen instanceof InstanceFailedScreen) {
            mc.setScreen(null);
        }
        if (data.getBoolean("Downed") && mc.screen instanceof DungeonScreen) {
            mc.setScreen(null);
        }
    }

    /**
     * All four must hold: a player, a level, the Active flag, and the current dimension id equal
     * to the Dimension string.
     */
    private static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null
                && mc.level != null
                && state.getBoolean("Active")
                && mc.level.dimension().location().toString().equals(state.getString("Dimension"));
    }

    /**
     * The failed state takes priority: once FailedTicks is positive the orbit camera stops even if
     * still downed.
     */
    public static boolean orbiting() {
        return active()
                && state.getBoolean("Downed")
                && state.hasUUID("Target")
                && state.getInt("FailedTicks") == 0;
    }

    public static Vec3 cameraTarget(float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (!orbiting()) {
            return null;
        }
        // If the spectated player is not loaded on this client, the local player's position is
        // used instead; the 1.1 lift aims above the feet.
        Player target = mc.level.getPlayerByUUID(state.getUUID("Target"));
        return (target == null ? mc.player.getPosition(partial) : target.getPosition(partial))
                .add(0, 1.1, 0);
    }

    public static Vec3 cameraPosition(float partial) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 target = cameraTarget(partial);
        if (target == null) {
            return null;
        }
        // The angle grows by 0.018 rad per tick, so one circle takes about 2π / 0.018 ≈ 349 ticks;
        // the camera sits 3.5 blocks out and 1.2 above the target.
        double angle = 0.018 * (ticks + partial);
        Vec3 desired = target.add(Math.cos(angle) * 3.5, 1.2, Math.sin(angle) * 3.5);
        // Casting a ray from the target to the desired spot keeps the camera out of walls; on a
        // hit it is pulled back 0.2 blocks from the hit point toward the target.
        BlockHitResult hit = mc.level.clip(new ClipContext(
                target,
                desired,
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE,
                mc.player
        ));
        return hit.getType() == HitResult.Type.MISS
                ? desired
                : hit.getLocation().add(target.subtract(desired).normalize().scale(0.2));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no world loaded the state is dropped so a stale instance does not carry into the
        // next world.
        if (mc.player == null || mc.level == null) {
            state = new CompoundTag();
            models.clear();
            return;
        }
        if (!mc.isPaused()) {
            ticks++;
        }
        if (!active()) {
            models.clear();
            return;
        }
        if (state.getBoolean("Frozen") && mc.screen instanceof AbstractContainerScreen<?>) {
            mc.setScreen(null);
        }
        HashSet<UUID> owners = new HashSet<>();
        for (Tag entry : state.getList("Bodies", Tag.TAG_COMPOUND)) {
            owners.add(((CompoundTag) entry).getUUID("Owner"));
        }
        // Drops models whose owner no longer has a body; if that owner gets a body again later, a
        // new model is built.
        models.keySet().retainAll(owners);
    }

    @SubscribeEvent
    public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        state = new CompoundTag();
        models.clear();
        ticks = 0;
    }

    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        // Zeroes both impulses and every key flag, including jump and sneak, so the player cannot
        // move at all while frozen.
        if (active() && state.getBoolean("Frozen")) {
            Input input = event.getInput();
            input.forwardImpulse = 0;
            input.leftImpulse = 0;
            input.up = false;
            input.down = false;
            input.left = false;
            input.right = false;
            input.jumping = false;
            input.shiftKeyDown = false;
        }
    }

    @SubscribeEvent
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        if (active() && state.getBoolean("Frozen")) {
            // Turning off the swing stops the cancelled attack or use from still playing the arm
            // animation.
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        if (active() && state.getBoolean("Frozen")) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void hideDowned(RenderPlayerEvent.Pre event) {
        if (!active()) {
            return;
        }
        for (Tag entry : state.getList("Bodies", Tag.TAG_COMPOUND)) {
            if (event.getEntity().getUUID().equals(((CompoundTag) entry).getUUID("Owner"))) {
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        if (!active() || state.getInt("FailedTicks") > 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics graphics = event.getGuiGraphics();
        int width = graphics.guiWidth();
        // Revive bars start 78 pixels above the bottom and stack upward, 35 pixels apart.
        int y = graphics.guiHeight() - 78;
        if (!state.getString("Task").isEmpty()) {
            // The task text wraps at 170 pixels inside a top-right panel whose height is 18 plus
            // 10 per line, e.g. three lines give 48.
            List<FormattedCharSequence> lines = mc.font.split(Component.literal(state.getString("Task")), 170);
            int x = width - 186;
            int top = 30;
            graphics.fill(x - 5, top, width - 6, top + 18 + lines.size() * 10, 0xBA17212B);
            graphics.drawString(mc.font, "TASK", x, top + 5, 0xFFE8B65A);
            for (int i = 0; i < lines.size(); i++) {
                graphics.drawString(mc.font, lines.get(i), x, top + 18 + i * 10, InstanceUi.TEXT);
            }
        }
        if (state.getBoolean("Downed")) {
            graphics.drawCenteredString(
                    mc.font,
                    "Spectating " + state.getString("TargetName"),
                    width / 2,
                    22,
                    0xFFFFE16A
            );
        }
        for (Tag entry : state.getList("Bodies", Tag.TAG_COMPOUND)) {
            CompoundTag body = (CompoundTag) entry;
            Vec3 pos = new Vec3(body.getDouble("X"), body.getDouble("Y"), body.getDouble("Z"));
            boolean own = mc.player.getUUID().equals(body.getUUID("Owner"));
            // Other players' bodies show only within 3 blocks (squared distance 9); the player's
            // own body is always shown.
            if (!own && mc.player.position().distanceToSqr(pos) > 9) {
                continue;
            }
            // Progress is scaled against 200: 100 reads as "50%" and fills 178 * 100 / 200 = 89
            // pixels of the bar.
            int progress = body.getInt("Progress");
            int x = width / 2 - 90;
            graphics.drawCenteredString(
                    mc.font,
                    (own ? "Your revival" : "Reviving " + body.getString("Name"))
                            + " — "
                            + progress / 2
                            + "%",
                    width / 2,
                    y - 12,
                    InstanceUi.TEXT
            );
            graphics.fill(x, y, x + 180, y + 8, 0xBB17212B);
            graphics.fill(x + 1, y + 1, x + 1 + 178 * progress / 200, y + 7, 0xEEDDCA52);
            y -= 35;
        }
    }

    @SubscribeEvent
    public static void bodies(RenderLevelStageEvent event) {
        // Drawing once at AFTER_ENTITIES puts bodies among the world's entities; an empty body
        // list skips the buffer setup.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || !active()
                || state.getList("Bodies", Tag.TAG_COMPOUND).isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        for (Tag entry : state.getList("Bodies", Tag.TAG_COMPOUND)) {
            CompoundTag body = (CompoundTag) entry;
            UUID owner = body.getUUID("Owner");
            // Built once per owner: a client-side player with the owner's id and name supplies the
            // skin and slim-arm flag, and the arms are spread slightly.
            CorpseVisual visual = models.computeIfAbsent(owner, id -> {
                RemotePlayer skin = new RemotePlayer(
                        mc.level,
                        new GameProfile(id, body.getString("Name"))
                );
                boolean slim = skin.getSkin().model() == PlayerSkin.Model.SLIM;
                PlayerModel<RemotePlayer> mesh = new PlayerModel<>(
                        mc.getEntityModels().bakeLayer(
                                slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER
                        ),
                        slim
                );
                mesh.setAllVisible(true);
                mesh.leftArm.zRot = -0.08f;
                mesh.rightArm.zRot = 0.08f;
                return new CorpseVisual(skin, mesh);
            });
            double x = body.getDouble("X");
            double y = body.getDouble("Y");
            double z = body.getDouble("Z");
            pose.pushPose();
            // Moves to the body relative to the camera, lifts 0.3, turns by the body's yaw and
            // tips 90° about Z so the model lies down; the flip, 0.9375 scale and -1.501 offset
            // match how vanilla's living entity renderer draws a player model.
            pose.translate(x - camera.x, y - camera.y + 0.3, z - camera.z);
            pose.mulPose(Axis.YP.rotationDegrees(-body.getFloat("Yaw")));
            pose.mulPose(Axis.ZP.rotationDegrees(90));
            pose.translate(0, -0.9, 0);
            pose.scale(-0.9375f, -0.9375f, 0.9375f);
            pose.translate(0, -1.501, 0);
            visual.mesh.renderToBuffer(
                    pose,
                    buffers.getBuffer(RenderType.entityCutoutNoCull(
                            visual.skin.getSkin().texture()
                    )),
                    LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY,
                    0xFFFFFFFF
            );
            pose.popPose();
            pose.pushPose();
            // The -0.5 offsets cancel the beacon beam's centring on a block, so the beam rises
            // from the body's exact position, five blocks tall in translucent yellow.
            pose.translate(x - camera.x - 0.5, y - camera.y, z - camera.z - 0.5);
            BeaconRenderer.renderBeaconBeam(
                    pose,
                    buffers,
                    ResourceLocation.withDefaultNamespace("textures/entity/beacon_beam.png"),
                    partial,
                    1f,
                    mc.level.getGameTime(),
                    0,
                    5,
                    0x66FFE45A,
                    0.035f,
                    0.16f
            );
            pose.popPose();
        }
        // Flushes the batched models and beams before the frame moves on.
        buffers.endBatch();
    }

    /**
     * Pairs the client player used for the skin lookup with its baked model.
     */
    private record CorpseVisual(RemotePlayer skin, PlayerModel<RemotePlayer> mesh) {
    }
}
