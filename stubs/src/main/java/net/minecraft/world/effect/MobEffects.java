// Stand-in for Minecraft's status effects, looked up by id.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MobEffects {
    private MobEffects() {}

    /**
     * Only the five effects below exist, so byId gives null for any other id.
     */
    static final Map<String, MobEffect> BY_ID = new LinkedHashMap<>();
    public static final MobEffect MOVEMENT_SPEED = register("minecraft:speed");
    public static final MobEffect REGENERATION = register("minecraft:regeneration");
    public static final MobEffect NIGHT_VISION = register("minecraft:night_vision");
    public static final MobEffect FIRE_RESISTANCE = register("minecraft:fire_resistance");
    public static final MobEffect ABSORPTION = register("minecraft:absorption");

    private static MobEffect register(String id) { MobEffect e = new MobEffect(id); BY_ID.put(id, e); return e; }
    public static MobEffect byId(String id) { return BY_ID.get(id); }
}
