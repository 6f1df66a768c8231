// Stand-in for Minecraft's item stack: an item and a count, saved as {id, count}.
package net.minecraft.world.item;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private final Item item;
    private int count;
    private final CompoundTag components = new CompoundTag();

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this.item = item == null ? Items.AIR : item; this.count = count; }

    public boolean isEmpty() { return this == EMPTY || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean is(Item other) { return getItem() == other; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    /**
     * Ignores any max stack size component; the game reads it from the stack's components.
     */
    public int getMaxStackSize() { return item.getDefaultMaxStackSize(); }
    public ItemStack copy() { return copyWithCount(count); }
    public ItemStack copyWithCount(int n) { if (isEmpty()) return EMPTY; ItemStack copy = new ItemStack(item, n); copy.components.merge(components); return copy; }

    /** Data components by id, as the game keeps them under "components". */
    public <T> void set(DataComponentType<T> type, T value) { components.put(type.id(), type.encode().apply(value)); }
    public <T> T get(DataComponentType<T> type) { return components.contains(type.id()) ? type.decode().apply(components.get(type.id())) : null; }
    public ItemStack split(int n) { int taken = Math.min(n, getCount()); ItemStack out = copyWithCount(taken); shrink(taken); return out; }
    public Component getHoverName() { Component name = get(DataComponents.CUSTOM_NAME); return name != null ? name : item.getName(this); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return a.getItem() == b.getItem() && a.components.equals(b.components); }
    /**
     * Compares item and count only; the game's match also requires equal components.
     */
    public static boolean matches(ItemStack a, ItemStack b) { return a.getItem() == b.getItem() && a.getCount() == b.getCount(); }

    public Tag save(HolderLookup.Provider registries) { return save(registries, new CompoundTag()); }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = (CompoundTag) prefix;
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        if (!components.isEmpty()) tag.put("components", components.copy());
        return tag;
    }

    /** Empty when the id is unknown or the count is outside 1-99, as the game's codec refuses them. */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        int count = c.contains("count", Tag.TAG_ANY_NUMERIC) ? c.getInt("count") : 1;
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || id.equals(ResourceLocation.withDefaultNamespace("air")) || count < 1 || count > 99) return Optional.empty();
        if (c.contains("components") && !c.contains("components", Tag.TAG_COMPOUND)) return Optional.empty();
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), count);
        // Components are kept as raw tags without checking ids or values; the game's codec decodes
        // each one.
        stack.components.merge(c.getCompound("components"));
        return Optional.of(stack);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
