// Stand-in for Minecraft's double NBT tag factory.
package net.minecraft.nbt;

public final class DoubleTag {
    private DoubleTag() {}

    public static NumericTag valueOf(double value) { return new NumericTag(Tag.TAG_DOUBLE, value); }
}
