// Stand-in for Minecraft's enum block property.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> type, List<T> values) { super(name, type); this.values = List.copyOf(values); }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) { return new EnumProperty<>(name, type, List.of(type.getEnumConstants())); }
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, List<T> values) { return new EnumProperty<>(name, type, values); }
    public List<T> getPossibleValues() { return values; }
    /**
     * Lowercased-name fallback; Minecraft requires StringRepresentable values and always uses
     * their serialized name.
     */
    public String getName(T value) { return value instanceof net.minecraft.util.StringRepresentable s ? s.getSerializedName() : value.name().toLowerCase(Locale.ROOT); }
}
