package com.raldaro.dungeons.mixin;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Tells the dungeon service when a cinematic journey ends: {@code end} with a null message counts
 * as completed, a non-null message or a successful {@code cancel} as cut short.
 */
@Mixin(value = com.raldaro.cinematicteleport.TeleportService.class, remap = false)
public abstract class TeleportOutcomeMixin {
	/**
	 * Runs at RETURN so the journey has fully finished before the service reacts; Coerce lets the
	 * private Journey type be taken as Object.
	 */
	@org.spongepowered.asm.mixin.injection.Inject(method = "end", at = @org.spongepowered.asm.mixin.injection.At("RETURN"))
	private void ended(@org.spongepowered.asm.mixin.injection.Coerce Object journey, java.util.Iterator<?> remaining, String message,
			org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		if (com.raldaro.dungeons.Dungeons.service() != null) {
			com.raldaro.dungeons.Dungeons.service().cinematicEnded(((JourneyAccess) journey).addungeons$player().getUUID(), message == null);
		}
	}

	@org.spongepowered.asm.mixin.injection.Inject(method = "cancel", at = @org.spongepowered.asm.mixin.injection.At("RETURN"))
	private void cancelled(net.minecraft.server.level.ServerPlayer player,
			org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
		// Only a cancel that returned true reports, so cancelling a player with no journey sends
		// nothing.
		if (cir.getReturnValue() && com.raldaro.dungeons.Dungeons.service() != null) {
			com.raldaro.dungeons.Dungeons.service().cinematicEnded(player.getUUID(), false); // cut short
		}
	}
}
