// Stand-in for Minecraft's access to all registries; here the built-in ones.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILT_IN = new RegistryAccess() {};

    @Override
    @SuppressWarnings("unchecked")
    default <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        // Only the block, item and entity-type registries can be found here, unlike the game's
        // much larger set.
        for (Registry<?> r : BuiltInRegistries.all()) if (r.key() == key) return (HolderLookup.RegistryLookup<T>) r;
        throw new IllegalStateException("Missing registry: " + key);
    }
}
