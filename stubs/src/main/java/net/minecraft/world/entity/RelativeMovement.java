// Stand-in for Minecraft's relative teleport flags.
package net.minecraft.world.entity;

public enum RelativeMovement { X, Y, Z, Y_ROT, X_ROT }
