// Stand-in for Minecraft's long NBT tag factory.
package net.minecraft.nbt;

public final class LongTag {
    private LongTag() {}

    public static NumericTag valueOf(long value) { return new NumericTag(Tag.TAG_LONG, value); }
}
