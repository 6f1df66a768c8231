package com.raldaro.dungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.cinematicteleport.CinematicTeleport;
import com.raldaro.cinematicteleport.TeleportNetwork;
import com.raldaro.dungeons.client.InstanceFailedScreen;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tschipp.carryon.common.carry.PickupHandler;

class CombatTest {
    @TempDir Path dir;

    private static void kill(ServerPlayer player) { player.hurt(new DamageSource("fall", null), 100); }

    private static DungeonService.Session party(Host host, ServerPlayer alice, ServerPlayer bob) {
        PartyTest.form(host, alice, bob);
        PartyTest.act(alice, "enter", "prototype");
        host.server.tick(80);
        return Dungeons.service().session(alice.getUUID());
    }

    @Test
    void aDownedPlayerIsRevivedAndAPartyAllDownIsRebuilt() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false), bob = host.join("Bob", false);
            DungeonService.Session session = party(host, alice, bob);
            kill(alice);
            assertTrue(Dungeons.service().downed(alice.getUUID()));
            assertEquals(GameType.SPECTATOR, alice.gameMode.getGameModeForPlayer());
            host.server.tick(200);
            assertFalse(Dungeons.service().downed(alice.getUUID()));
            assertEquals(GameType.SURVIVAL, alice.gameMode.getGameModeForPlayer());
            assertEquals(10, alice.getHealth());
            assertTrue(Dungeons.service().frozen(alice.getUUID()));
            assertFalse(TeleportNetwork.received(bob.getUUID()).isEmpty());
            host.server.tick(88);
            assertFalse(Dungeons.service().frozen(alice.getUUID()));
            kill(alice);
            kill(bob);
            assertEquals(DungeonService.Phase.FAILED, session.phase);
            host.server.tick(40);
            assertEquals(DungeonService.Phase.PLAYING, session.phase);
            assertEquals(20, bob.getHealth());
            assertEquals(8, bob.getInventory().countItem(Items.BREAD));
        }
    }

    @Test
    void travelIntoOrInsideTheInstanceGoesThroughTheService() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false), bob = host.join("Bob", false);
            DungeonService.Session session = SoloRunTest.enter(host, alice, "prototype");
            Vec3 arrival = session.room.arrival();
            bob.teleportTo(session.room.level, arrival.x, arrival.y, arrival.z, 0, 0);
            assertEquals(Level.OVERWORLD, bob.serverLevel().dimension());
            alice.teleportTo(session.room.level, arrival.x + 2, arrival.y, arrival.z, 0, 0);
            assertEquals(arrival, alice.position());
            Zombie zombie = EntityType.ZOMBIE.create(host.server.overworld());
            host.server.overworld().addFreshEntity(zombie);
            assertNull(zombie.changeDimension(new DimensionTransition(session.room.level, arrival, Vec3.ZERO, 0, 0)));
            Zombie wild = EntityType.ZOMBIE.create(session.room.level);
            wild.setPos(0, 40, 2100);
            assertFalse(session.room.level.addFreshEntity(wild));
        }
    }

    @Test
    void theClientShowsTheFailedScreenAndTheSpectatorHud() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false), bob = host.join("Bob", false);
            party(host, alice, bob);
            kill(alice);
            host.server.tick(2);
            Minecraft.Frame frame = Minecraft.getInstance().renderFrame(0);
            assertTrue(frame.hud().texts().contains("Spectating Bob"));
            assertTrue(frame.hud().texts().stream().anyMatch(t -> t.startsWith("Your revival")));
            assertTrue(frame.cameraDetached());
            Minecraft mc = Minecraft.getInstance();
            mc.options.keyUp.setDown(true);
            host.server.tick();
            assertEquals(0, mc.player.input.forwardImpulse);
            assertTrue(mc.interact(mc.options.keyAttack).isCanceled());
            mc.options.keyUp.setDown(false);
            kill(bob);
            host.server.tick(2);
            assertInstanceOf(InstanceFailedScreen.class, Minecraft.getInstance().screen);
            host.server.tick(40);
            assertNull(Minecraft.getInstance().screen);
            kill(alice);
            host.server.tick(201);
            frame = mc.renderFrame(0);
            assertFalse(frame.cameraDetached());
            assertFalse(frame.handRendered());
        }
    }

    @Test
    void aLockedPlayerIsHeldToTheRoomsRules() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", true), bob = host.join("Bob", false);
            DungeonService.Session session = SoloRunTest.enter(host, alice, "prototype");
            TestRoom room = session.room;
            assertEquals(List.of("Leave the dungeon before using other commands."), host.command(alice, "/instancedcontent template list"));
            assertEquals(List.of("Dungeon: playing"), host.command(alice, "/instance status"));
            assertFalse(alice.setGameMode(GameType.CREATIVE));
            alice.connection.handleUseItemOn(room.at(0, 2, 2), Direction.EAST);
            assertEquals(InteractionResult.FAIL, alice.connection.lastResult);
            alice.connection.handleUseItemOn(room.at(3, 1, 7), Direction.UP);
            assertInstanceOf(net.minecraft.world.inventory.ChestMenu.class, alice.containerMenu);
            alice.closeContainer();
            alice.connection.handlePlayerAction(room.at(0, 2, 2));
            assertTrue(room.level.getBlockState(room.at(0, 2, 2)).is(Blocks.STONE_BRICKS));
            alice.connection.handlePlayerAction(room.at(6, 2, 6));
            assertTrue(room.level.getBlockState(room.at(6, 2, 6)).isAir());
            alice.getInventory().setItem(0, TestRoom.item("create:iron_sheet", 1));
            alice.connection.handleUseItem();
            assertEquals(InteractionResult.FAIL, alice.connection.lastResult);
            alice.connection.handleInteract(bob, false);
            assertEquals(InteractionResult.FAIL, alice.connection.lastResult);
            room.level.setBlockAndUpdate(room.at(5, 1, 7), Blocks.BARREL.defaultBlockState());
            assertTrue(alice.openMenu((BarrelBlockEntity) room.level.getBlockEntity(room.at(5, 1, 7))).isEmpty());
            alice.getInventory().setItem(0, ItemStack.EMPTY);
            assertFalse(PickupHandler.canCarryGeneral(alice));
            kill(alice);
            assertEquals(DungeonService.Phase.FAILED, session.phase);
            assertFalse(alice.hurt(new DamageSource("fall", null), 1));
            alice.connection.handleInteract(bob, true);
            assertEquals(20, bob.getHealth());
            Vec3 held = alice.position();
            alice.connection.handleMovePlayer(held.x + 1, held.y, held.z, 0, 0);
            assertEquals(held, alice.position());
            int syncs = alice.inventoryMenu.syncCount();
            alice.connection.handleContainerClick(9);
            assertEquals(syncs + 1, alice.inventoryMenu.syncCount());
            bob.getInventory().setItem(0, ItemStack.EMPTY);
            assertTrue(PickupHandler.canCarryGeneral(bob));
        }
    }

    @Test
    void aCancelledJourneyEndsTheEntry() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false);
            host.command(alice, "/instancedcontent enter prototype");
            assertTrue(CinematicTeleport.TELEPORTS.cancel(alice));
            host.server.tick();
            assertFalse(Dungeons.service().locked(alice.getUUID()));
            assertEquals("Party arrival was interrupted. Belongings restored.", alice.messages().getLast().getString());
        }
    }
}
