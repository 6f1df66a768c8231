/*
 * Runs whole solo dungeons end to end: entering, solving, leaving by exit, command or boundary,
 * resetting, the staged Clockwork Vault and the default Foundry build. The two static helpers are
 * shared with the other test classes. enter issues the command and waits out the journey, and
 * stepOn stands a player on a block and ticks once so floor triggers fire. The tests then check
 * the session's phase and flags, the player's dimension, position and inventory, and the files and
 * room blocks left behind.
 */
package com.raldaro.dungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.unbreakable.Unbreakable;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import top.theillusivec4.curios.api.CuriosApi;

class SoloRunTest {
    @TempDir Path dir;

    /** Enters a room and ticks until the cinematic journey has arrived. */
    static DungeonService.Session enter(Host host, ServerPlayer player, String template) {
        host.command(player, "/instancedcontent enter " + template);
        // The session is read only after the eighty-tick wait, once the journey has finished.
        host.server.tick(80);
        return Dungeons.service().session(player.getUUID());
    }

    static void stepOn(Host host, ServerPlayer player, BlockPos floor) {
        // Places the player at the block's horizontal centre, one block above its base, which
        // means standing on its top face.
        player.connection.handleMovePlayer(floor.getX() + .5, floor.getY() + 1, floor.getZ() + .5, 0, 0);
        host.server.tick();
    }

    @Test
    void enteringThePrototypeArrivesWithTheKit() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false);
            DungeonService.Session session = enter(host, alice, "prototype");
            assertEquals(DungeonService.Phase.PLAYING, session.phase);
            assertEquals(TestRoom.DIMENSION, alice.serverLevel().dimension());
            // A squared distance under 0.25 means within half a block of the arrival point.
            assertTrue(alice.position().distanceToSqr(session.room.arrival()) < .25);
            // The kit fills slots 0 to 2: a Create wrench, a stack of two, and eight bread.
            assertEquals("create:wrench", alice.getInventory().getItem(0).getItem().toString());
            assertEquals(2, alice.getInventory().getItem(1).getCount());
            assertEquals(new ItemStack(Items.BREAD, 8).toString(), alice.getInventory().getItem(2).toString());
            // The journal file exists during a normal run, not only after a crash.
            assertTrue(Files.exists(dir.resolve("world/data/addungeons/records/" + Dungeons.service().store().pending(alice.getUUID()).getUUID("Run") + ".nbt")));
        }
    }

    @Test
    void solvingThePrototypeCompletesWithRewards() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false);
            DungeonService.Session session = enter(host, alice, "prototype");
            ((KineticBlockEntity) session.room.level.getBlockEntity(session.room.output())).setSpeed(32);
            host.server.tick(40);
            assertTrue(session.solved);
            // Stepping on the finish ends the session. Alice returns to the overworld within 17 *
            // 17 * 3 = 867 squared blocks of spawn, about 29.4 blocks. She is paid four iron, and
            // one completion file and a per-player reward file are written.
            stepOn(host, alice, session.room.finish());
            assertNull(Dungeons.service().session(alice.getUUID()));
            assertEquals(Level.OVERWORLD, alice.serverLevel().dimension());
            assertTrue(alice.position().distanceToSqr(net.minecraft.world.phys.Vec3.atBottomCenterOf(alice.serverLevel().getSharedSpawnPos())) < 17 * 17 * 3);
            assertEquals(4, alice.getInventory().countItem(Items.IRON_INGOT));
            assertEquals(1, Files.list(dir.resolve("world/data/addungeons/rewards/completions")).filter(p -> p.toString().endsWith(".nbt")).count());
            assertTrue(Files.exists(dir.resolve("world/data/addungeons/rewards/players/" + alice.getUUID() + ".nbt")));
        }
    }

    @Test
    void leavingByTheExitRestoresEverything() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false);
            // Game mode, items in the main, armour, offhand and Curios slots, an effect,
            // experience, health, hunger and a position with rotation are all set so each can be
            // compared after the exit.
            alice.setGameMode(GameType.ADVENTURE);
            alice.getInventory().setItem(4, new ItemStack(Items.DIAMOND, 5));
            alice.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
            alice.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
            CuriosApi.getCuriosInventory(alice).orElseThrow().getStacksHandler("ring").orElseThrow().getStacks().setStackInSlot(0, new ItemStack(Items.GOLD_INGOT));
            alice.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 600, 1));
            alice.experienceLevel = 7; alice.totalExperience = 120; alice.setHealth(13); alice.getFoodData().setFoodLevel(9);
            alice.moveTo(2.5, 64, 3.5, 45, 10);
            // Inventory and Curios contents are captured as tags before entry and compared tag for
            // tag after leaving.
            ListTag before = alice.getInventory().save(new ListTag());
            var curios = CuriosApi.getCuriosInventory(alice).orElseThrow().writeTag();
            DungeonService.Session session = enter(host, alice, "prototype");
            BlockPos exit = session.room.exit();
            stepOn(host, alice, exit);
            assertEquals(before, alice.getInventory().save(new ListTag()));
            assertEquals(curios, CuriosApi.getCuriosInventory(alice).orElseThrow().writeTag());
            assertEquals(GameType.ADVENTURE, alice.gameMode.getGameModeForPlayer());
            assertEquals(7, alice.experienceLevel);
            assertEquals(13, alice.getHealth());
            assertEquals(9, alice.getFoodData().getFoodLevel());
            assertTrue(alice.hasEffect(MobEffects.NIGHT_VISION));
            assertEquals(Level.OVERWORLD, alice.serverLevel().dimension());
            // Only x, z and yaw are compared; height is not asserted.
            assertEquals(2.5, alice.getX()); assertEquals(3.5, alice.getZ()); assertEquals(45, alice.getYRot());
            // Leaving also clears the exit block, unforces the room's chunks and leaves no area in
            // the Unbreakable store.
            assertTrue(session.room.level.getBlockState(exit).isAir());
            assertTrue(session.room.level.getForcedChunks().isEmpty());
            assertTrue(Unbreakable.store(host.server).book().areas().isEmpty());
        }
    }

    @Test
    void leavingByCommandOrBoundsEndsTheRun() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false);
            enter(host, alice, "prototype");
            // Leaving by command answers with a single line, and the player can enter again at
            // once.
            assertEquals(List.of("Dungeon left. Your belongings have been restored."), host.command(alice, "/instancedcontent leave"));
            DungeonService.Session session = enter(host, alice, "prototype");
            // Five blocks west of the room origin, at height 70, is outside the boundary and ends
            // the run with its own message.
            alice.connection.handleMovePlayer(session.room.origin.getX() - 5, 70, 0, 0, 0);
            host.server.tick();
            assertFalse(Dungeons.service().locked(alice.getUUID()));
            assertEquals("You left the dungeon boundary. Your belongings have been restored.", alice.messages().getLast().getString());
        }
    }

    @Test
    void resetRebuildsTheRoomAndKit() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false);
            DungeonService.Session session = enter(host, alice, "prototype");
            alice.getInventory().clearContent();
            // Emptying the inventory and removing the barrel at (3, 1, 7) gives the reset both to
            // rebuild. No tick is needed before the checks.
            session.room.level.setBlockAndUpdate(session.room.at(3, 1, 7), Blocks.AIR.defaultBlockState());
            host.command(alice, "/instancedcontent reset");
            assertEquals(DungeonService.Phase.PLAYING, session.phase);
            assertTrue(session.room.level.getBlockState(session.room.at(3, 1, 7)).is(Blocks.BARREL));
            assertEquals(8, alice.getInventory().countItem(Items.BREAD));
        }
    }

    @Test
    void clockworkVaultStagesOpenGatesAndTheSecretPaysGold() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false);
            DungeonService.Session session = enter(host, alice, ClockworkVault.ID);
            TestRoom room = session.room;
            // The first stage needs only its meter turning for 40 ticks, after which the gate at
            // (16, 1, 4) opens.
            speed(room, ClockworkVault.meter(room, 0), 16);
            host.server.tick(40);
            assertEquals(1, session.stage);
            assertTrue(room.level.getBlockState(room.at(16, 1, 4)).getValue(BlockStateProperties.OPEN));
            // Turning the stage 1 crank and meter for 40 ticks does not advance the stage on its
            // own. Alice must also stand at (23, 1, 8) and use the block at (24, 1, 8).
            speed(room, ClockworkVault.crank(room, 1), 16);
            speed(room, ClockworkVault.meter(room, 1), -16);
            host.server.tick(40);
            assertEquals(1, session.stage);
            alice.connection.handleMovePlayer(room.at(23, 1, 8).getX() + .5, room.origin.getY() + 1, room.at(23, 1, 8).getZ() + .5, 0, 0);
            alice.connection.handleUseItemOn(room.at(24, 1, 8), Direction.UP);
            host.server.tick(40);
            assertEquals(2, session.stage);
            // Stage 2 needs a large cogwheel placed at (38, 2, 8) before its crank and meter solve
            // the vault.
            room.level.setBlockAndUpdate(room.at(38, 2, 8), TestRoom.block("create:large_cogwheel").defaultBlockState());
            speed(room, ClockworkVault.crank(room, 2), 16);
            speed(room, ClockworkVault.meter(room, 2), 32);
            host.server.tick(40);
            assertTrue(session.solved);
            // The secret spot sets the secret flag, which adds one gold ingot to the usual four
            // iron at the finish.
            stepOn(host, alice, ClockworkVault.secret(room));
            assertTrue(session.secret);
            stepOn(host, alice, room.finish());
            assertEquals(4, alice.getInventory().countItem(Items.IRON_INGOT));
            assertEquals(1, alice.getInventory().countItem(Items.GOLD_INGOT));
        }
    }

    @Test
    void enterWithoutTemplateBuildsTheFoundry() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false);
            // With no template argument the Foundry is built, and the session is read straight
            // after the command without ticks.
            host.command(alice, "/instancedcontent enter");
            DungeonService.Session session = Dungeons.service().session(alice.getUUID());
            assertTrue(session.room.foundry);
            assertTrue(session.room.level.getBlockState(session.room.origin.offset(Foundry.KEYSTONE)).is(TestRoom.block("colossalbosses:stone_colossus_keystone")));
        }
    }

    /**
     * The cast fails if the block at pos has no kinetic block entity.
     */
    private static void speed(TestRoom room, BlockPos pos, float speed) { ((KineticBlockEntity) room.level.getBlockEntity(pos)).setSpeed(speed); }
}
