// Stand-in for Minecraft's lever/button attachment face.
package net.minecraft.world.level.block.state.properties;

public enum AttachFace { FLOOR, WALL, CEILING }
