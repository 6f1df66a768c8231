// Stand-in for Unbreakable's area book: named areas whose listed block positions cannot be broken.
package com.raldaro.unbreakable;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

public final class AreaBook {
    private final Map<String, Area> areas = new LinkedHashMap<>();

    public record Point(int x, int y, int z) {
    }

    public record Bounds(Point min, Point max) {
        /** The box spanned by two corners in any order. */
        public static Bounds between(Point a, Point b) {
            return new Bounds(new Point(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z())),
                    new Point(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z())));
        }

        public boolean contains(int x, int y, int z) {
            return x >= min.x() && x <= max.x() && y >= min.y() && y <= max.y() && z >= min.z() && z <= max.z();
        }
    }

    /** blocks are packed BlockPos longs; token identifies this version of the area. */
    public record Area(String name, String dimension, Bounds bounds, Set<Long> blocks, String token) {
        public Area {
            blocks = Set.copyOf(blocks);
        }
    }

    /** Adds the area, replacing one of the same name. */
    public void put(Area area) {
        areas.put(area.name(), area);
    }

    public boolean remove(String name) {
        return areas.remove(name) != null;
    }

    public Collection<Area> areas() {
        return Collections.unmodifiableCollection(areas.values());
    }

    /** Whether some area of that dimension lists the position (and holds it within its bounds). */
    public boolean protects(String dimension, long packedPos) {
        BlockPos p = BlockPos.of(packedPos);
        for (Area area : areas.values()) {
            if (area.dimension().equals(dimension) && area.blocks().contains(packedPos)
                    && area.bounds().contains(p.getX(), p.getY(), p.getZ())) return true;
        }
        return false;
    }

    AreaBook copy() {
        AreaBook copy = new AreaBook();
        copy.areas.putAll(areas);
        return copy;
    }
}
