// Stand-in for FML's list of loaded mods: the mods.toml mod ids plus the stand-in game, loader and mods.
package net.neoforged.fml;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.mixin.MixinAgent;

public final class ModList {
    private static ModList instance;
    /**
     * These ids always count as loaded, unlike FML.
     */
    private final Set<String> ids = new HashSet<>(List.of("minecraft", "neoforge", "create", "curios", "carryon",
        "colossalbosses", "cinematicteleport", "unbreakable"));

    private ModList() { ids.addAll(MixinAgent.modsToml("mods", "modId")); }

    public static synchronized ModList get() {
        if (instance == null) instance = new ModList();
        return instance;
    }

    public boolean isLoaded(String id) { return ids.contains(id); }
}
