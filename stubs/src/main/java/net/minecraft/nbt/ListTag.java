// Stand-in for Minecraft's list NBT tag: elements of one type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    static ListTag read(DataInput in, NbtAccounter accounter, int depth) throws IOException {
        accounter.accountBytes(37);
        byte type = in.readByte();
        int size = in.readInt();
        if (type == TAG_END && size > 0) throw new IOException("Missing type on ListTag");
        ListTag tag = new ListTag();
        tag.type = type;
        for (int i = 0; i < size; i++) tag.list.add(Tag.read(type, in, accounter, depth + 1));
        return tag;
    }

    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    public byte getId() { return TAG_LIST; }
    public byte getElementType() { return type; }
    public ListTag copy() { ListTag c = new ListTag(); c.type = type; list.forEach(t -> c.list.add(t.copy())); return c; }
    public int size() { return list.size(); }
    public Tag get(int i) { return list.get(i); }

    private void check(Tag t) {
        if (type == TAG_END || list.isEmpty()) type = t.getId();
        else if (type != t.getId()) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
    }

    public Tag set(int i, Tag t) { check(t); return list.set(i, t); }
    public void add(int i, Tag t) { check(t); list.add(i, t); }
    /**
     * Keeps the element type after the last element goes, unlike the game, which resets it to end.
     */
    public Tag remove(int i) { return list.remove(i); }

    public CompoundTag getCompound(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public int getInt(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n && n.getId() == TAG_INT ? n.getAsInt() : 0; }
    public double getDouble(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n && n.getId() == TAG_DOUBLE ? n.getAsDouble() : 0; }
    public float getFloat(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n && n.getId() == TAG_FLOAT ? n.getAsFloat() : 0; }
    public String getString(int i) { return i >= 0 && i < list.size() ? list.get(i).getAsString() : ""; }


    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
}
