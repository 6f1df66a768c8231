// Stand-in for Minecraft's byte NBT tag factory.
package net.minecraft.nbt;

public final class ByteTag {
    private ByteTag() {}

    public static NumericTag valueOf(byte value) { return new NumericTag(Tag.TAG_BYTE, value); }
}
