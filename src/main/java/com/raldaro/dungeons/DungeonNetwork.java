/*
 * Carries the dungeon menu between client and server: clients send short Action payloads, handle
 * routes them to the dungeon, party and reward services, and the server answers with a State
 * payload holding an NBT snapshot built by state, or by configState for operators. Two static maps
 * with weak player keys hold shared per-player state: the tick of the last room preparation, and
 * the dungeon whose reward table an operator is editing. Reward reads and edits depend on
 * openRewardEditor having stored that dungeon first. Incoming client payloads go to the
 * reassignable clientReceiver and combatReceiver consumers, which do nothing until replaced.
 */
package com.raldaro.dungeons;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class DungeonNetwork {
    /**
     * Only static members are used, so the private constructor blocks instances.
     */
    private DungeonNetwork() {}
    public static java.util.function.Consumer<State> clientReceiver = state -> {};
    public static java.util.function.Consumer<CombatState> combatReceiver = state -> {};
    /**
     * Game time of each player's last accepted enter, reset or admin_reset. A missing entry reads
     * as -100, so a player's first request is not throttled.
     */
    private static final Map<ServerPlayer, Long> LAST_ACTION = new WeakHashMap<>();
    /**
     * Dungeon id each operator last opened for reward editing. Only openRewardEditor writes it,
     * after validating the id; rewardState, editReward and configState read it.
     */
    private static final Map<ServerPlayer, String> REWARD_EDITORS = new WeakHashMap<>();
    /**
     * The client-bound handlers read the receiver fields each time a packet arrives, so
     * reassigning a receiver later still takes effect.
     */
    public static void register(final RegisterPayloadHandlersEvent event) {
        var r = event.registrar("7");
        r.playToClient(CombatState.TYPE, CombatState.CODEC, (p, c) -> combatReceiver.accept(p));
        r.playToClient(State.TYPE, State.CODEC, (p, c) -> clientReceiver.accept(p));
        // Server-bound actions are handled only when the sender is a ServerPlayer; otherwise the
        // packet is dropped.
        r.playToServer(Action.TYPE, Action.CODEC, (p, c) -> { if (c.player() instanceof ServerPlayer sp) handle(sp, p); });
    }
    /**
     * Requests are checked in a fixed order: reward actions, then the preparation throttle, then
     * operator actions, then the player switch. For the throttle, a last preparation at tick 1000
     * rejects a new one at tick 1030 (30 < 40) and allows it at 1040. The tick is stored before
     * the action runs, so a failed attempt also starts the wait. Any exception, including parse
     * errors from Integer.parseInt or UUID.fromString, ends in the catch block and its message is
     * shown to the player.
     */
    public static void handle(ServerPlayer player, Action action) {
        var service = Dungeons.service();
        if (service == null) return;
        String message = "";
        try {
            // Reward actions return early and never reach the throttle. On success they reply with
            // the operator config snapshot rather than the player menu.
            if (action.action().startsWith("reward_")) {
                if (action.action().equals("reward_open")) openRewardEditor(player, action.value()); else editReward(player, action.action(), action.value());
                PacketDistributor.sendToPlayer(player, new State(configState(player), true));
                return;
            }
            // Room preparation is throttled to once every 40 game ticks per player.
            if (action.action().equals("enter") || action.action().equals("reset") || action.action().equals("admin_reset")) { long now = player.getServer().overworld().getGameTime(); if (now - LAST_ACTION.getOrDefault(player, -100L) < 40L) throw new IOException("Wait a moment before preparing another room."); LAST_ACTION.put(player, now); }
            if (Set.of("config", "config_refresh", "save_config", "save_party", "admin_reset", "admin_leave", "admin_claim", "admin_depart").contains(action.action())) {
                if (!player.hasPermissions(2)) throw new IOException("Only operators can view or edit server settings.");
                // Only the two save actions are refused during a run; admin_leave and admin_depart
                // still work while locked.
                if (Set.of("save_config", "save_party").contains(action.action()) && service.locked(player.getUUID())) throw new IOException("Leave the run before editing server settings.");
                // Passing a dungeon id with "config" also switches the reward editor. While the
                // operator is locked this step is skipped without an error.
                if (action.action().equals("config") && !action.value().isEmpty() && !service.locked(player.getUUID())) openRewardEditor(player, action.value());
                if (action.action().equals("admin_reset")) service.reset(player);
                if (action.action().equals("admin_leave")) service.leave(player, "Dungeon left. Your belongings have been restored.");
                if (action.action().equals("admin_depart")) Dungeons.parties().leave(player);
                // A failed delivery is reported to service.fail and then rethrown, so the catch
                // block still shows the message.
                if (action.action().equals("admin_claim")) { if (service.locked(player.getUUID())) throw new IOException("Leave the dungeon before collecting rewards."); try { Dungeons.rewards().deliver(player); } catch (IOException e) { service.fail(player, e); throw e; } }
                if (action.action().equals("save_config")) saveSettings(player, action.value());
                // Only the party size changes; the other rule fields are copied from the current
                // rules. For example, "3" saves a size of 3, "5" is refused, and "x" throws
                // NumberFormatException. Clearing readiness makes parties confirm again under the
                // new limit.
                if (action.action().equals("save_party")) { var r = Dungeons.settings().rules(); int v = Integer.parseInt(action.value()); if (v < 1 || v > 4) throw new IOException("Use a maximum party size from 1 to 4."); Dungeons.settings().save(new DungeonSettings.Rules(1, v, r.dailyRewards(), r.resetHour(), r.resetMinute(), r.iron(), r.gold())); Dungeons.parties().invalidateReady(); }
                var forConfig = configState(player);
                // configState always builds the snapshot with an empty Message, so the save
                // confirmation is written over it here.
                if (Set.of("save_config", "save_party").contains(action.action())) forConfig.putString("Message", "Saved. Party readiness cleared.");
                PacketDistributor.sendToPlayer(player, new State(forConfig, true));
                return;
            }
            switch (action.action()) {
                case "open", "refresh" -> {}
                // The action's value is passed as the dungeon id to start.
                case "enter" -> Dungeons.parties().start(player, action.value());
                case "create" -> Dungeons.parties().create(player);
                case "select" -> Dungeons.parties().select(player, action.value());
                case "invite" -> Dungeons.parties().invite(player, UUID.fromString(action.value()));
                case "accept" -> Dungeons.parties().accept(player, UUID.fromString(action.value()));
                case "decline" -> Dungeons.parties().decline(player, UUID.fromString(action.value()));
                case "ready" -> Dungeons.parties().ready(player);
                case "party_leave" -> Dungeons.parties().leave(player);
                case "kick" -> Dungeons.parties().kick(player, UUID.fromString(action.value()));
                // Same rule and failure path as admin_claim, but no operator permission is needed.
                case "claim" -> { if (service.locked(player.getUUID())) throw new IOException("Leave the dungeon before collecting rewards."); try { Dungeons.rewards().deliver(player); } catch (IOException e) { service.fail(player, e); throw e; } }
                case "leave" -> service.leave(player, "Dungeon left. Your belongings have been restored.");
                case "reset" -> service.reset(player);
                default -> throw new IOException("Unknown dungeon action.");
            }
        } catch (Exception e) {
            // A leave that fails while the player is still locked goes to service.fail, so
            // recovery can run even though the normal leave did not finish.
            if (Set.of("leave", "admin_leave").contains(action.action()) && service.locked(player.getUUID())) service.fail(player, e);
            // An exception with no message gets a generic fallback text.
            message = e.getMessage() == null ? "Dungeon action failed. Your recovery records are preserved." : e.getMessage();
            player.sendSystemMessage(Component.literal(message));
            // Reward errors come back in the config window only while the editor is still usable.
            // If building that snapshot fails too, the error is ignored and the code falls through
            // to the plain menu send below.
            if (action.action().startsWith("reward_") && player.hasPermissions(2) && !service.locked(player.getUUID()) && REWARD_EDITORS.containsKey(player)) try { var rewardError = configState(player); rewardError.putString("Message", message); PacketDistributor.sendToPlayer(player, new State(rewardError, true)); return; } catch (IOException ignored) {}
            if ((Set.of("config", "config_refresh", "save_config", "save_party").contains(action.action()) || action.action().startsWith("admin_")) && player.hasPermissions(2)) try { var forError = configState(player); forError.putString("Message", message); PacketDistributor.sendToPlayer(player, new State(forError, true)); return; } catch (IOException ignored) {}
        }
        // Reached after player actions and after errors not answered above. The open flag is false
        // for refresh, enter and leave, and true otherwise; for example "create" sends true and
        // "enter" sends false.
        send(player, !Set.of("refresh", "enter", "leave").contains(action.action()), message);
    }
    /**
     * Builds the menu snapshot for one player: dungeon choices, the current run, the party,
     * invitable players and pending invites. Rewards are reconciled first so that PendingRewards
     * reflects the latest state.
     */
    public static CompoundTag state(ServerPlayer player, String message) throws IOException {
        Dungeons.rewards().reconcile();
        CompoundTag data = new CompoundTag(); ListTag choices = new ListTag();
        List<String> ids = new ArrayList<>(); ids.add("builtin:brassheart_foundry"); ids.addAll(Dungeons.templates().list());
        // The built-in foundry always comes first, so at most 199 template ids are listed. Only
        // the built-in entry gets a display name; templates show their raw id.
        for (String id : ids.stream().limit(200L).toList()) { CompoundTag c = new CompoundTag(); c.putString("Id", id); c.putString("Name", id.equals("builtin:brassheart_foundry") ? "Brassheart Foundry" : id); choices.add(c); }
        data.put("Choices", choices); data.putString("Message", message);
        DungeonService service = Dungeons.service(); DungeonService.Session session = service.session(player.getUUID());
        data.putBoolean("Locked", service.locked(player.getUUID())); data.putBoolean("Playing", session != null && session.phase == DungeonService.Phase.PLAYING);
        data.putString("Status", session == null ? "Choose a dungeon for a fresh private run." : "Run: " + session.phase.name().toLowerCase(java.util.Locale.ROOT));
        // The objective comes from the foundry task if there is one, otherwise from the adventure
        // stage (or its completion text once solved), otherwise from the fixed speedometer task.
        // Secret text is empty for runs that are neither adventure nor foundry.
        if (session != null) { data.putString("ActiveId", service.store().pending(player.getUUID()).getString("Template")); data.putString("Objective", session.foundry != null ? session.foundry.task() : (session.room.adventure ? (session.solved ? "All drives restored. Use the green completion marker." : ClockworkVault.OBJECTIVES.get(session.stage)) : "Power the marked speedometer for two seconds.")); data.putString("Secret", session.room.adventure || session.foundry != null ? (session.secret ? "Maker's seal: found" : "Optional secret: undiscovered") : ""); }
        PartyService parties = Dungeons.parties(); PartyService.Party party = parties.party(player.getUUID());
        // With no party, inviting needs a party size above 1. In a party, only the leader may
        // invite, only while the party is below the limit and no member is locked. For example,
        // with a size of 4, three members allow invites and four do not.
        data.putBoolean("CanInvite", !service.locked(player.getUUID()) && (party == null ? Dungeons.settings().rules().partySize() > 1 : party.leader().equals(player.getUUID()) && party.members.size() < Dungeons.settings().rules().partySize() && !party.members.stream().anyMatch(service::locked)));
        // CanReset is true only for a playing session whose members map has this player as its
        // first key.
        data.putBoolean("Party", party != null); data.putBoolean("Leader", party != null && party.leader().equals(player.getUUID())); data.putBoolean("ConfigAccess", player.hasPermissions(2)); data.putInt("PendingRewards", Dungeons.rewards().pending(player.getUUID())); data.putBoolean("CanReset", session != null && session.phase == DungeonService.Phase.PLAYING && session.members.keySet().iterator().next().equals(player.getUUID()));
        ListTag members = new ListTag(); ListTag online = new ListTag(); ListTag invites = new ListTag();
        if (party != null) {
            data.putString("PartyDungeon", party.dungeon); data.putBoolean("Ready", party.ready.contains(player.getUUID())); data.putBoolean("AllReady", party.ready.containsAll(party.members)); data.putBoolean("PartyBusy", party.members.stream().anyMatch(service::locked));
            // Members who are not in the online list are shown as "Offline".
            for (UUID id : party.members) { CompoundTag m = new CompoundTag(); m.putString("Id", id.toString()); m.putString("Name", parties.online().stream().filter(p -> p.getUUID().equals(id)).map(p -> p.getGameProfile().getName()).findFirst().orElse("Offline")); m.putBoolean("Leader", id.equals(party.leader())); m.putBoolean("Ready", party.ready.contains(id)); members.add(m); }
        }
        // The cap of 100 applies before filtering, so fewer than 100 candidates may appear even
        // when more players qualify.
        for (ServerPlayer p : parties.online().stream().limit(100L).toList()) if (!p.getUUID().equals(player.getUUID()) && parties.party(p.getUUID()) == null && !service.locked(p.getUUID())) { CompoundTag candidate = new CompoundTag(); candidate.putString("Id", p.getStringUUID()); candidate.putString("Name", p.getGameProfile().getName()); online.add(candidate); }
        // Each invite is labelled with its party leader's name, or "Party" if the leader is
        // offline.
        for (PartyService.Party pending : parties.invitations(player)) { CompoundTag i = new CompoundTag(); i.putString("Id", pending.id.toString()); i.putString("Name", parties.online().stream().filter(p -> p.getUUID().equals(pending.leader())).map(p -> p.getGameProfile().getName()).findFirst().orElse("Party")); invites.add(i); }
        data.put("Members", members); data.put("Online", online); data.put("Invites", invites); return data;
    }
    /**
     * Expects six comma-separated integers in the order of configState's Settings array: party
     * size, daily rewards, reset hour, reset minute, iron, gold. Splitting with -1 keeps trailing
     * empty fields, so "1,2,3,4,5," has six parts and fails on the empty one.
     * NumberFormatException is an IllegalArgumentException, so parse errors are rethrown as
     * IOException.
     */
    public static void saveSettings(ServerPlayer admin, String encoded) throws IOException { if (!admin.hasPermissions(2)) throw new IOException("Only operators can edit server settings."); if (Dungeons.service().locked(admin.getUUID())) throw new IOException("Leave the run before editing settings."); try { int[] values = java.util.Arrays.stream(encoded.split(",", -1)).mapToInt(Integer::parseInt).toArray(); if (values.length != 6) throw new IllegalArgumentException("Enter all six settings."); Dungeons.settings().save(new DungeonSettings.Rules(1, values[0], values[1], values[2], values[3], values[4], values[5])); Dungeons.parties().invalidateReady(); } catch (IllegalArgumentException e) { throw new IOException(e.getMessage(), e); } }
    /**
     * Adds the settings and reward table to the menu snapshot. A remembered editor dungeon that no
     * longer validates falls back to the built-in foundry. After merging rewardState, RewardWindow
     * is removed so that only ConfigWindow marks the window type. While the operator is locked,
     * only the dungeon id is sent.
     */
    public static CompoundTag configState(ServerPlayer admin) throws IOException { if (!admin.hasPermissions(2)) throw new IOException("Only operators can view server settings."); var r = Dungeons.settings().rules(); var data = state(admin, ""); data.putBoolean("ConfigWindow", true); data.putIntArray("Settings", new int[]{r.partySize(), r.dailyRewards(), r.resetHour(), r.resetMinute(), r.iron(), r.gold()}); boolean available = !Dungeons.service().locked(admin.getUUID()); data.putBoolean("RewardAvailable", available); String dungeon = REWARD_EDITORS.getOrDefault(admin, "builtin:brassheart_foundry"); if (available) { try { openRewardEditor(admin, dungeon); } catch (IOException e) { openRewardEditor(admin, "builtin:brassheart_foundry"); } data.merge(rewardState(admin)); data.remove("RewardWindow"); } else data.putString("Dungeon", dungeon); return data; }
    /**
     * Shared guard: the caller must be an operator and not locked in a run.
     */
    private static void rewardPermission(ServerPlayer admin) throws IOException { if (!admin.hasPermissions(2)) throw new IOException("Only operators can edit dungeon rewards."); if (Dungeons.service().locked(admin.getUUID())) throw new IOException("Leave the run before editing rewards."); }
    /**
     * The three fixed ids are accepted even when they are not in the template list; any other id
     * must be a listed template.
     */
    public static void openRewardEditor(ServerPlayer admin, String dungeon) throws IOException { rewardPermission(admin); if (!dungeon.equals("builtin:brassheart_foundry") && !dungeon.equals("builtin:clockwork_vault") && !dungeon.equals("prototype") && !Dungeons.templates().list().contains(dungeon)) throw new IOException("Choose an existing dungeon."); REWARD_EDITORS.put(admin, dungeon); }
    /**
     * Revision is sent with the rows so a later edit can be refused if the table changed
     * meanwhile. Each encoded row gets its item's display name and stack count added.
     */
    public static CompoundTag rewardState(ServerPlayer admin) throws IOException { rewardPermission(admin); String dungeon = REWARD_EDITORS.get(admin); if (dungeon == null) throw new IOException("Open a dungeon's Rewards editor first."); CompoundTag data = new CompoundTag(); data.putBoolean("RewardWindow", true); data.putString("Dungeon", dungeon); data.putInt("Revision", Dungeons.rewardTables().revision(dungeon)); ListTag rows = new ListTag(); for (var row : Dungeons.rewardTables().rows(dungeon)) { CompoundTag tag = Dungeons.rewardTables().encode(row); tag.putString("Name", row.stack().getHoverName().getString()); tag.putInt("Count", row.stack().getCount()); rows.add(tag); } data.put("Rows", rows); return data; }
    // Edits arrive as "index,count,chance,secret,revision"; chance is kept in hundredths of a percent.
    public static void editReward(ServerPlayer admin, String action, String encoded) throws IOException { rewardPermission(admin); String dungeon = REWARD_EDITORS.get(admin); if (dungeon == null) throw new IOException("Open a dungeon's Rewards editor first."); try { String[] p = encoded.split(",", -1); if (p.length != 5) throw new IllegalArgumentException("Invalid reward edit."); int index = Integer.parseInt(p[0]), count = Integer.parseInt(p[1]), chance = RewardTables.percentage(p[2]), secretFlag = Integer.parseInt(p[3]), revision = Integer.parseInt(p[4]); if (revision != Dungeons.rewardTables().revision(dungeon)) throw new IOException("Rewards changed while you were editing. Review the refreshed list."); if (secretFlag < 0 || secretFlag > 1 || chance < 0 || chance > 10_000) throw new IllegalArgumentException("Use a chance from 0 to 100%."); var rows = new ArrayList<>(Dungeons.rewardTables().rows(dungeon)); switch (action) { case "reward_add" -> { if (rows.size() >= RewardTables.MAX_ROWS) throw new IOException("A dungeon can have at most 32 reward entries."); ItemStack held = admin.getMainHandItem(); if (held.isEmpty()) throw new IOException("Hold the reward item in your main hand, then choose Add held item."); rows.add(new RewardTables.Row(held.copyWithCount(count), chance, secretFlag == 1)); } case "reward_edit" -> { if (index < 0 || index >= rows.size()) throw new IOException("Choose a reward entry."); rows.set(index, new RewardTables.Row(rows.get(index).stack().copyWithCount(count), chance, secretFlag == 1)); } case "reward_remove" -> { if (index < 0 || index >= rows.size()) throw new IOException("Choose a reward entry."); rows.remove(index); } default -> throw new IOException("Unknown reward action."); } Dungeons.rewardTables().save(dungeon, rows); Dungeons.parties().invalidateReady(); } catch (IllegalArgumentException e) { throw new IOException(e.getMessage(), e); } }
    /**
     * If the snapshot cannot be built, the player gets a chat message instead of a packet.
     */
    public static void send(ServerPlayer player, boolean open, String message) { try { PacketDistributor.sendToPlayer(player, new State(state(player, message), open)); } catch (IOException e) { player.sendSystemMessage(Component.literal("Dungeon list unavailable: " + e.getMessage())); } }
    /**
     * Wire format: NBT compound, then the open flag. A missing compound fails decoding through
     * requireNonNull.
     */
    public record State(CompoundTag data, boolean open) implements CustomPacketPayload { public static final Type<State> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("addungeons", "state")); public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = new StreamCodec<>() { public State decode(RegistryFriendlyByteBuf b) { return new State(Objects.requireNonNull(b.readNbt()), b.readBoolean()); } public void encode(RegistryFriendlyByteBuf b, State s) { b.writeNbt(s.data); b.writeBoolean(s.open); } }; public Type<State> type() { return TYPE; } }
    /**
     * Wire format is a single NBT compound, which must not be null.
     */
    public record CombatState(CompoundTag data) implements CustomPacketPayload { public static final Type<CombatState> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("addungeons", "combat")); public static final StreamCodec<RegistryFriendlyByteBuf, CombatState> CODEC = new StreamCodec<>() { public CombatState decode(RegistryFriendlyByteBuf b) { return new CombatState(Objects.requireNonNull(b.readNbt())); } public void encode(RegistryFriendlyByteBuf b, CombatState s) { b.writeNbt(s.data); } }; public Type<CombatState> type() { return TYPE; } }
    /**
     * The action string is capped at 16 characters and the value at 48. Longer strings fail to
     * encode or decode, and a 36-character UUID fits within the value limit.
     */
    public record Action(String action, String value) implements CustomPacketPayload { public static final Type<Action> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("addungeons", "action")); public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = new StreamCodec<>() { public Action decode(RegistryFriendlyByteBuf b) { return new Action(b.readUtf(16), b.readUtf(48)); } public void encode(RegistryFriendlyByteBuf b, Action a) { b.writeUtf(a.action, 16); b.writeUtf(a.value, 48); } }; public Type<Action> type() { return TYPE; } }
}
