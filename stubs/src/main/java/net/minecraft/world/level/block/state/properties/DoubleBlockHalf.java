// Stand-in for Minecraft's two-block half (doors).
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf { UPPER, LOWER }
