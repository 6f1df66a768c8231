/*
 * Serves as the mod entry point and holds the server-lifetime services in static fields. The
 * constructor registers networking on the mod bus, stops loading if a required boss-fight event
 * class is absent, and registers the event handler classes. On server start it builds the
 * template, settings, reward-table, reward and recovery-backed dungeon stores, using world data
 * and config paths. On stop it shuts down the dungeon service and then clears every field. The
 * static accessors return null before start, after stop or when startup failed.
 */
package com.raldaro.dungeons;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;

import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

@Mod(Dungeons.ID)
public final class Dungeons {
    public static final String ID = "addungeons";
    public static final Logger LOG = LogUtils.getLogger();
    /**
     * These stay null until ServerStartedEvent finishes building them and are reset to null on
     * ServerStoppedEvent.
     */
    private static DungeonService service; private static TemplateStore templates; private static PartyService parties;
    private static DungeonSettings settings; private static RewardStore rewards; private static RewardTables rewardTables;

    public Dungeons(IEventBus modBus) {
        modBus.addListener(DungeonNetwork::register);
        try {
            // Passing false only checks that the class can be found, without initialising it.
            Class.forName("com.adcustom.colossalbosses.api.event.BossFightParticipantsEvent", false, Dungeons.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Install the Colossal Bosses 0.1.0 build containing its participant-selection API, or a newer release.", e);
        }
        NeoForge.EVENT_BUS.register(DungeonEvents.class);
        NeoForge.EVENT_BUS.register(FoundryBossEvents.class);
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> {
            try {
                // Per-world state lives under the world's data/addungeons folder, while settings
                // and reward tables come from the shared config directory.
                Path root = event.getServer().getWorldPath(LevelResource.ROOT).resolve("data/" + ID);
                templates = new TemplateStore(root.resolve("templates"));
                settings = new DungeonSettings(FMLPaths.CONFIGDIR.get().resolve("ADCustom/ADCustom_InstancedContent/server.json"));
                // The suppliers read settings.rules() on each call, so rules replaced through
                // DungeonSettings.save are seen by the reward table and store; settings must be
                // assigned first.
                rewardTables = new RewardTables(FMLPaths.CONFIGDIR.get().resolve("ADCustom/ADCustom_InstancedContent/reward-tables.nbt"), event.getServer().registryAccess(), () -> settings.rules());
                rewards = new RewardStore(root.resolve("rewards"), Clock.systemUTC(), () -> settings.rules());
                // Any IOException above stops server startup rather than leaving some services
                // missing.
                service = new DungeonService(event.getServer(), new RecoveryStore(root)); parties = new PartyService(event.getServer());
            } catch (IOException ex) { throw new IllegalStateException("Dungeon recovery cannot be loaded. Files preserved. Startup stopped.", ex); }
        });
        // The null check covers a startup that failed before the service was built.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> { if (service != null) service.shutdown(); });
        // Clearing everything, including TemplateCommands state, ensures that a later server start
        // in the same process builds fresh instances.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> { service = null; templates = null; parties = null; rewards = null; settings = null; rewardTables = null; TemplateCommands.clear(); });
    }

    public static DungeonService service() { return service; }
    public static TemplateStore templates() { return templates; }
    public static PartyService parties() { return parties; }
    public static RewardStore rewards() { return rewards; }
    public static DungeonSettings settings() { return settings; }
    public static RewardTables rewardTables() { return rewardTables; }
}
