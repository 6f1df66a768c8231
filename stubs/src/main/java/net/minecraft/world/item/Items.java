// Stand-in for Minecraft's vanilla item list (block items come from Blocks).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private Items() {}

    public static final Item AIR = item(Blocks.AIR);
    public static final Item BARREL = item(Blocks.BARREL);
    public static final Item STONE = item(Blocks.STONE);
    public static final Item IRON_INGOT = register("iron_ingot", 64);
    public static final Item GOLD_INGOT = register("gold_ingot", 64);
    public static final Item COPPER_INGOT = register("copper_ingot", 64);
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item STICK = register("stick", 64);
    public static final Item BREAD = register("bread", 64);
    public static final Item COOKED_BEEF = register("cooked_beef", 64);
    public static final Item ARROW = register("arrow", 64);
    public static final Item CLOCK = register("clock", 64);
    public static final Item COMPASS = register("compass", 64);
    public static final Item ENDER_PEARL = register("ender_pearl", 16);
    public static final Item BOW = register("bow", 1);
    public static final Item SHIELD = register("shield", 1);
    public static final Item SHEARS = register("shears", 1);
    public static final Item IRON_SWORD = register("iron_sword", 1);
    public static final Item IRON_AXE = register("iron_axe", 1);
    public static final Item IRON_PICKAXE = register("iron_pickaxe", 1);
    public static final Item IRON_HELMET = register("iron_helmet", 1);
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", 1);
    public static final Item IRON_LEGGINGS = register("iron_leggings", 1);
    public static final Item IRON_BOOTS = register("iron_boots", 1);
    public static final Item DIAMOND_HELMET = register("diamond_helmet", 1);
    public static final Item ELYTRA = register("elytra", 1);

    private static Item item(net.minecraft.world.level.block.Block block) { return BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.getKey(block)); }

    /**
     * Each entry is a plain Item with only a stack size; the game registers swords, armour, bows
     * and similar as their own item classes with durability.
     */
    private static Item register(String path, int maxStackSize) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(path), new Item(maxStackSize));
    }
}
