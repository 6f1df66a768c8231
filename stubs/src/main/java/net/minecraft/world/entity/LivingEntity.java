// Stand-in for Minecraft's living entity: health, absorption, effects, equipment and the damage path.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private float health, absorption;
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    protected boolean dead;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); health = getMaxHealth(); }

    public float getHealth() { return health; }
    public void setHealth(float value) { health = Math.max(0, Math.min(value, getMaxHealth())); }
    /**
     * This is always 20 here; Minecraft reads the max-health attribute.
     */
    public float getMaxHealth() { return 20.0F; }
    public void setAbsorptionAmount(float value) { absorption = Math.max(0, value); }
    public boolean isDeadOrDying() { return health <= 0; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0; }

    /**
     * Any effect of the same type is simply replaced, with no merging of stronger or longer
     * effects and no effect events, unlike Minecraft.
     */
    public boolean addEffect(MobEffectInstance effect) { effects.put(effect.getEffect(), effect); return true; }
    public boolean removeAllEffects() { boolean any = !effects.isEmpty(); effects.clear(); return any; }
    public boolean hasEffect(MobEffect effect) { return effects.containsKey(effect); }

    /** The host never puts a player to bed or into elytra flight. */
    public boolean isFallFlying() { return false; }
    public boolean isSleeping() { return false; }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    /** The game's damage path: the incoming-damage event, absorption, then health and death. */
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || dead) return false;
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount)).isCanceled()) return false;
        // No armour, resistance or invulnerability ticks reduce the hit, unlike Minecraft.
        float left = Math.max(0, amount - absorption);
        absorption = Math.max(0, absorption - amount);
        setHealth(health - left);
        if (health <= 0) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        Collection<ItemEntity> drops = new ArrayList<>(dropsOnDeath());
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).isCanceled() && level() != null) drops.forEach(level()::addFreshEntity);
        onDeath();
    }

    protected Collection<ItemEntity> dropsOnDeath() { return new ArrayList<>(); }
    /**
     * The entity is removed at once, with no death-animation delay.
     */
    protected void onDeath() { discard(); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorption);
        if (!effects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance e : effects.values()) list.add(e.save());
            tag.put("active_effects", list);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health", 99)) health = tag.getFloat("Health");
        absorption = tag.getFloat("AbsorptionAmount");
        effects.clear();
        for (Tag t : tag.getList("active_effects", Tag.TAG_COMPOUND)) { MobEffectInstance e = MobEffectInstance.load((CompoundTag) t); if (e != null) addEffect(e); }
    }
}
