/*
 * Drives the client screens against a live test server: the lobby opened by /instancedcontent, its
 * invite picker, the config window and the instance level's sky effects. Each test sends a command
 * and ticks once so the screen arrives. It then presses buttons by label through host.click and
 * reads the rendered text from describeScreen.
 */
package com.raldaro.dungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.dungeons.client.CavernEffects;
import com.raldaro.dungeons.client.DungeonConfigScreen;
import com.raldaro.dungeons.client.DungeonScreen;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreensTest {
    @TempDir Path dir;
    /**
     * The shared client instance; its current screen and level are what the assertions inspect.
     */
    private final Minecraft mc = Minecraft.getInstance();

    @Test
    void theLobbyStartsAndLeavesARunWithConfirmation() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false);
            host.command(alice, "/instancedcontent");
            host.server.tick();
            assertInstanceOf(DungeonScreen.class, mc.screen);
            assertTrue(mc.describeScreen().contains("Brassheart Foundry"));
            assertTrue(mc.describeScreen().contains("TEXTURE \"addungeons:textures/gui/brassheart_foundry.png\""));
            assertTrue(host.click("Start"));
            // Eighty ticks cover the entry journey, the same wait SoloRunTest.enter uses.
            host.server.tick(80);
            assertEquals(DungeonService.Phase.PLAYING, Dungeons.service().session(alice.getUUID()).phase);
            host.command(alice, "/instancedcontent");
            host.server.tick();
            // Leave only opens a confirmation, so Alice stays locked until Confirm leave is
            // clicked.
            assertTrue(host.click("Leave"));
            assertTrue(Dungeons.service().locked(alice.getUUID()));
            assertTrue(host.click("Confirm leave"));
            assertTrue(!Dungeons.service().locked(alice.getUUID()));
        }
    }

    @Test
    void theInvitePickerPagesThroughAvailablePlayers() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false);
            for (String name : new String[]{"Bob", "Carol", "Dave", "Eve"}) host.join(name, false);
            host.command(alice, "/instancedcontent");
            host.server.tick();
            assertTrue(host.click("Invite"));
            // With four other players online, Dave is expected on the first page, and Eve is
            // clicked only after paging with More >.
            assertTrue(mc.describeScreen().contains("\"Dave\""));
            assertTrue(host.click("More >"));
            assertTrue(host.click("Eve"));
            ServerPlayer eve = host.server.getPlayerList().getPlayerByName("Eve");
            assertTrue(eve.messages().getLast().getString().startsWith("Alice invited you to a dungeon party."));
        }
    }

    @Test
    void theConfigWindowSavesPartySizeStepsRewardsAndKeepsDraftsWhenScrolled() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", true);
            host.command(alice, "/instancedcontent config");
            host.server.tick();
            assertInstanceOf(DungeonConfigScreen.class, mc.screen);
            assertTrue(mc.type("Maximum party size", "3"));
            // The typed 3 must survive a scroll as an unsaved draft before it is replaced by 2 and
            // saved.
            mc.scroll(-1);
            assertTrue(mc.describeScreen().contains("value=\"3\""));
            assertTrue(mc.type("Maximum party size", "2"));
            assertTrue(host.click("Save"));
            assertEquals(2, Dungeons.settings().rules().partySize());
            // Saving also reports that party readiness was cleared. The reward editor starts on
            // page 1 of 2, and clicking #11 moves it to page 2.
            assertTrue(mc.describeScreen().contains("Saved. Party readiness cleared."));
            assertTrue(mc.describeScreen().contains("Reward 1 / 2"));
            assertTrue(host.click("#11"));
            assertTrue(mc.describeScreen().contains("Reward 2 / 2"));
            assertTrue(host.click("Back"));
            assertInstanceOf(DungeonScreen.class, mc.screen);
        }
    }

    @Test
    void resetRunAsksForConfirmationEveryTime() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", true);
            SoloRunTest.enter(host, alice, "prototype");
            host.command(alice, "/instancedcontent config");
            host.server.tick();
            mc.scroll(-3);
            // Each of the two rounds of Reset run then Confirm reset must produce its own reset
            // message, so one confirmation is not carried over to the next reset.
            for (int i = 0; i < 2; i++) {
                assertTrue(host.click("Reset run"));
                assertTrue(host.click("Confirm reset"));
                host.server.tick(40);
            }
            assertEquals(2, alice.messages().stream().filter(m -> m.getString().startsWith("Puzzle and supplies reset")).count());
        }
    }

    @Test
    void theInstanceLevelUsesCavernEffects() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false);
            SoloRunTest.enter(host, alice, "prototype");
            assertInstanceOf(CavernEffects.class, mc.level.effects());
        }
    }
}
