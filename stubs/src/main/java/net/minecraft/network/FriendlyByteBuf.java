// Stand-in for Minecraft's packet buffer: a growable byte buffer with the game's string, boolean and NBT encodings.
package net.minecraft.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

public class FriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public int readableBytes() { return writerIndex - readerIndex; }

    private void put(int b) {
        if (writerIndex == bytes.length) bytes = Arrays.copyOf(bytes, bytes.length * 2);
        bytes[writerIndex++] = (byte) b;
    }

    private int take() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("Read past the end of the buffer (" + writerIndex + " bytes)");
        return bytes[readerIndex++] & 0xFF;
    }

    private void putVarInt(int value) {
        while ((value & ~0x7F) != 0) { put((value & 0x7F) | 0x80); value >>>= 7; }
        put(value);
    }

    private int takeVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = take();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf writeBoolean(boolean value) { put(value ? 1 : 0); return this; }

    public boolean readBoolean() { return take() != 0; }

    public FriendlyByteBuf writeUtf(String value) { return writeUtf(value, Short.MAX_VALUE); }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        // Oversized strings throw IllegalArgumentException here, where the game throws Netty's
        // EncoderException.
        if (value.length() > maxLength) throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        byte[] utf = value.getBytes(StandardCharsets.UTF_8);
        if (utf.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + utf.length + " bytes encoded, max " + maxLength * 3 + ")");
        putVarInt(utf.length);
        for (byte b : utf) put(b);
        return this;
    }

    public String readUtf() { return readUtf(Short.MAX_VALUE); }

    public String readUtf(int maxLength) {
        int length = takeVarInt();
        // Bad lengths throw IllegalStateException or IndexOutOfBoundsException here, where the
        // game throws Netty's DecoderException.
        if (length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        if (length > readableBytes()) throw new IndexOutOfBoundsException("Read past the end of the buffer (" + writerIndex + " bytes)");
        String value = new String(bytes, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        if (value.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        return value;
    }

    /**
     * NbtIo.write puts an empty root name after the type byte, which the game's network encoding
     * leaves out, so these bytes do not match the game's packets. IO failures surface as
     * UncheckedIOException rather than the game's EncoderException.
     */
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        if (tag == null) { put(0); return this; }
        try {
            NbtIo.write(tag, new DataOutputStream(new OutputStream() {
                @Override public void write(int b) { put(b); }
            }));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Null when a null tag was written, as in the game; reads at most 2 MiB of NBT. */
    public CompoundTag readNbt() {
        // Like writeNbt, reading expects and skips a root name, which the game's network NBT does
        // not carry.
        if (readerIndex < writerIndex && bytes[readerIndex] == 0) { readerIndex++; return null; }
        try {
            return NbtIo.read(new DataInputStream(new InputStream() {
                @Override public int read() { return readerIndex < writerIndex ? bytes[readerIndex++] & 0xFF : -1; }
            }), NbtAccounter.create(2097152L));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
