// Stand-in for Minecraft's block state property: a name and its allowed values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected Property(String name, Class<T> type) { this.name = name; this.type = type; }

    public String getName() { return name; }
    public abstract List<T> getPossibleValues();
    public abstract String getName(T value);

    public Optional<T> getValue(String text) {
        for (T v : getPossibleValues()) if (getName(v).equals(text)) return Optional.of(v);
        return Optional.empty();
    }

    @Override public boolean equals(Object o) { return o instanceof Property<?> p && p.name.equals(name) && p.type == type && p.getPossibleValues().equals(getPossibleValues()); }
    @Override public int hashCode() { return name.hashCode() * 31 + type.hashCode(); }
    @Override public String toString() { return name; }
}
