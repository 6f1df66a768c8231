// Stand-in for Minecraft's byte, int and long array NBT tags.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ArrayTag implements Tag {
    private final byte type;
    final long[] values;

    ArrayTag(byte type, long[] values) { this.type = type; this.values = values; }

    static ArrayTag read(byte type, DataInput in, NbtAccounter accounter) throws IOException {
        int length = in.readInt();
        accounter.accountBytes((long) length * (type == TAG_LONG_ARRAY ? 8 : type == TAG_INT_ARRAY ? 4 : 1));
        long[] values = new long[length];
        for (int i = 0; i < length; i++) values[i] = type == TAG_BYTE_ARRAY ? in.readByte() : type == TAG_INT_ARRAY ? in.readInt() : in.readLong();
        return new ArrayTag(type, values);
    }

    public int[] ints() { return Arrays.stream(values).mapToInt(v -> (int) v).toArray(); }
    public long[] longs() { return values.clone(); }
    public byte getId() { return type; }
    public Tag copy() { return new ArrayTag(type, values.clone()); }

    public void write(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (long v : values) {
            if (type == TAG_BYTE_ARRAY) out.writeByte((int) v);
            else if (type == TAG_INT_ARRAY) out.writeInt((int) v);
            else out.writeLong(v);
        }
    }

    @Override public boolean equals(Object o) { return o instanceof ArrayTag t && t.type == type && Arrays.equals(t.values, values); }
    @Override public int hashCode() { return Arrays.hashCode(values) * 31 + type; }
    /**
     * Prints a plain list such as [1, 2] for every array type, unlike the game's typed SNBT forms
     * such as [B;1B,2B], [I;1,2] or [L;1L,2L].
     */
    @Override public String toString() { return Arrays.toString(values); }
}
