// Stand-in for Minecraft's beacon renderer; a beam is recorded as its bottom and top vertices.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class BeaconRenderer {
    public static void renderBeaconBeam(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture,
            float partialTick, float textureScale, long gameTime, int yOffset, int height, int color,
            float beamRadius, float glowRadius) {
        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        // Ignores time and radii; Minecraft always draws an opaque beam and a translucent glow.
        VertexConsumer beam = buffers.getBuffer(RenderType.beaconBeam(texture, (color >>> 24) < 255));
        org.joml.Vector3f bottom = pose.apply(0, yOffset, 0), top = pose.apply(0, yOffset + height, 0);
        beam.addVertex(bottom.x, bottom.y, bottom.z).addVertex(top.x, top.y, top.z);
        pose.popPose();
    }
}
