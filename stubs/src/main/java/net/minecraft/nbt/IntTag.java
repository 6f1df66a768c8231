// Stand-in for Minecraft's int NBT tag factory.
package net.minecraft.nbt;

public final class IntTag {
    private IntTag() {}

    public static NumericTag valueOf(int value) { return new NumericTag(Tag.TAG_INT, value); }
}
