/*
 * Exercises saving and running build templates on a test server. build() lays out a small
 * structure at spawn and sets its markers through /instancedcontent template commands, and each
 * test checks the exact chat replies. The first test saves, replaces, lists and tab-completes a
 * template. It then enters the template in survival, checks what the copy keeps, and checks that
 * finishing pays four iron ingots. The second test changes the world between save attempts so that
 * each reply names the next refusal.
 */
package com.raldaro.dungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateTest {
    /**
     * JUnit gives each test a fresh folder, and the tests read and move the saved template files
     * under it directly.
     */
    @TempDir Path dir;

    /** Places a block item on top of the floor block below, as a player's right-click does. */
    private static void place(ServerPlayer builder, String item, BlockPos at) {
        // Filling and selecting slot 0 makes this the held item for the click.
        builder.getInventory().setItem(0, TestRoom.item(item, 1));
        builder.getInventory().selected = 0;
        builder.connection.handleUseItemOn(at.below(), Direction.UP);
    }

    /** A 5 x 4 x 5 build on the grass at spawn: a speedometer, a stocked barrel and an armour stand, all markers set. */
    private static void build(Host host, ServerPlayer builder) {
        builder.setGameMode(GameType.CREATIVE);
        place(builder, "create:speedometer", new BlockPos(2, 64, 2));
        // Once placed, the barrel's block entity exists and is stocked with 5 bread, which the
        // first test expects to find in the copy.
        place(builder, "minecraft:barrel", new BlockPos(4, 64, 0));
        ((BarrelBlockEntity) host.server.overworld().getBlockEntity(new BlockPos(4, 64, 0))).setItem(0, new ItemStack(Items.BREAD, 5));
        ArmorStand stand = EntityType.ARMOR_STAND.create(host.server.overworld());
        stand.setPos(3.5, 64, 3.5);
        host.server.overworld().addFreshEntity(stand);
        // pos1 (0, 63, 0) to pos2 (4, 66, 4) spans 5 x 4 x 5. Only objective uses ~ offsets, so
        // the player first moves to (1.5, 64, 1.5), which makes ~1 ~ ~1 fall in the speedometer's
        // block (2, 64, 2).
        for (String marker : List.of("pos1 0 63 0", "pos2 4 66 4", "exit 0 63 4", "finish 4 63 4", "objective ~1 ~ ~1")) {
            if (marker.startsWith("objective")) builder.connection.handleMovePlayer(1.5, 64, 1.5, 0, 0);
            host.command(builder, "/instancedcontent template " + marker);
        }
        // arrival takes no coordinates, so the builder first moves to block (1, 64, 3); the second
        // test later blocks (1, 65, 3) above it.
        builder.connection.handleMovePlayer(1.5, 64, 3.5, 0, 0);
        host.command(builder, "/instancedcontent template arrival");
    }

    @Test
    void aCapturedBuildIsSavedListedAndRunToCompletion() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", true);
            build(host, alice);
            assertEquals(List.of("Saved template 'workshop' (5 x 4 x 5). Enter with /instancedcontent enter workshop. Source unchanged."), host.command(alice, "/instancedcontent template save workshop"));
            // Replacing keeps the previous file as workshop.nbt.bak.
            host.command(alice, "/instancedcontent template save workshop replace");
            assertTrue(Files.exists(dir.resolve("world/data/addungeons/templates/workshop.nbt.bak")));
            assertEquals(List.of("Templates: builtin:clockwork_vault, prototype, workshop"), host.command(alice, "/instancedcontent template list"));
            // The trailing space puts the cursor where the template id starts; level 4 is the
            // highest operator permission.
            var typed = host.server.getCommands().getDispatcher().parse("instancedcontent enter ", new net.minecraft.commands.CommandSourceStack(host.server, alice, 4));
            assertTrue(host.server.getCommands().getDispatcher().getCompletionSuggestions(typed).get().getList().contains("workshop"));
            // Clearing the inventory makes the final 4 iron ingots come from the run alone; (0.5,
            // 64, 8.5) is outside the build, whose z runs 0 to 4.
            alice.getInventory().clearContent();
            alice.setGameMode(GameType.SURVIVAL);
            alice.connection.handleMovePlayer(0.5, 64, 8.5, 0, 0);
            DungeonService.Session session = SoloRunTest.enter(host, alice, "workshop");
            TestRoom room = session.room;
            assertTrue(room.custom);
            // The barrel stood at (4, 64, 0), offset (4, 1, 0) from pos1 (0, 63, 0), and its 5
            // bread must survive the copy.
            assertEquals(5, ((BarrelBlockEntity) room.level.getBlockEntity(room.at(4, 1, 0))).getItem(0).getCount());
            // Offset x = -1 lies just outside the captured area.
            assertTrue(room.level.getBlockState(room.at(-1, 0, 0)).is(net.minecraft.world.level.block.Blocks.BARRIER));
            assertEquals(1, room.level.getEntities(null, room.contentBounds(), e -> e instanceof ArmorStand).size());
            KineticBlockEntity meter = (KineticBlockEntity) room.level.getBlockEntity(room.output());
            assertTrue(meter.updateSpeed);
            meter.setSpeed(8);
            host.server.tick(40);
            SoloRunTest.stepOn(host, alice, room.finish());
            assertFalse(Dungeons.service().locked(alice.getUUID()));
            assertEquals(4, alice.getInventory().countItem(Items.IRON_INGOT));
        }
    }

    @Test
    void templatesAreRefusedWhenTheyCannotBeRunSafely() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", true);
            assertEquals(List.of("Set both corners, arrival, exit, finish and objective before saving."), host.command(alice, "/instancedcontent template save early"));
            build(host, alice);
            // A reserved id and an id with upper case get the same reply.
            String badId = "Use 1-48 lower-case letters, numbers, underscores or hyphens. 'prototype' is reserved.";
            assertEquals(List.of(badId), host.command(alice, "/instancedcontent template save prototype"));
            assertEquals(List.of(badId), host.command(alice, "/instancedcontent template save Big"));
            host.command(alice, "/instancedcontent template save first");
            assertEquals(List.of("Template already exists. Use 'save <id> replace' to overwrite it with a backup."), host.command(alice, "/instancedcontent template save first"));
            // Renaming makes the file's stored id, first, differ from its filename, which enter
            // refuses.
            Files.move(dir.resolve("world/data/addungeons/templates/first.nbt"), dir.resolve("world/data/addungeons/templates/renamed.nbt"));
            alice.setGameMode(GameType.SURVIVAL);
            assertEquals(List.of("Template ID differs from its filename. File preserved."), host.command(alice, "/instancedcontent enter renamed"));
            host.server.overworld().setBlockAndUpdate(new BlockPos(2, 64, 2), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
            assertEquals(List.of("The objective marker must identify a Create speedometer."), host.command(alice, "/instancedcontent template save second"));
            // The speedometer is restored so that the next save fails only on the ender chest.
            host.server.overworld().setBlockAndUpdate(new BlockPos(2, 64, 2), TestRoom.block("create:speedometer").defaultBlockState());
            host.server.overworld().setBlockAndUpdate(new BlockPos(1, 64, 1), net.minecraft.world.level.block.Blocks.ENDER_CHEST.defaultBlockState());
            assertEquals(List.of("Unsupported template block: minecraft:ender_chest. Use local vanilla blocks and supported Create kinetics."), host.command(alice, "/instancedcontent template save second"));
            host.server.overworld().setBlockAndUpdate(new BlockPos(1, 64, 1), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
            var zombie = EntityType.ZOMBIE.create(host.server.overworld());
            zombie.setPos(1.5, 64, 1.5);
            host.server.overworld().addFreshEntity(zombie);
            assertEquals(List.of("Unsupported template entity: minecraft:zombie"), host.command(alice, "/instancedcontent template save second"));
            // A zombie is 0.6 wide, so at x 4.9 its box runs to about 5.2, past the selection's
            // edge at x 5.
            zombie.setPos(4.9, 64, 1.5);
            assertEquals(List.of("An entity crosses the selection boundary. Include it completely or move it away."), host.command(alice, "/instancedcontent template save second"));
            zombie.discard();
            // Stone here fills the space above arrival block (1, 64, 3); only the reply's fixed
            // prefix is checked.
            host.server.overworld().setBlockAndUpdate(new BlockPos(1, 65, 3), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
            assertTrue(host.command(alice, "/instancedcontent template save second").getFirst().startsWith("Unsafe arrival: "));
            // z 0 to 70 is 71 blocks deep, over 64. The stone above arrival stays, yet the size
            // reply is the one expected.
            host.command(alice, "/instancedcontent template pos2 4 66 70");
            assertEquals(List.of("Template size must be 3-64 blocks wide/deep and 4-64 blocks high."), host.command(alice, "/instancedcontent template save second"));
            assertEquals(List.of("Template selection cleared."), host.command(alice, "/instancedcontent template clear"));
        }
    }
}
