// Stand-in for Cinematic Teleport's sequence payload: one step of a travel or landing sequence sent to a client.
package com.raldaro.cinematicteleport;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record SequencePayload(UUID player, UUID sequence, Phase phase, ResourceLocation dimension, Vec3 position,
        float yaw, float pitch, String caption, LandingPose pose, boolean complete) {
    public enum Phase {
        DEPARTURE, ARRIVAL, END
    }
}
