// Stand-in for Minecraft's NBT tag: a typed value with the game's binary encoding.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12,
            TAG_ANY_NUMERIC = 99;

    byte getId();
    Tag copy();
    void write(DataOutput out) throws IOException;

    default String getAsString() { return toString(); }

    static Tag read(byte type, DataInput in, NbtAccounter accounter, int depth) throws IOException {
        // Nesting deeper than 512 throws an IOException here, where the game's accounter throws
        // its NbtAccounterException.
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        accounter.accountBytes(8);
        switch (type) {
            case TAG_BYTE: return new NumericTag(TAG_BYTE, in.readByte());
            case TAG_SHORT: return new NumericTag(TAG_SHORT, in.readShort());
            case TAG_INT: return new NumericTag(TAG_INT, in.readInt());
            case TAG_LONG: return new NumericTag(TAG_LONG, in.readLong());
            case TAG_FLOAT: return new NumericTag(TAG_FLOAT, in.readFloat());
            case TAG_DOUBLE: return new NumericTag(TAG_DOUBLE, in.readDouble());
            case TAG_STRING: { String s = in.readUTF(); accounter.accountBytes(2L * s.length()); return StringTag.valueOf(s); }
            case TAG_BYTE_ARRAY: case TAG_INT_ARRAY: case TAG_LONG_ARRAY: return ArrayTag.read(type, in, accounter);
            case TAG_LIST: return ListTag.read(in, accounter, depth);
            case TAG_COMPOUND: return CompoundTag.read(in, accounter, depth);
            default: throw new IOException("Invalid tag id: " + type);
        }
    }
}
