package com.raldaro.dungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PartyTest {
    @TempDir Path dir;

    /** A lobby action sent by this player's client, carried by the connection. */
    static String act(ServerPlayer player, String action, String value) {
        player.connection.handleCustomPayload(new DungeonNetwork.Action(action, value));
        return player.messages().isEmpty() ? "" : player.messages().getLast().getString();
    }

    static String party(ServerPlayer leader) { return Dungeons.parties().party(leader.getUUID()).id.toString(); }

    /** The leader creates a party for the prototype; the guests accept through the chat link's command, then everyone readies. */
    static void form(Host host, ServerPlayer leader, ServerPlayer... guests) {
        act(leader, "create", "");
        act(leader, "select", "prototype");
        for (ServerPlayer guest : guests) {
            act(leader, "invite", guest.getStringUUID());
            host.command(guest, "/instancedcontent invitation accept " + party(leader));
        }
        for (ServerPlayer guest : guests) act(guest, "ready", "");
        act(leader, "ready", "");
    }

    @Test
    void aPartyOfThreeEntersSolvesAndFinishesTogether() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false), bob = host.join("Bob", false), carol = host.join("Carol", false);
            form(host, alice, bob, carol);
            act(bob, "refresh", "");
            CompoundTag state = ((DungeonNetwork.State) PacketDistributor.received(bob.getUUID()).getLast()).data();
            ListTag members = state.getList("Members", 10);
            assertEquals(List.of("Alice", "Bob", "Carol"), members.stream().map(t -> ((CompoundTag) t).getString("Name")).toList());
            assertTrue(state.getBoolean("AllReady"));
            act(alice, "enter", "prototype");
            host.server.tick(80);
            DungeonService.Session session = Dungeons.service().session(alice.getUUID());
            assertSame(session, Dungeons.service().session(carol.getUUID()));
            assertEquals(DungeonService.Phase.PLAYING, session.phase);
            assertEquals(List.of("Only the party leader can reset the shared puzzle."), host.command(bob, "/instancedcontent reset"));
            ((KineticBlockEntity) session.room.level.getBlockEntity(session.room.output())).setSpeed(16);
            host.server.tick(39);
            assertFalse(session.solved);
            host.server.tick();
            assertTrue(session.solved);
            SoloRunTest.stepOn(host, carol, session.room.finish());
            for (ServerPlayer p : List.of(alice, bob, carol)) {
                assertFalse(Dungeons.service().locked(p.getUUID()));
                assertEquals(Level.OVERWORLD, p.serverLevel().dimension());
                assertEquals(4, p.getInventory().countItem(Items.IRON_INGOT));
            }
        }
    }

    @Test
    void oneMemberLeavingEndsTheRunForEveryone() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false), bob = host.join("Bob", false);
            form(host, alice, bob);
            act(alice, "enter", "prototype");
            host.server.tick(80);
            host.command(bob, "/instancedcontent leave");
            assertFalse(Dungeons.service().locked(alice.getUUID()));
            assertEquals(Level.OVERWORLD, alice.serverLevel().dimension());
        }
    }

    @Test
    void partyRulesRefuseWhatTheLeaderOrTheMembersCannotDo() throws Exception {
        try (Host host = new Host(dir)) {
            ServerPlayer alice = host.join("Alice", false), bob = host.join("Bob", false), carol = host.join("Carol", false), dave = host.join("Dave", false);
            act(alice, "create", "");
            act(alice, "invite", bob.getStringUUID());
            host.server.tick(2401);
            assertEquals(List.of("That invitation expired."), host.command(bob, "/instancedcontent invitation accept " + party(alice)));
            form(host, alice, bob);
            assertEquals("Only the party leader can do that.", act(bob, "invite", carol.getStringUUID()));
            act(bob, "ready", "");
            assertEquals("Every party member must be ready before entry.", act(alice, "enter", "prototype"));
            assertEquals("Only the party leader can do that.", act(bob, "enter", "prototype"));
            SoloRunTest.enter(host, dave, "prototype");
            assertEquals("Choose an available player who is not already in a party.", act(alice, "invite", dave.getStringUUID()));
            Dungeons.settings().save(new DungeonSettings.Rules(1, 2, 3, 0, 0, 4, 1));
            assertEquals("The party is full.", act(alice, "invite", carol.getStringUUID()));
            act(alice, "party_leave", "");
            assertEquals(bob.getUUID(), Dungeons.parties().party(bob.getUUID()).leader());
        }
    }
}
