/*
 * An immutable room size with an arrival point and three block markers. Every constructor call
 * validates the values, and that includes calls made by load. save writes the layout to a
 * version-1 NBT compound. load reads it back, refusing any version other than 1 and any missing
 * field, and wraps every runtime failure in an IOException.
 */
package com.raldaro.dungeons;

import java.io.IOException;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

public record RoomLayout(int width, int height, int depth, Vec3 arrival, BlockPos exit,
        BlockPos finish, BlockPos objective) {
    /**
     * Built-in layout that passes the checks below: arrival (3.5, 1, 3.5) fits the 17 x 9 x 13 box
     * with head room (1 + 1.8 = 2.8 ≤ 9), and exit (3,0,10) differs from finish (13,0,10).
     */
    public static final RoomLayout LEGACY = new RoomLayout(
            17, 9, 13, new Vec3(3.5, 1, 3.5), new BlockPos(3, 0, 10), new BlockPos(13, 0, 10),
            new BlockPos(10, 2, 6));

    /**
     * Any layout that exists has passed these checks, so readers need not recheck bounds.
     */
    public RoomLayout(int width, int height, int depth, Vec3 arrival, BlockPos exit,
            BlockPos finish, BlockPos objective) {
        // One fixed large size is accepted besides the regular 64-block limit.
        if (width < 3 || height < 4 || depth < 3
                || !(width <= 64 && height <= 64 && depth <= 64
                        || width == 208 && height == 184 && depth == 240)) {
            throw new IllegalArgumentException(
                    "Template size must be 3-64 blocks wide/deep and 4-64 blocks high.");
        }
        // The arrival must leave 0.3 blocks on each horizontal side and 1.8 blocks of height above
        // its y. For example, with height 4 the arrival y may be at most 2.2.
        if (arrival == null || !Double.isFinite(arrival.x) || !Double.isFinite(arrival.y)
                || !Double.isFinite(arrival.z) || arrival.x < 0.3 || arrival.x > width - 0.3
                || arrival.y < 1 || arrival.y + 1.8 > height || arrival.z < 0.3
                || arrival.z > depth - 0.3) {
            throw new IllegalArgumentException("Arrival needs standing space inside the selected build.");
        }
        // Null markers are rejected here, so the exit.equals call below cannot meet a null.
        for (BlockPos pos : new BlockPos[] {exit, finish, objective}) {
            if (pos == null || pos.getX() < 0 || pos.getX() >= width || pos.getY() < 0
                    || pos.getY() >= height || pos.getZ() < 0 || pos.getZ() >= depth) {
                throw new IllegalArgumentException("All markers must be inside the selected build.");
            }
        }
        if (exit.equals(finish)) {
            throw new IllegalArgumentException("Exit and completion must use different floor blocks.");
        }
        this.width = width; this.height = height; this.depth = depth;
        this.arrival = arrival; this.exit = exit; this.finish = finish; this.objective = objective;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Size is stored as one three-element int array and the arrival as three separate doubles,
        // which is the shape load expects.
        tag.putInt("Version", 1); tag.putIntArray("Size", new int[] {width, height, depth});
        tag.putDouble("X", arrival.x); tag.putDouble("Y", arrival.y); tag.putDouble("Z", arrival.z);
        put(tag, "Exit", exit); put(tag, "Finish", finish); put(tag, "Objective", objective);
        return tag;
    }

    /**
     * Any RuntimeException, including the constructor's range checks, becomes an IOException; the
     * tag itself is only read.
     */
    public static RoomLayout load(CompoundTag tag) throws IOException {
        try {
            // For a missing key this yields an empty array, so the length check below rejects it.
            int[] size = tag.getIntArray("Size");
            // Arrival stored under a numeric type other than double is refused rather than read
            // as zero.
            if (tag.getInt("Version") != 1 || size.length != 3 || !tag.contains("X", Tag.TAG_DOUBLE)
                    || !tag.contains("Y", Tag.TAG_DOUBLE) || !tag.contains("Z", Tag.TAG_DOUBLE)) {
                throw new IllegalArgumentException("Unsupported room layout");
            }
            return new RoomLayout(size[0], size[1], size[2],
                    new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")),
                    get(tag, "Exit"), get(tag, "Finish"), get(tag, "Objective"));
        } catch (RuntimeException ex) {
            throw new IOException("Invalid room layout. Data preserved.", ex);
        }
    }

    private static void put(CompoundTag tag, String key, BlockPos p) {
        tag.putIntArray(key, new int[] {p.getX(), p.getY(), p.getZ()});
    }

    /**
     * Markers are written by put as [x, y, z]. Anything other than three ints, including a missing
     * key, fails with the key's name in the message.
     */
    private static BlockPos get(CompoundTag tag, String key) {
        int[] values = tag.getIntArray(key);
        if (values.length != 3) throw new IllegalArgumentException("Missing marker: " + key);
        return new BlockPos(values[0], values[1], values[2]);
    }
}
