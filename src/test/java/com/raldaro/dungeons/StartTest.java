/*
 * Covers mod start-up and shutdown: registration of the network payloads and the cavern sky
 * effects, the default settings file, refusal of bad settings, and restoring locked players when
 * the server stops. Each test starts a Host on its own temp directory, except the bad-settings
 * cases. Those build a MinecraftServer directly so that start can be expected to throw.
 */
package com.raldaro.dungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.dungeons.client.CavernEffects;
import com.raldaro.dungeons.client.DungeonScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class StartTest {
    @TempDir Path dir;

    @Test
    void modLoadWiresPayloadsEffectsAndTheClient() throws Exception {
        try (Host host = new Host(dir)) {
            // The action payload is registered for client-to-server traffic and the state payload
            // for server-to-client traffic.
            assertTrue(NetworkRegistry.TO_SERVER.containsKey(ResourceLocation.fromNamespaceAndPath("addungeons", "action")));
            assertTrue(NetworkRegistry.TO_CLIENT.containsKey(ResourceLocation.fromNamespaceAndPath("addungeons", "state")));
            assertInstanceOf(CavernEffects.class, RegisterDimensionSpecialEffectsEvent.EFFECTS.get(ResourceLocation.fromNamespaceAndPath("addungeons", "cavern")));
            ServerPlayer alice = host.join("Alice", false);
            host.command(alice, "/instancedcontent");
            host.server.tick();
            assertInstanceOf(DungeonScreen.class, Minecraft.getInstance().screen);
        }
    }

    @Test
    void serverStartWritesDefaultSettings() throws Exception {
        try (Host host = new Host(dir)) {
            Path file = dir.resolve("config/ADCustom/ADCustom_InstancedContent/server.json");
            // Read back through a fresh DungeonSettings, the file written at start must equal the
            // defaults, and so must the live settings.
            assertEquals(DungeonSettings.DEFAULTS, new DungeonSettings(file).rules());
            assertEquals(DungeonSettings.DEFAULTS, Dungeons.settings().rules());
        }
    }

    /** Each bad file is refused by a different rule: key set, whole-number text, value ranges. */
    @ParameterizedTest
    @ValueSource(strings = {
        "{\"version\":1,\"partySize\":4,\"dailyRewards\":3,\"resetHour\":0,\"resetMinute\":0,\"iron\":4}",
        "{\"version\":1,\"partySize\":4,\"dailyRewards\":3,\"resetHour\":0,\"resetMinute\":0,\"iron\":4,\"gold\":1,\"extra\":1}",
        "{\"version\":1,\"partySize\":2.5,\"dailyRewards\":3,\"resetHour\":0,\"resetMinute\":0,\"iron\":4,\"gold\":1}",
        "{\"version\":1,\"partySize\":\"2\",\"dailyRewards\":3,\"resetHour\":0,\"resetMinute\":0,\"iron\":4,\"gold\":1}",
        "{\"version\":1,\"partySize\":9,\"dailyRewards\":3,\"resetHour\":0,\"resetMinute\":0,\"iron\":4,\"gold\":1}"})
    void badSettingsStopStartUpAndStayUnchanged(String text) throws Exception {
        Path file = dir.resolve("config/ADCustom/ADCustom_InstancedContent/server.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        // The server is halted even after a failed start. The refusal message speaks of recovery
        // although the bad file is the settings file, and that file must keep exactly the text
        // written.
        MinecraftServer server = new MinecraftServer(dir);
        IllegalStateException error = assertThrows(IllegalStateException.class, server::start);
        server.halt();
        assertEquals("Dungeon recovery cannot be loaded. Files preserved. Startup stopped.", error.getMessage());
        assertEquals(text, Files.readString(file));
    }

    @Test
    void serverStopRestoresLockedPlayersAndClearsTheStores() throws Exception {
        ServerPlayer alice;
        DungeonService first;
        // Closing this Host while Alice is mid-run is the server stop under test. The service and
        // Alice are kept so they can be checked after it.
        try (Host host = new Host(dir)) {
            alice = host.join("Alice", false);
            alice.getInventory().setItem(5, new ItemStack(Items.DIAMOND, 3));
            SoloRunTest.enter(host, alice, "prototype");
            assertEquals(List.of("Dungeon: playing"), host.command(alice, "/instancedcontent status"));
            first = Dungeons.service();
        }
        assertNull(Dungeons.service());
        // The saved player file must already show the overworld and the diamond. The 10 is the NBT
        // type id for compound tags, the type of the list entries.
        CompoundTag saved = NbtIo.readCompressed(dir.resolve("world/playerdata/" + alice.getStringUUID() + ".dat"), NbtAccounter.unlimitedHeap());
        assertEquals("minecraft:overworld", saved.getString("Dimension"));
        assertTrue(saved.getList("Inventory", 10).stream().anyMatch(t -> ((CompoundTag) t).getString("id").equals("minecraft:diamond")));
        try (Host host = new Host(dir)) {
            // The second start builds a new service, and Alice rejoins with her three diamonds in
            // slot 5 and no run.
            assertNotSame(first, Dungeons.service());
            ServerPlayer again = host.join("Alice", false);
            assertEquals(3, again.getInventory().getItem(5).getCount());
            assertEquals(List.of("No active dungeon."), host.command(again, "/instancedcontent status"));
        }
    }

    @Test
    void statusAnswersOnBothCommandNames() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false);
            assertEquals(List.of("No active dungeon."), host.command(alice, "/instancedcontent status"));
            // The shorter /instance command gives the same answer. Straight after entering, with
            // no tick, status reads entering rather than playing.
            assertEquals(List.of("No active dungeon."), host.command(alice, "/instance status"));
            host.command(alice, "/instance enter prototype");
            assertEquals(List.of("Dungeon: entering"), host.command(alice, "/instance status"));
        }
    }
}
