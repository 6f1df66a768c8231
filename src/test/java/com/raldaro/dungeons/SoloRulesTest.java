/*
 * Checks the rules around a solo run: what blocks entry, how long the output must turn, whose
 * snapshot a journal may hold, and how rewards are held back, claimed and counted per day. Entry
 * refusals come back in the command's reply list. In-run refusals and claims go through
 * DungeonNetwork.handle and answer by chat message.
 */
package com.raldaro.dungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tschipp.carryon.common.carry.CarryOnDataManager;

class SoloRulesTest {
    @TempDir Path dir;

    @Test
    void entryIsRefusedUntilThePlayerCanSafelyLeaveEverythingBehind() throws Exception {
        // The creative-mode case and the case that moves Alice to height 70 at the origin both
        // expect this one message.
        String stance = "Alice: stand on dry ground in survival or adventure mode before entry.";
        List<Object[]> cases = List.of(
            new Object[]{(Consumer<ServerPlayer>) p -> p.setGameMode(GameType.CREATIVE), stance},
            new Object[]{(Consumer<ServerPlayer>) p -> p.moveTo(0.5, 70, 0.5, 0, 0), stance},
            new Object[]{(Consumer<ServerPlayer>) p -> p.inventoryMenu.getSlot(1).set(new ItemStack(Items.STICK)), "Empty the crafting grid before entering."},
            new Object[]{(Consumer<ServerPlayer>) p -> p.inventoryMenu.setCarried(new ItemStack(Items.STICK)), "Close containers and empty the cursor before entering."},
            new Object[]{(Consumer<ServerPlayer>) p -> CarryOnDataManager.getCarryData(p).setBlock(Blocks.STONE.defaultBlockState()), "Put down carried blocks, entities or players before entry."});
        for (Object[] c : cases) {
            // Each case gets a fresh world in its own random subdirectory, so nothing set up for
            // one case carries into the next.
            try (Host host = new Host(dir.resolve(UUID.randomUUID().toString()))) {
                ServerPlayer alice = host.join("Alice", false);
                @SuppressWarnings("unchecked") Consumer<ServerPlayer> setup = (Consumer<ServerPlayer>) c[0];
                setup.accept(alice);
                // A refusal must return exactly one reply line and leave Alice unlocked.
                assertEquals(List.of(c[1]), host.command(alice, "/instancedcontent enter prototype"));
                assertFalse(Dungeons.service().locked(alice.getUUID()));
                // Drops the block the Carry On case set as carried before the host closes.
                CarryOnDataManager.getCarryData(alice).clear();
            }
        }
        try (Host host = new Host(dir.resolve("locked"))) {
            ServerPlayer alice = host.join("Alice", false);
            SoloRunTest.enter(host, alice, "prototype");
            // Once a run is in progress, the network action path refuses entry too.
            DungeonNetwork.handle(alice, new DungeonNetwork.Action("enter", "prototype"));
            assertEquals("Alice has an unresolved run.", alice.messages().getLast().getString());
        }
    }

    @Test
    void rotationMustLastFortyTicksInARow() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false);
            DungeonService.Session session = SoloRunTest.enter(host, alice, "prototype");
            KineticBlockEntity meter = (KineticBlockEntity) session.room.level.getBlockEntity(session.room.output());
            // Thirty ticks at 16, then one tick at 0, break the streak. After that, 39 ticks at
            // -16 are not enough and the 40th solves it. So a stop restarts the count, and reverse
            // rotation counts.
            meter.setSpeed(16);
            host.server.tick(30);
            meter.setSpeed(0);
            host.server.tick();
            meter.setSpeed(-16);
            host.server.tick(39);
            assertFalse(session.solved);
            host.server.tick();
            assertTrue(session.solved);
        }
    }

    @Test
    void aSnapshotOfAnotherOwnerIsRefused() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false), bob = host.join("Bob", false);
            CompoundTag record = new CompoundTag();
            record.putInt("Version", 1); record.putUUID("Owner", alice.getUUID()); record.putUUID("Run", UUID.randomUUID());
            // The owner is Alice but the snapshot is captured from Bob. begin must throw and take
            // no lock.
            record.putBoolean("Complete", false); record.putInt("Cell", 0); record.put("Snapshot", EquipmentSnapshot.capture(bob));
            IOException error = assertThrows(IOException.class, () -> Dungeons.service().store().begin(record));
            assertEquals("Recovery snapshot owner does not match. Preserved for recovery.", error.getMessage());
            assertFalse(Dungeons.service().locked(alice.getUUID()));
        }
    }

    @Test
    void rewardsWaitForRoomAndAreDeliveredByClaim() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false);
            // All 36 main inventory slots hold full diamond stacks, so the reward has nowhere to
            // go.
            for (int slot = 0; slot < 36; slot++) alice.getInventory().setItem(slot, new ItemStack(Items.DIAMOND, 64));
            DungeonService.Session session = SoloRunTest.enter(host, alice, "prototype");
            ((KineticBlockEntity) session.room.level.getBlockEntity(session.room.output())).setSpeed(16);
            host.server.tick(40);
            SoloRunTest.stepOn(host, alice, session.room.finish());
            // The reward is queued as one pending entry instead of given. Freeing slot 8 and
            // sending the claim action delivers the four ingots and empties the queue.
            assertEquals(0, alice.getInventory().countItem(Items.IRON_INGOT));
            assertEquals(1, Dungeons.rewards().pending(alice.getUUID()));
            alice.getInventory().setItem(8, ItemStack.EMPTY);
            DungeonNetwork.handle(alice, new DungeonNetwork.Action("claim", ""));
            assertEquals(4, alice.getInventory().countItem(Items.IRON_INGOT));
            assertEquals(0, Dungeons.rewards().pending(alice.getUUID()));
        }
    }

    /** The reset time is picked so that the configured reward day is not the UTC date. */
    @Test
    void rolledRewardsCountAgainstTheDailyLimitOfTheConfiguredDay() throws Exception {
        // Minutes since UTC midnight pick the reset time. Before 13:59 (839 minutes) it is 1439,
        // which becomes hour 23, minute 59. From 13:59 on it is 0, which is midnight.
        int reset = LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60 < 839 ? 1439 : 0;
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false);
            Dungeons.settings().save(new DungeonSettings.Rules(1, 4, 1, reset / 60, reset % 60, 4, 1));
            // Both completions leave nothing remaining, yet only four ingots arrive, which is one
            // completion's pay. The second completion pays nothing because the first already used
            // the configured day's allowance.
            for (int run = 0; run < 2; run++) {
                DungeonService.Session session = SoloRunTest.enter(host, alice, "prototype");
                ((KineticBlockEntity) session.room.level.getBlockEntity(session.room.output())).setSpeed(16);
                host.server.tick(40);
                SoloRunTest.stepOn(host, alice, session.room.finish());
                assertEquals(0, Dungeons.rewards().remaining(alice.getUUID(), "prototype"));
            }
            assertEquals(4, alice.getInventory().countItem(Items.IRON_INGOT));
        }
    }
}
