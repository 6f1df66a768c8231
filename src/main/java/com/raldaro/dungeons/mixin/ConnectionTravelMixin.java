package com.raldaro.dungeons.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** Drops the packets of frozen players and checks same-dimension teleports against the dungeon service. */
@Mixin(net.minecraft.server.network.ServerGamePacketListenerImpl.class)
public abstract class ConnectionTravelMixin {
	@org.spongepowered.asm.mixin.Shadow
	public net.minecraft.server.level.ServerPlayer player;

	/** A frozen player's inventory actions are dropped. */
	@org.spongepowered.asm.mixin.injection.Inject(method = { "handlePlayerAction", "handleContainerClick" },
		at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true)
	private void frozenInventory(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		// The handlers first run on the network thread and are re-queued to the server thread;
		// checking only there avoids reading service state off-thread and cancelling before the
		// hop.
		if (player.getServer().isSameThread() && com.raldaro.dungeons.Dungeons.service() != null
			&& com.raldaro.dungeons.Dungeons.service().frozen(player.getUUID())) {
			// The client already applied the click locally, so the full menu is resent to undo it.
			player.containerMenu.sendAllDataToRemote(); // force the client back in sync
			ci.cancel();
		}
	}

	/** A frozen player can't move, use items, interact, switch hotbar slot or teleport to an entity. */
	@org.spongepowered.asm.mixin.injection.Inject(method = { "handleMovePlayer", "handleUseItem",
			"handleUseItemOn", "handleInteract", "handleSetCarriedItem", "handleTeleportToEntityPacket" },
		at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true)
	private void frozenInput(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		// Same thread guard as frozenInventory; movement is dropped without a resync.
		if (player.getServer().isSameThread() && com.raldaro.dungeons.Dungeons.service() != null
			&& com.raldaro.dungeons.Dungeons.service().frozen(player.getUUID())) ci.cancel();
	}

	/** Same-dimension teleports go through the dungeon service's travel check. */
	@org.spongepowered.asm.mixin.injection.Inject(method = "teleport(DDDFFLjava/util/Set;)V",
		at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true)
	private void sameDimension(double x, double y, double z, float yaw, float pitch,
			java.util.Set<net.minecraft.world.entity.RelativeMovement> relatives,
			org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		// Checked against the player's current level because this overload never changes
		// dimension; a refusal leaves the player where they are.
		if (com.raldaro.dungeons.Dungeons.service() != null
			&& !com.raldaro.dungeons.Dungeons.service().canTravel(player, player.serverLevel(),
				new net.minecraft.world.phys.Vec3(x, y, z))) ci.cancel();
	}
}
