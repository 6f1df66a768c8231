// Stand-in for Minecraft's dimension type: build limits and the client effects id.
package net.minecraft.world.level.dimension;

import net.minecraft.resources.ResourceLocation;

public record DimensionType(int minY, int height, ResourceLocation effectsLocation) {}
