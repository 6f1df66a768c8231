/*
 * Exercises the dungeon recovery journal through logout, crash, failed restore, a completed run
 * that cannot return, and damaged files, each on a server rooted in a JUnit temp directory. Runs
 * are started through SoloRunTest.enter. crashInRun halts the server without closing the Host, so
 * a second Host on the same directory still finds the player locked. The tests then check which
 * login, tick or startup step clears the lock, returns items and cleans the room, and that startup
 * refuses damaged files without changing their bytes.
 */
package com.raldaro.dungeons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecoveryTest {
    @TempDir Path dir;

    /**
     * Run journals live here, each named after its Run UUID plus ".nbt".
     */
    private Path records() { return dir.resolve("world/data/addungeons/records"); }

    /** A server that crashes while Alice, holding three diamonds, is in the prototype room. */
    private void crashInRun() throws Exception {
        // This Host is never closed. StartTest shows that closing one restores locked players, so
        // only halt is called and Alice is still locked when the next Host starts.
        Host host = new Host(dir);
        ServerPlayer alice = host.join("Alice", false);
        alice.getInventory().setItem(3, new ItemStack(Items.DIAMOND, 3));
        SoloRunTest.enter(host, alice, "prototype");
        host.server.halt();
    }

    @Test
    void loggingOutInARunRestoresAtOnce() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false);
            alice.getInventory().setItem(3, new ItemStack(Items.DIAMOND, 3));
            SoloRunTest.enter(host, alice, "prototype");
            // Logout alone must clear the lock, before any rejoin. The rejoin then finds the
            // overworld and the three diamonds, and none of the bread from the kit.
            host.server.logout(alice);
            assertFalse(Dungeons.service().locked(alice.getUUID()));
            ServerPlayer again = host.join("Alice", false);
            assertEquals(Level.OVERWORLD, again.serverLevel().dimension());
            assertEquals(3, again.getInventory().countItem(Items.DIAMOND));
            assertEquals(0, again.getInventory().countItem(Items.BREAD));
        }
    }

    @Test
    void aCrashedRunIsRestoredFromTheJournalAtTheNextLogin() throws Exception {
        crashInRun();
        try (Host host = new Host(dir)) {
            UUID alice = MinecraftServer.offlineId("Alice");
            assertTrue(Dungeons.service().locked(alice));
            // A barrel in the recovered room and a forced chunk give the login-time restore
            // something to clean up. The >> 4 turns block coordinates into chunk coordinates, so
            // block x 37 falls in chunk 2 and block x -1 in chunk -1.
            TestRoom room = TestRoom.recovery(host.server, Dungeons.service().store().pending(alice));
            room.level.setBlockAndUpdate(room.at(3, 1, 7), Blocks.BARREL.defaultBlockState());
            room.level.setChunkForced(room.at(0, 0, 0).getX() >> 4, room.at(0, 0, 0).getZ() >> 4, true);
            // Login performs the whole restore: it clears the lock, returns the diamonds, sends a
            // notice, removes the barrel and leaves no chunk forced.
            ServerPlayer player = host.join("Alice", false);
            assertFalse(Dungeons.service().locked(alice));
            assertEquals(3, player.getInventory().countItem(Items.DIAMOND));
            assertEquals("Your interrupted dungeon ended. Your belongings have been restored.", player.messages().getLast().getString());
            assertTrue(room.level.getBlockState(room.at(3, 1, 7)).isAir());
            assertTrue(room.level.getForcedChunks().isEmpty());
        }
    }

    @Test
    void aFailedRestoreKeepsTheJournalAndDisconnects() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false);
            // This is where Alice stood before entry. Filling it with stone afterwards blocks the
            // place the leave returns her to, and the restore then fails.
            BlockPos feet = alice.blockPosition();
            SoloRunTest.enter(host, alice, "prototype");
            host.server.overworld().setBlockAndUpdate(feet, Blocks.STONE.defaultBlockState());
            host.command(alice, "/instancedcontent leave");
            // One tick lets the server act on the failure: the lock stays, Alice leaves the player
            // list and her connection carries the recovery notice as the disconnect reason.
            host.server.tick();
            assertTrue(Dungeons.service().locked(alice.getUUID()));
            assertNull(host.server.getPlayerList().getPlayer(alice.getUUID()));
            assertEquals("Dungeon recovery needs attention. Your saved belongings are preserved. Contact the server operator before rejoining.", alice.connection.disconnectReason().getString());
            // The journal file is still there and still marked incomplete.
            CompoundTag record = RecoveryStore.read(records().resolve(Dungeons.service().store().pending(alice.getUUID()).getUUID("Run") + ".nbt"));
            assertFalse(record.getBoolean("Complete"));
        }
    }

    @Test
    void aCompletedRunThatCouldNotReturnEndsNearSpawnWithRewardsAtTheNextLogin() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false);
            DungeonService.Session session = SoloRunTest.enter(host, alice, "prototype");
            BlockPos spawn = host.server.overworld().getSharedSpawnPos();
            // Finishing the run with a 16-block border centred at (5000, 5000) leaves Alice locked
            // instead of returned.
            host.server.overworld().getWorldBorder().setSize(16);
            host.server.overworld().getWorldBorder().setCenter(5000, 5000);
            ((KineticBlockEntity) session.room.level.getBlockEntity(session.room.output())).setSpeed(16);
            host.server.tick(40);
            SoloRunTest.stepOn(host, alice, session.room.finish());
            host.server.tick();
            assertTrue(Dungeons.service().locked(alice.getUUID()));
            // With the border back around (0, 0), the next login ends the run. Alice lands within
            // about 1.4 blocks of spawn (squared distance under 2) and receives the four iron
            // ingots that a completion pays.
            host.server.overworld().getWorldBorder().setCenter(0, 0);
            host.server.overworld().getWorldBorder().setSize(1000);
            ServerPlayer again = host.join("Alice", false);
            assertFalse(Dungeons.service().locked(alice.getUUID()));
            assertEquals(Level.OVERWORLD, again.serverLevel().dimension());
            assertTrue(again.position().distanceToSqr(net.minecraft.world.phys.Vec3.atBottomCenterOf(spawn)) < 2);
            assertEquals(4, again.getInventory().countItem(Items.IRON_INGOT));
        }
    }

    @Test
    void corruptFilesStopStartUpAndArePreserved() throws Exception {
        crashInRun();
        // This is the journal crashInRun left behind. Each case below is written, checked and then
        // undone before the next one.
        Path record = Files.list(records()).filter(p -> p.toString().endsWith(".nbt")).findFirst().orElseThrow();
        CompoundTag data = RecoveryStore.read(record);
        // The first case copies the journal under a random file name that does not match its Run
        // UUID. The twin keeps the same owner but has its own Run UUID and a matching file name,
        // so two records name Alice.
        UUID other = UUID.randomUUID();
        CompoundTag twin = data.copy();
        twin.putUUID("Run", other);
        Path rewards = dir.resolve("world/data/addungeons/rewards");
        // The allocator case writes a well-formed compound tag, and startup is still expected to
        // refuse it.
        CompoundTag allocator = new CompoundTag();
        allocator.putInt("Version", 1); allocator.putInt("Next", 200001);
        List<Object[]> cases = List.of(
            new Object[]{records().resolve(UUID.randomUUID() + ".nbt"), data},
            new Object[]{records().resolve(other + ".nbt"), twin},
            new Object[]{dir.resolve("world/data/addungeons/allocator.nbt"), allocator},
            new Object[]{rewards.resolve("players/" + UUID.randomUUID() + ".nbt"), null},
            new Object[]{rewards.resolve("completions/" + UUID.randomUUID() + ".nbt"), null});
        for (Object[] c : cases) {
            Path file = (Path) c[0];
            // Any bytes already in the file are kept so they can be put back. A null means the
            // case created the file, and it is deleted afterwards.
            byte[] before = Files.exists(file) ? Files.readAllBytes(file) : null;
            // Reward files get three raw bytes instead of a compound tag.
            if (c[1] != null) RecoveryStore.write(file, (CompoundTag) c[1]);
            else { Files.createDirectories(file.getParent()); Files.write(file, new byte[]{1, 2, 3}); }
            byte[] written = Files.readAllBytes(file);
            MinecraftServer server = new MinecraftServer(dir);
            // Startup must throw IllegalStateException and leave the file byte for byte as
            // written.
            assertThrows(IllegalStateException.class, server::start);
            server.halt();
            assertArrayEquals(written, Files.readAllBytes(file));
            if (before == null) Files.delete(file); else Files.write(file, before);
        }
        // With every case undone, a normal start succeeds and Alice is still locked, so none of
        // the refused startups used up the original journal.
        try (Host host = new Host(dir)) {
            assertTrue(Dungeons.service().locked(MinecraftServer.offlineId("Alice")));
        }
    }
}
