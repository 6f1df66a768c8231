// Stand-in for Minecraft's block state definition: the properties a block has.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();

    public StateDefinition(Collection<Property<?>> properties) { properties.forEach(p -> this.properties.put(p.getName(), p)); }

    public Property<?> getProperty(String name) { return properties.get(name); }
}
