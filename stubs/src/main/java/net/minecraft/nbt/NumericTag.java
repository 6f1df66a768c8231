// Stand-in for Minecraft's numeric NBT tags (byte, short, int, long, float, double).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class NumericTag implements Tag {
    private final byte type;
    private final Number value;

    NumericTag(byte type, Number value) { this.type = type; this.value = value; }

    public byte getId() { return type; }
    public Tag copy() { return this; }
    public Number getAsNumber() { return value; }
    public int getAsInt() { return value.intValue(); }
    public double getAsDouble() { return value.doubleValue(); }
    public float getAsFloat() { return value.floatValue(); }

    public void write(DataOutput out) throws IOException {
        switch (type) {
            case TAG_BYTE -> out.writeByte(value.byteValue());
            case TAG_SHORT -> out.writeShort(value.shortValue());
            case TAG_INT -> out.writeInt(value.intValue());
            case TAG_LONG -> out.writeLong(value.longValue());
            case TAG_FLOAT -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }

    @Override public boolean equals(Object o) { return o instanceof NumericTag t && t.type == type && t.value.equals(value); }
    @Override public int hashCode() { return value.hashCode() * 31 + type; }
    /**
     * Prints the bare number for every type, unlike the game's SNBT suffixes such as 1b, 2s, 3L,
     * 4.0f or 5.0d.
     */
    @Override public String toString() { return value.toString(); }
}
