// Stand-in for Minecraft's frame timing (partial tick source).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = of(0F);
    DeltaTracker ONE = of(1F);

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    static DeltaTracker of(float partialTick) {
        return runsNormally -> partialTick;
    }
}
