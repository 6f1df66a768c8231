/*
 * Exposes a cinematic teleport journey's player field so the outcome hook can tell whose journey
 * ended.
 */
package com.raldaro.dungeons.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "com.raldaro.cinematicteleport.TeleportService$Journey", remap = false)
public interface JourneyAccess {
	@Accessor("player")
	net.minecraft.server.level.ServerPlayer addungeons$player();
}
