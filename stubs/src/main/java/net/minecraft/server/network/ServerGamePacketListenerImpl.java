// Stand-in for Minecraft's server side of a player's connection: the packet handlers the host calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    public final List<Packet<?>> sent = new ArrayList<>();
    private Component disconnectReason;
    public InteractionResult lastResult = InteractionResult.PASS;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    /**
     * Packets are only recorded in sent, not written to any connection.
     */
    public void send(Packet<?> packet) { sent.add(packet); }

    /** The player leaves the world at the end of the tick, as the game does. */
    public void disconnect(Component reason) { if (disconnectReason == null) { disconnectReason = reason; player.sendSystemMessage(Component.literal("Disconnected: " + reason.getString())); } }
    public Component disconnectReason() { return disconnectReason; }

    public void teleport(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relatives) {
        // The relatives set is ignored, so every coordinate is taken as absolute, unlike
        // Minecraft.
        player.moveTo(x, y, z, yRot, xRot);
    }

    public void handleMovePlayer(double x, double y, double z, float yRot, float xRot) { player.moveTo(x, y, z, yRot, xRot); }
    public void handlePlayerAction(BlockPos pos) { player.gameMode.destroyBlock(pos); }
    public void handleContainerClick(int slot) { if (slot >= 0 && slot < player.containerMenu.slots.size()) { var s = player.containerMenu.getSlot(slot); var carried = player.containerMenu.getCarried(); player.containerMenu.setCarried(s.getItem()); s.set(carried); } }
    public void handleSetCarriedItem(int slot) { player.getInventory().selected = slot; }

    public void handleUseItemOn(BlockPos pos, Direction face) {
        lastResult = player.gameMode.useItemOn(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false));
    }

    public void handleUseItem() { lastResult = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)).isCanceled() ? InteractionResult.FAIL : InteractionResult.SUCCESS; }

    public void handleInteract(Entity target, boolean attack) {
        // Every attack deals a fixed 4 damage, with no weapon or attribute check.
        if (attack) { if (!NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled() && target instanceof net.minecraft.world.entity.LivingEntity living) living.hurt(new DamageSource("player", player), 4); }
        else lastResult = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target)).isCanceled() ? InteractionResult.FAIL : InteractionResult.SUCCESS;
    }

    public void handleCustomPayload(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) { net.neoforged.neoforge.network.PacketDistributor.receive(player, payload); }

    public void handleTeleportToEntityPacket(Entity target) { teleport(target.getX(), target.getY(), target.getZ(), target.getYRot(), target.getXRot(), Set.of()); }
}
