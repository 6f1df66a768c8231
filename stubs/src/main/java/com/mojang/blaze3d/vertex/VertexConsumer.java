// Stand-in for Blaze3D's vertex sink; the stand-in buffers record vertices instead of drawing them.
package com.mojang.blaze3d.vertex;

/**
 * Only positions are taken, unlike the game's interface, which also takes colour, texture, light
 * and normal data.
 */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
}
