package com.raldaro.dungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adcustom.colossalbosses.KeystoneBlockEntity;
import com.adcustom.colossalbosses.StoneColossus;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.nio.file.Path;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FoundryTest {
    @TempDir Path dir;
    private static final String[] SHEETS = {"create:iron_sheet", "create:copper_sheet", "create:golden_sheet"};

    private static void meters(TestRoom room, int third) {
        int[] speeds = {16, -32, third};
        for (int i = 0; i < 3; i++) ((KineticBlockEntity) room.level.getBlockEntity(Foundry.meter(room, i))).setSpeed(speeds[i]);
    }

    private static void stock(TestRoom room) {
        for (int i = 0; i < 3; i++) {
            Foundry.filter(room, i).setFilter(TestRoom.item(SHEETS[i], 1));
            ((Container) room.level.getBlockEntity(Foundry.receiver(room, i))).setItem(0, TestRoom.item(SHEETS[i], 8));
        }
    }

    private static void tanks(TestRoom room, int middlePercent) {
        int[] percents = {25, middlePercent, 75};
        for (int i = 0; i < 3; i++) ((FluidTankBlockEntity) room.level.getBlockEntity(Foundry.reservoir(room, i))).getTankInventory().setFluid(new FluidStack(Fluids.WATER, 80 * percents[i]));
    }

    /** A right-click on the keystone holding a shaft, a block item the foundry allows. */
    private static void useKeystone(ServerPlayer player, TestRoom room) {
        player.getInventory().setItem(player.getInventory().selected, TestRoom.item("create:shaft", 1));
        player.connection.handleUseItemOn(room.origin.offset(Foundry.KEYSTONE), Direction.UP);
    }

    /** Enters and brings the foundry to its checkpoint, stage by stage. */
    private static DungeonService.Session checkpoint(Host host, ServerPlayer alice) {
        DungeonService.Session session = SoloRunTest.enter(host, alice, "builtin:brassheart_foundry");
        TestRoom room = session.room;
        meters(room, 64);
        host.server.tick(60);
        stock(room);
        host.server.tick(60);
        tanks(room, 50);
        host.server.tick(60);
        assertEquals(3, session.stage);
        Vec3 rally = Vec3.atBottomCenterOf(room.origin.offset(Foundry.RALLY));
        alice.connection.handleMovePlayer(rally.x, rally.y, rally.z + 3, 0, 0);
        host.server.tick();
        assertEquals(4, session.stage);
        return session;
    }

    @Test
    void aFoundryRunGoesFromEntryThroughTheBossToCompletion() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false);
            DungeonService.Session session = checkpoint(host, alice);
            TestRoom room = session.room;
            alice.connection.handleUseItemOn(room.origin.offset(Foundry.SECRET), Direction.UP);
            assertTrue(session.secret);
            useKeystone(alice, room);
            KeystoneBlockEntity keystone = (KeystoneBlockEntity) room.level.getBlockEntity(room.origin.offset(Foundry.KEYSTONE));
            assertTrue(keystone.used());
            host.server.tick();
            assertTrue(session.foundry.started);
            assertTrue(room.level.getBlockState(room.at(104, 15, 180)).isAir());
            StoneColossus boss = (StoneColossus) room.level.getEntity(keystone.bossId());
            boss.hurt(new DamageSource("player", alice), 1000);
            host.server.tick();
            assertFalse(Dungeons.service().locked(alice.getUUID()));
            assertEquals(4, alice.getInventory().countItem(Items.IRON_INGOT));
            assertEquals(1, alice.getInventory().countItem(Items.GOLD_INGOT));
        }
    }

    @Test
    void stagesAdvanceOnlyWhenTheirMachinesAreRight() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false);
            DungeonService.Session session = SoloRunTest.enter(host, alice, "builtin:brassheart_foundry");
            TestRoom room = session.room;
            useKeystone(alice, room);
            assertFalse(((KeystoneBlockEntity) room.level.getBlockEntity(room.origin.offset(Foundry.KEYSTONE))).used());
            room.level.removeBlock(Foundry.meter(room, 0), false);
            alice.connection.handleUseItemOn(Foundry.resetButton(room, 1), Direction.UP);
            assertEquals("This station is already settled.", alice.messages().getLast().getString());
            alice.connection.handleUseItemOn(Foundry.resetButton(room, 0), Direction.UP);
            assertTrue(room.level.getBlockState(Foundry.meter(room, 0)).is(TestRoom.block("create:speedometer")));
            meters(room, 60);
            host.server.tick(60);
            assertEquals(0, session.stage);
            meters(room, 64);
            host.server.tick(60);
            stock(room);
            ((Container) room.level.getBlockEntity(Foundry.receiver(room, 0))).setItem(1, TestRoom.item(SHEETS[1], 2));
            host.server.tick(60);
            assertEquals(2, session.stage);
            // The recovery barrel held one copper sheet of its own; the two stray ones join it.
            assertEquals(3, ((Container) room.level.getBlockEntity(room.at(119, 16, 56))).countItem(TestRoom.item(SHEETS[1], 1).getItem()));
            tanks(room, 56);
            host.server.tick(60);
            assertEquals(2, session.stage);
        }
        try (Host host = new Host(dir.resolve("boss"))) {
            ServerPlayer alice = host.join("Alice", false);
            DungeonService.Session session = checkpoint(host, alice);
            useKeystone(alice, session.room);
            host.server.tick();
            alice.connection.handleMovePlayer(alice.getX(), session.room.origin.getY() + 5, alice.getZ(), 0, 0);
            host.server.tick();
            assertEquals(DungeonService.Phase.FAILED, session.phase);
            host.server.tick(41);
            assertFalse(session.foundry.started);
            assertEquals(DungeonService.Phase.PLAYING, session.phase);
            useKeystone(alice, session.room);
            host.server.tick();
            assertTrue(session.foundry.started);
            StoneColossus boss = (StoneColossus) session.room.level.getEntity(session.foundry.bossId);
            boss.hurt(new DamageSource("lava", null), 1000);
            host.server.tick();
            assertTrue(Dungeons.service().locked(alice.getUUID()));
            assertFalse(session.foundry.started);
            assertNull(session.foundry.bossId);
            assertTrue(session.foundry.checkpoint);
        }
    }
}
