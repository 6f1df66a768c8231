// Stand-in for Minecraft's per-dimension sky and fog effects.
package net.minecraft.client.renderer;

import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;

public abstract class DimensionSpecialEffects {
    private final float cloudLevel;
    private final boolean hasGround;
    private final SkyType skyType;
    private final boolean forceBrightLightmap;
    private final boolean constantAmbientLight;

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap,
            boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.hasGround = hasGround;
        this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap;
        this.constantAmbientLight = constantAmbientLight;
    }

    private static final DimensionSpecialEffects OVERWORLD = new OverworldEffects();

    // The effects registered for the type's effects id; ids nobody registered get the overworld's.
    public static DimensionSpecialEffects forType(DimensionType type) {
        return RegisterDimensionSpecialEffectsEvent.EFFECTS.getOrDefault(type.effectsLocation(), OVERWORLD);
    }

    public abstract Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness);

    public abstract boolean isFoggyAt(int x, int y);

    public float[] getSunriseColor(float timeOfDay, float partialTicks) {
        // A fixed color for any time; Minecraft computes it from the time of day and returns null
        // outside sunrise and sunset.
        return new float[] {1F, 0.5F, 0.2F, 0.5F};
    }

    public boolean hasGround() {
        return hasGround;
    }

    public SkyType skyType() {
        return skyType;
    }

    public boolean forceBrightLightmap() {
        return forceBrightLightmap;
    }

    public boolean constantAmbientLight() {
        return constantAmbientLight;
    }

    // The overworld's effects, used for dimensions whose effects id has no registration.
    public static class OverworldEffects extends DimensionSpecialEffects {
        public OverworldEffects() {
            super(192F, true, SkyType.NORMAL, false, false);
        }

        @Override
        public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
            return fogColor.multiply(brightness * 0.94F + 0.06F, brightness * 0.94F + 0.06F, brightness * 0.91F + 0.09F);
        }

        @Override
        public boolean isFoggyAt(int x, int y) {
            return false;
        }
    }

    public enum SkyType {
        NONE, NORMAL, END
    }
}
