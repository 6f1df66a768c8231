// Stand-in for Minecraft's fluid list.
package net.minecraft.world.level.material;

/**
 * No flowing variants, unlike Minecraft.
 */
public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = new Fluid("minecraft:empty");
    public static final Fluid WATER = new Fluid("minecraft:water");
    public static final Fluid LAVA = new Fluid("minecraft:lava");
}
