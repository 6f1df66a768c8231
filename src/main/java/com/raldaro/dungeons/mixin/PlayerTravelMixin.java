package com.raldaro.dungeons.mixin;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Teleports and dimension changes go through the dungeon service's travel check, and a locked
 * player's menus are restricted to their own room.
 */
@Mixin(ServerPlayer.class)
public abstract class PlayerTravelMixin {
	/**
	 * Covers teleports that name a level; ConnectionTravelMixin handles the same-level
	 * packet-listener path.
	 */
	@Inject(method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDFF)V",
		at = @At("HEAD"), cancellable = true)
	private void travel(net.minecraft.server.level.ServerLevel level, double x, double y, double z,
			float yaw, float pitch, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		if (com.raldaro.dungeons.Dungeons.service() != null
			&& !com.raldaro.dungeons.Dungeons.service().canTravel((ServerPlayer) (Object) this, level,
				new net.minecraft.world.phys.Vec3(x, y, z))) {
			ci.cancel();
		}
	}

	@Inject(method = "changeDimension", at = @At("HEAD"), cancellable = true)
	private void dimension(net.minecraft.world.level.portal.DimensionTransition transition,
			org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<net.minecraft.world.entity.Entity> cir) {
		if (com.raldaro.dungeons.Dungeons.service() != null
			&& !com.raldaro.dungeons.Dungeons.service().canTravel((ServerPlayer) (Object) this,
				transition.newLevel(), transition.pos())) {
			// A null return is how changeDimension reports that no transfer happened, so callers
			// treat the refusal as a failed change.
			cir.setReturnValue(null); // refused
		}
	}

	/** A locked player only opens block-entity menus of their own room while playing and not frozen:
	 * anything inside a custom room's content bounds, otherwise only the barrel at (3, 1, 7).
	 * Internal openings are exempt. */
	@Inject(method = "openMenu", at = @At("HEAD"), cancellable = true)
	private void container(net.minecraft.world.MenuProvider menu,
			org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<java.util.OptionalInt> cir) {
		ServerPlayer player = (ServerPlayer) (Object) this;
		// Unlocked players are never restricted, so the service is only consulted for locked ones.
		if (!com.raldaro.dungeons.DungeonEvents.locked(player)) return;
		// Menus the dungeon opens itself are marked internal and bypass the room check.
		if (com.raldaro.dungeons.Dungeons.service().internal(player.getUUID())) return;
		com.raldaro.dungeons.DungeonService.Session session =
			com.raldaro.dungeons.Dungeons.service().session(player.getUUID());
		// Every condition must hold; a missing session, the wrong level, or a menu that is not a
		// block entity all deny. Non-custom rooms allow only a barrel at room offset (3, 1, 7).
		boolean loot = session != null && session.phase == com.raldaro.dungeons.DungeonService.Phase.PLAYING
			&& !com.raldaro.dungeons.Dungeons.service().frozen(player.getUUID())
			&& player.serverLevel() == session.room.level
			&& menu instanceof net.minecraft.world.level.block.entity.BlockEntity be
			&& (session.room.custom ? session.room.contentBounds()
					.contains(net.minecraft.world.phys.Vec3.atCenterOf(be.getBlockPos()))
				: (menu instanceof net.minecraft.world.level.block.entity.BarrelBlockEntity
					&& be.getBlockPos().equals(session.room.at(3, 1, 7))));
		// An empty OptionalInt means no menu was opened, the same result vanilla gives on failure.
		if (!loot) cir.setReturnValue(java.util.OptionalInt.empty());
	}
}
