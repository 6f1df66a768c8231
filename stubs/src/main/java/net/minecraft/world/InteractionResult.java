// Stand-in for Minecraft's interaction outcome.
package net.minecraft.world;

public enum InteractionResult { SUCCESS, CONSUME, PASS, FAIL }
