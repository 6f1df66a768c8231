/*
 * Sets up how the client draws the "cavern" dimension: fixed near-black fog, no sky, no sunrise
 * band, and it registers itself when the client's mod event bus fires the effects registration
 * event.
 */
package com.raldaro.dungeons.client;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;

@EventBusSubscriber(modid = "addungeons", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CavernEffects extends DimensionSpecialEffects {

    public CavernEffects() {
        // The NaN cloud height means no clouds are drawn; the arguments also select no sky type,
        // no forced bright lightmap, and constant ambient light.
        super(Float.NaN, false, DimensionSpecialEffects.SkyType.NONE, false, true);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 colour, float brightness) {
        // This ignores the incoming colour and brightness, so the fog stays the same dark tint at
        // every time of day.
        return new Vec3(0.018, 0.022, 0.028);
    }

    @Override public boolean isFoggyAt(final int x, final int z) { return false; }

    @Override
    public float[] getSunriseColor(float time, float partial) {
        // Returning null means no sunrise or sunset colour band is drawn.
        return null;
    }

    @SubscribeEvent
    public static void register(RegisterDimensionSpecialEffectsEvent event) {
        event.register(ResourceLocation.fromNamespaceAndPath("addungeons", "cavern"), new CavernEffects());
    }
}
