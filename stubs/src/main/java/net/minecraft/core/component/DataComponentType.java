// Stand-in for Minecraft's item data component type: an id and how its value is kept in a tag.
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.nbt.Tag;

public record DataComponentType<T>(String id, Function<T, Tag> encode, Function<Tag, T> decode) {}
