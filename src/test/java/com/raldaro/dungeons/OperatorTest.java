package com.raldaro.dungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OperatorTest {
    @TempDir Path dir;

    private static CompoundTag window(ServerPlayer player) {
        return ((DungeonNetwork.State) PacketDistributor.received(player.getUUID()).getLast()).data();
    }

    private static String revision(ServerPlayer player) { return String.valueOf(window(player).getInt("Revision")); }

    @Test
    void savedSettingsAreReadBackByANewServer() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", true);
            host.command(alice, "/instancedcontent config");
            PartyTest.act(alice, "save_config", "2,5,6,30,8,2");
            assertEquals("Saved. Party readiness cleared.", window(alice).getString("Message"));
            PartyTest.act(alice, "save_config", "2,5,6,30,8");
            assertEquals("Enter all six settings.", window(alice).getString("Message"));
        }
        try (Host host = new Host(dir)) {
            assertEquals(new DungeonSettings.Rules(1, 2, 5, 6, 30, 8, 2), Dungeons.settings().rules());
        }
    }

    @Test
    void rewardRowsAreEditedAndRolledAtTheNextCompletion() throws Exception {
        ItemStack named = new ItemStack(Items.DIAMOND);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Vault Gem"));
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", true);
            PartyTest.act(alice, "reward_open", "prototype");
            alice.getInventory().setItem(0, named.copy());
            PartyTest.act(alice, "reward_add", "0,3,12.5,0," + revision(alice));
            assertEquals("Vault Gem", window(alice).getList("Rows", 10).getCompound(1).getString("Name"));
            PartyTest.act(alice, "reward_edit", "1,2,100,0," + revision(alice));
            PartyTest.act(alice, "reward_remove", "0,1,0,0," + revision(alice));
            assertEquals(1, window(alice).getList("Rows", 10).size());
            assertTrue(Files.exists(dir.resolve("config/ADCustom/ADCustom_InstancedContent/reward-tables.nbt")));
            alice.getInventory().clearContent();
            DungeonService.Session session = SoloRunTest.enter(host, alice, "prototype");
            ((KineticBlockEntity) session.room.level.getBlockEntity(session.room.output())).setSpeed(16);
            host.server.tick(40);
            SoloRunTest.stepOn(host, alice, session.room.finish());
            assertEquals(0, alice.getInventory().countItem(Items.IRON_INGOT));
            assertTrue(ItemStack.isSameItemSameComponents(named, alice.getInventory().getItem(0)));
            assertEquals(2, alice.getInventory().getItem(0).getCount());
        }
        try (Host host = new Host(dir)) {
            assertEquals("Vault Gem", Dungeons.rewardTables().rows("prototype").getFirst().stack().getHoverName().getString());
        }
    }

    @Test
    void rewardEditsAreRefusedWhenTheyCannotBeApplied() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", true), bob = host.join("Bob", false);
            assertEquals("Only operators can edit dungeon rewards.", PartyTest.act(bob, "reward_open", "prototype"));
            assertEquals("Choose an existing dungeon.", PartyTest.act(alice, "reward_open", "nowhere"));
            PartyTest.act(alice, "reward_open", "prototype");
            alice.getInventory().setItem(0, new ItemStack(Items.IRON_SWORD));
            assertEquals("Use a valid item quantity and a chance from 0 to 100%.", PartyTest.act(alice, "reward_add", "0,2,50,0,0"));
            assertEquals("Enter a chance from 0 to 100%, with at most two decimal places.", PartyTest.act(alice, "reward_add", "0,1,12.345,0,0"));
            for (int row = 1; row < 32; row++) PartyTest.act(alice, "reward_add", "0,1,50,0," + (row - 1));
            assertEquals(32, Dungeons.rewardTables().rows("prototype").size());
            assertEquals("A dungeon can have at most 32 reward entries.", PartyTest.act(alice, "reward_add", "0,1,50,0,31"));
            assertEquals("Rewards changed while you were editing. Review the refreshed list.", PartyTest.act(alice, "reward_remove", "0,1,0,0,3"));
            SoloRunTest.enter(host, alice, "prototype");
            assertEquals("Leave the run before editing rewards.", PartyTest.act(alice, "reward_remove", "0,1,0,0,31"));
        }
    }

    @Test
    void adminActionsResetLeaveDepartAndClaim() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", true), bob = host.join("Bob", false);
            PartyTest.act(alice, "admin_reset", "");
            assertEquals("Finish arriving before resetting the puzzle.", window(alice).getString("Message"));
            SoloRunTest.enter(host, alice, "prototype");
            assertEquals("Leave the dungeon before collecting rewards.", PartyTest.act(alice, "admin_claim", ""));
            host.server.tick(40);
            assertEquals("Puzzle and supplies reset for everyone. Stored belongings are unchanged.", PartyTest.act(alice, "admin_reset", ""));
            assertEquals("Wait a moment before preparing another room.", PartyTest.act(alice, "admin_reset", ""));
            assertEquals("Only operators can view or edit server settings.", PartyTest.act(bob, "admin_leave", ""));
            PartyTest.act(alice, "admin_leave", "");
            assertFalse(Dungeons.service().locked(alice.getUUID()));
            PartyTest.act(alice, "create", "");
            PartyTest.act(alice, "admin_depart", "");
            assertNull(Dungeons.parties().party(alice.getUUID()));
        }
    }
}
