// Stand-in for Minecraft's float NBT tag factory.
package net.minecraft.nbt;

public final class FloatTag {
    private FloatTag() {}

    public static NumericTag valueOf(float value) { return new NumericTag(Tag.TAG_FLOAT, value); }
}
