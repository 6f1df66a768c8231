// Stand-in for Minecraft's named-value interface used by enum block properties.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
