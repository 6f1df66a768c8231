package com.raldaro.dungeons.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/** Keeps the optional Carry On mod from letting a locked player pick anything up. */
@Pseudo
@Mixin(targets = "tschipp.carryon.common.carry.PickupHandler", remap = false)
public abstract class CarryOnMixin {
	/**
	 * Pseudo lets this load without Carry On installed; remap is off because the target names are
	 * the mod's own, not Minecraft's.
	 */
	@Inject(method = "canCarryGeneral", at = @At("HEAD"), cancellable = true)
	private static void cannotCarrySupplies(net.minecraft.server.level.ServerPlayer player,
			org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
		// Returning false at HEAD skips Carry On's own checks entirely for a locked player;
		// unlocked players fall through unchanged.
		if (com.raldaro.dungeons.DungeonEvents.locked(player)) cir.setReturnValue(false);
	}
}
