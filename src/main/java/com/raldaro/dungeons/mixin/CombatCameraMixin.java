/*
 * After the vanilla camera setup, replaces the camera's position and rotation whenever the combat
 * client is orbiting, placing it at the supplied position and turning it toward the supplied
 * target, both sampled at the frame's partial tick.
 */
package com.raldaro.dungeons.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** Orbits the camera around the combat target while InstanceCombatClient asks for it. */
@Mixin(net.minecraft.client.Camera.class)
public abstract class CombatCameraMixin {
	@org.spongepowered.asm.mixin.Shadow
	private boolean detached;
	@org.spongepowered.asm.mixin.Shadow
	protected abstract void setPosition(net.minecraft.world.phys.Vec3 pos);
	@org.spongepowered.asm.mixin.Shadow
	protected abstract void setRotation(float yRot, float xRot, float roll);

	/**
	 * Injecting at TAIL lets the vanilla setup run first, so the values set here overwrite its
	 * result.
	 */
	@org.spongepowered.asm.mixin.injection.Inject(method = "setup", at = @org.spongepowered.asm.mixin.injection.At("TAIL"))
	private void orbit(net.minecraft.world.level.BlockGetter level, net.minecraft.world.entity.Entity entity, boolean thirdPerson, boolean mirrored, float partialTick, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		if (!com.raldaro.dungeons.client.InstanceCombatClient.orbiting()) return;
		net.minecraft.world.phys.Vec3 look = com.raldaro.dungeons.client.InstanceCombatClient.cameraTarget(partialTick);
		net.minecraft.world.phys.Vec3 pos = com.raldaro.dungeons.client.InstanceCombatClient.cameraPosition(partialTick);
		if (look == null || pos == null) return; // nothing to orbit; leave the regular camera as set up
		net.minecraft.world.phys.Vec3 aim = look.subtract(pos);
		detached = true;
		setPosition(pos);
		// Yaw turns the aim vector into degrees with a -90 offset: aim (0, 0, 1) gives atan2(1, 0)
		// = 90, so yaw 0; pitch is negated so an upward aim looks up.
		setRotation(
			(float) (net.minecraft.util.Mth.atan2(aim.z, aim.x) * 180D / Math.PI) - 90F,
			(float) (-net.minecraft.util.Mth.atan2(aim.y, aim.horizontalDistance()) * 180D / Math.PI), 0F);
	}
}
