// Stand-in for Minecraft's entity type: an id, a size and a factory.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("minecraft:player", null, 0.6f, 1.8f);
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = register("minecraft:item", net.minecraft.world.entity.item.ItemEntity::new, 0.25f, 0.25f);
    public static final EntityType<net.minecraft.world.entity.decoration.ItemFrame> ITEM_FRAME = register("minecraft:item_frame", net.minecraft.world.entity.decoration.ItemFrame::new, 0.5f, 0.5f);
    public static final EntityType<net.minecraft.world.entity.decoration.ItemFrame> GLOW_ITEM_FRAME = register("minecraft:glow_item_frame", net.minecraft.world.entity.decoration.ItemFrame::new, 0.5f, 0.5f);
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND = register("minecraft:armor_stand", net.minecraft.world.entity.decoration.ArmorStand::new, 0.5f, 1.975f);
    /**
     * PAINTING has no factory, so create gives null for it, unlike Minecraft.
     */
    public static final EntityType<net.minecraft.world.entity.decoration.HangingEntity> PAINTING = register("minecraft:painting", null, 0.5f, 0.5f);
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> ZOMBIE = register("minecraft:zombie", net.minecraft.world.entity.monster.Zombie::new, 0.6f, 1.95f);

    private final BiFunction<EntityType<T>, Level, T> factory;
    private final float width, height;

    public EntityType(BiFunction<EntityType<T>, Level, T> factory, float width, float height) { this.factory = factory; this.width = width; this.height = height; }

    public static <T extends Entity> EntityType<T> register(String id, BiFunction<EntityType<T>, Level, T> factory, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.parse(id), new EntityType<>(factory, width, height));
    }

    public T create(Level level) { return factory == null ? null : factory.apply(this, level); }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    @Override public String toString() { return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }
}
