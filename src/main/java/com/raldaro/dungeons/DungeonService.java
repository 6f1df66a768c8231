/*
 * Runs instanced dungeon visits for parties of players. Entry checks each player, captures their
 * equipment, builds a room in a store-allocated cell and writes one recovery record per member
 * before it clears anyone, then starts cinematic teleports. All members of a party share one
 * Session, stored under each member's UUID. The per-player tick moves that Session from waiting
 * for arrivals to puzzle play. Every way out goes through endRun and restoreOne, which send the
 * player home, restore equipment and then drop the record. internalTravel marks teleports the
 * service makes itself so canTravel lets them through, and fail disconnects a player while keeping
 * their record.
 */
package com.raldaro.dungeons;

import com.raldaro.cinematicteleport.CinematicTeleport;
import com.raldaro.cinematicteleport.TeleportService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.EventHooks;

public final class DungeonService {
    /**
     * ENTERING lasts until every member has arrived. FAILED is set only while rebuild runs and
     * freezes all members. RECOVERING is set once restoration starts, and a later tick in that
     * phase retries it.
     */
    public enum Phase { ENTERING, PLAYING, RECOVERING, FAILED }

    /**
     * One instance is shared by the whole party and mapped under every member's UUID, so a change
     * made on one member's tick is seen by all of them.
     */
    public static final class Session {
        public final TestRoom room;
        public Phase phase = Phase.ENTERING;
        public boolean solved, secret;
        /**
         * rotationTicks counts consecutive advancing ticks with the goal powered, and 40 are
         * needed. stage counts the vault gates opened so far, and the vault is solved at 3.
         */
        public int rotationTicks, stage;
        int age;
        /**
         * Insertion order matters: the first key is treated as the party leader in reset.
         */
        final LinkedHashMap<UUID, ServerPlayer> members = new LinkedHashMap<>();
        final Set<UUID> arrived = new HashSet<>();
        /**
         * Counts ticks spent in ENTERING for each member. More than 700 without an outcome ends
         * the run.
         */
        final Map<UUID, Integer> arrivalAge = new HashMap<>();
        UUID group = UUID.randomUUID();
        String dungeon;
        /**
         * Game time never equals Long.MIN_VALUE, so the first tick after entry or rebuild always
         * advances the puzzle.
         */
        long puzzleTick = Long.MIN_VALUE;
        /**
         * Set while endRun restores members, so a nested endRun on the same session returns at
         * once instead of restoring twice.
         */
        boolean closing;
        final InstanceCombat combat = new InstanceCombat(this);
        final FoundryRun foundry;
        Session(TestRoom room) {
            this.room = room;
            // Null for every non-foundry room. Many branches below test this to choose foundry
            // behaviour.
            foundry = room.foundry ? new FoundryRun(this) : null;
        }
    }
    private final MinecraftServer server;
    private final RecoveryStore store;
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Result of each player's cinematic teleport. It is kept only while the player has a pending
     * record, and the ENTERING tick consumes it.
     */
    private final Map<UUID, Boolean> outcomes = new HashMap<>();
    /**
     * internalTravel holds players while the service itself moves them or changes their game mode.
     * failed holds players disconnected by fail; tick ignores them until login or a successful
     * restore removes them.
     */
    private final Set<UUID> internalTravel = new HashSet<>(), failed = new HashSet<>();

    public DungeonService(MinecraftServer server, RecoveryStore store) { this.server = server; this.store = store; }
    public RecoveryStore store() { return store; }
    public Session session(UUID id) { return sessions.get(id); }
    /**
     * A player is locked exactly while the store holds a pending recovery record for them.
     */
    public boolean locked(UUID id) { return store.pending(id) != null; }
    public boolean internal(UUID id) { return internalTravel.contains(id); }
    public boolean downed(UUID id) { Session s = sessions.get(id); return s != null && s.combat.downed(id); }
    public boolean frozen(UUID id) { Session s = sessions.get(id); return s != null && (s.phase == Phase.FAILED || s.combat.frozen(id)); }
    public int reviveProgress(UUID id) { Session s = sessions.get(id); return s == null ? 0 : s.combat.progress(id); }
    public CompoundTag combatState(ServerPlayer player) {
        Session s = sessions.get(player.getUUID());
        return s == null ? new CompoundTag() : s.combat.state(player);
    }
    /**
     * During play, a knockout is handed to combat as a downed state. Before play or during
     * recovery it ends the whole run with belongings restored. In FAILED it is ignored, because
     * rebuild is resetting the room.
     */
    public void knockedOut(ServerPlayer player) throws IOException {
        Session s = sessions.get(player.getUUID());
        if (s != null && s.phase == Phase.PLAYING) s.combat.down(player);
        else if (s != null && s.phase != Phase.FAILED) leave(player, "Dungeon entry interrupted. Belongings restored.");
    }
    public void tickRuns() {
        // Iterates a copy because ending a run removes map entries. Members share one Session
        // object, so the set holds it once and it ticks once per call. An exception ends that
        // session's run and is logged, with any cleanup error attached as suppressed.
        for (Session session : new HashSet<>(sessions.values())) try { session.combat.tick(); if (session.foundry != null) session.foundry.tick(); } catch (Exception e) {
            try { endRun(session, "Instance restart interrupted. Belongings restored."); } catch (Exception inner) { e.addSuppressed(inner); }
            Dungeons.LOG.error("Instance combat interrupted; unresolved recovery records preserved.", e);
        }
    }
    void inRun(ServerPlayer player, Runnable action) {
        // The finally clears the mark even if the action throws, so the player never keeps
        // unlimited travel permission.
        internalTravel.add(player.getUUID()); try { action.run(); } finally { internalTravel.remove(player.getUUID()); }
    }

    /**
     * Outcomes for players without a pending record are dropped, because no run is waiting for
     * them.
     */
    public void cinematicEnded(UUID id, boolean success) { if (locked(id)) outcomes.put(id, success); }
    public void enter(ServerPlayer player) throws IOException { enter(player, "prototype"); }
    public void enter(ServerPlayer player, String templateId) throws IOException { enterGroup(List.of(player), templateId); }

    public void enterGroup(List<ServerPlayer> players, String templateId) throws IOException {
        // A party needs one to partySize players, all distinct. Example: two entries for the same
        // player give a distinct count of 1 against a size of 2 and are rejected.
        if (players.isEmpty() || players.size() > Dungeons.settings().rules().partySize()
                || players.stream().map(Entity::getUUID).distinct().count() != players.size()) throw new IOException("Invalid party size or duplicate player.");
        Map<UUID, CompoundTag> snapshots = new LinkedHashMap<>();
        for (ServerPlayer player : players) {
            UUID id = player.getUUID();
            if (locked(id)) throw new IOException(player.getGameProfile().getName() + " has an unresolved run.");
            // Queued rewards are delivered before the snapshot so they end up in the saved
            // belongings. If delivery fails, the player is disconnected and entry stops.
            try { Dungeons.rewards().deliver(player); } catch (IOException error) {
                fail(player, error);
                throw error;
            }
            if (ModList.get().isLoaded("carryon") && CarryOnCompat.carrying(player))
                throw new IOException("Put down carried blocks, entities or players before entry.");
            // Any player who is airborne, mounted, in water, in creative or spectator mode,
            // already in the dungeon dimension or mid-teleport blocks entry for the whole party.
            if (!player.isAlive() || player.isSpectator() || player.isCreative() || player.isPassenger()
                    || player.isSleeping() || !player.onGround() || player.isInWaterOrBubble() || player.isFallFlying()
                    || player.serverLevel().dimension().equals(TestRoom.DIMENSION)
                    || CinematicTeleport.TELEPORTS.active(id))
                throw new IOException(player.getGameProfile().getName() + ": stand on dry ground in survival or adventure mode before entry.");
            // The snapshot is taken only after every check on this player passes and before
            // anything changes them.
            snapshots.put(id, EquipmentSnapshot.capture(player));
        }

        int cell = store.allocate();
        // Two builtin ids and "prototype" pick fixed rooms. Any other id is looked up in the
        // template registry.
        TestRoom room = templateId.equals("builtin:brassheart_foundry") ? TestRoom.foundry(server, cell)
                : templateId.equals("builtin:clockwork_vault") ? TestRoom.vault(server, cell)
                : templateId.equals("prototype") ? new TestRoom(server, cell) : new TestRoom(server, cell, Dungeons.templates().get(templateId));
        try {
            room.build();
            // Every destination is checked before any record exists, so a failure here only needs
            // the room cleaned up.
            for (ServerPlayer p : players) { String e = TeleportService.validateDestination(p, room.level, room.arrival()); if (e != null) throw new IOException(e); }
        } catch (Exception error) {
            try { room.clean(); } catch (Exception cleanup) { error.addSuppressed(cleanup); }
            throw new IOException("Could not prepare dungeon: " + error.getMessage(), error);
        }
        Session session = new Session(room); session.dungeon = templateId; players.forEach(p -> session.members.put(p.getUUID(), p));
        // Records are written for all members before anyone is cleared. From this point any
        // failure leaves a record that can restore the player.
        try {
            for (ServerPlayer player : players) {
                UUID id = player.getUUID(); CompoundTag record = new CompoundTag();
                // Run is new for each member, while Group is shared. Completion and restore
                // markers use the Run value.
                record.putInt("Version", 1); record.putUUID("Owner", id); record.putUUID("Run", UUID.randomUUID());
                record.putUUID("Group", session.group); record.putBoolean("Complete", false); record.putInt("Cell", cell);
                record.put("Snapshot", snapshots.get(id)); record.put("Room", room.layout.save());
                record.putBoolean("CustomRoom", room.custom); record.putString("Template", templateId); store.begin(record); sessions.put(id, session);
            }
            for (ServerPlayer player : players) {
                // The game-mode change is marked internal so the service's own listeners treat it
                // as part of the run.
                EquipmentSnapshot.clear(player); internalTravel.add(player.getUUID());
                try { player.setGameMode(GameType.SURVIVAL); } finally { internalTravel.remove(player.getUUID()); }
                player.setHealth(player.getMaxHealth()); player.getFoodData().setFoodLevel(20); player.getFoodData().setSaturation(5.0F);
                // The cleared, healed state is saved to disk at once, so a crash cannot bring back
                // the items that were just removed.
                player.clearFire(); savePlayer(player);
            }
            for (ServerPlayer player : players) {
                // A non-null result is an error message from the teleport service.
                String e = CinematicTeleport.TELEPORTS.begin(player, room.level, room.arrival()); if (e != null) throw new IOException(e);
                player.sendSystemMessage(Component.literal("Preparing your dungeon. Everyone must arrive before gameplay starts."));
            }
        } catch (Exception error) {
            // If no member got a record, only the room is removed. Otherwise endRun restores every
            // member who has a record; restoreOne skips the rest.
            if (players.stream().noneMatch(p -> locked(p.getUUID()))) room.clean();
            else endRun(session, "Entry cancelled. Your belongings have been restored.");
            throw new IOException("Dungeon entry cancelled: " + error.getMessage(), error);
        }
    }

    /**
     * The player must have a session here. Foundry rooms use their own kit; others get a wrench in
     * slot 0, two shafts in slot 1 only outside adventure rooms, and eight bread in slot 2.
     */
    private void kit(ServerPlayer player) {
        if (sessions.get(player.getUUID()).room.foundry) { FoundryRun.kit(player); return; }
        player.getInventory().setItem(0, TestRoom.item("create:wrench", 1));
        if (!sessions.get(player.getUUID()).room.adventure) player.getInventory().setItem(1, TestRoom.item("create:shaft", 2));
        player.getInventory().setItem(2, new ItemStack(Items.BREAD, 8)); player.getInventory().selected = 0; player.inventoryMenu.broadcastChanges();
    }

    public void reset(ServerPlayer player) throws IOException {
        Session session = sessions.get(player.getUUID());
        if (session == null || session.phase != Phase.PLAYING) throw new IOException("Finish arriving before resetting the puzzle.");
        // Only the first member added can reset. A failed rebuild ends the run for the whole
        // party.
        if (!session.members.keySet().iterator().next().equals(player.getUUID())) throw new IOException("Only the party leader can reset the shared puzzle.");
        try { rebuild(session, false); }
        catch (Exception error) { endRun(session, "Reset interrupted. The party run ended safely."); throw new IOException("Could not reset the shared puzzle.", error); }
    }

    void rebuild(Session session) throws IOException { rebuild(session, true); }

    private void rebuild(Session session, boolean afterFailure) throws IOException {
        // After a failure, a foundry run that has reached its checkpoint retries from there
        // instead of rebuilding.
        if (afterFailure && session.foundry != null && session.foundry.checkpoint) { session.foundry.retry(); return; }
        // Downed state is read before combat.clear erases it, so those members can still be healed
        // below.
        Set<UUID> downedBefore = new HashSet<>(); for (ServerPlayer member : session.members.values()) if (session.combat.downed(member.getUUID())) downedBefore.add(member.getUUID());
        // FAILED makes every member frozen while the room is rebuilt and they are moved.
        session.phase = Phase.FAILED; session.combat.clear();
        for (ServerPlayer member : session.members.values()) EquipmentSnapshot.clear(member);
        session.room.build(); session.solved = false; session.rotationTicks = 0; session.stage = 0; session.secret = false;
        if (session.foundry != null) { session.foundry.checkpoint = false; session.foundry.started = false; session.foundry.bossId = null; session.foundry.defeated = null; }
        for (ServerPlayer member : session.members.values()) {
            internalTravel.add(member.getUUID());
            try { Vec3 arrival = session.room.arrival(); member.teleportTo(session.room.level, arrival.x, arrival.y, arrival.z, 0, 0); }
            finally { internalTravel.remove(member.getUUID()); }
            // A manual reset heals only members who were downed. A rebuild after failure heals
            // everyone.
            if (afterFailure || downedBefore.contains(member.getUUID())) {
                member.setHealth(member.getMaxHealth()); member.clearFire();
                member.getFoodData().setFoodLevel(20); member.getFoodData().setSaturation(5.0F);
            }
            // Clearing fall distance and momentum stops the teleport from causing fall damage.
            member.fallDistance = 0; member.setDeltaMovement(Vec3.ZERO); kit(member); savePlayer(member);
            member.sendSystemMessage(Component.literal("Puzzle and supplies reset for everyone. Stored belongings are unchanged."));
        }
        session.phase = Phase.PLAYING; session.puzzleTick = Long.MIN_VALUE;
    }

    public void leave(ServerPlayer player, String message) throws IOException {
        Session session = sessions.get(player.getUUID());
        // Without a session, for example after a restart, the player is restored straight from
        // their record.
        if (session == null) { restoreOne(player, message); return; }
        // Replaces the stored player object for this UUID, which can change after a reconnect,
        // while keeping their place in the order.
        session.members.put(player.getUUID(), player);
        endRun(session, message);
    }

    /**
     * Ending one member's run ends it for the whole party. Each member is tried; a failing member
     * is disconnected, the loop goes on, and the first failure is rethrown at the end.
     */
    private void endRun(Session session, String message) throws IOException {
        if (session.closing) return;
        session.closing = true;
        session.phase = Phase.RECOVERING;
        IOException failure = null;
        for (ServerPlayer member : List.copyOf(session.members.values())) try { restoreOne(member, message); }
        catch (Exception error) { if (failure == null) failure = new IOException("A member still needs recovery. Journals preserved.", error); try { fail(member, error); } catch (RuntimeException disconnectFailure) { error.addSuppressed(disconnectFailure); } }
        session.closing = false;
        if (failure != null) throw failure;
    }

    private void restoreOne(ServerPlayer player, String message) throws IOException {
        // Does nothing for a player with no pending record, so repeated calls are harmless.
        UUID id = player.getUUID(); CompoundTag record = store.pending(id); if (record == null) return;
        Session session = sessions.get(id);
        // Rebuilds a session from the saved room layout so the cell can still be cleaned up.
        if (session == null) { session = new Session(TestRoom.recovery(server, record)); session.members.put(id, player); sessions.put(id, session); }
        session.phase = Phase.RECOVERING;
        session.combat.release(player);
        CinematicTeleport.TELEPORTS.cancel(player);
        outcomes.remove(id);
        CompoundTag snapshot = record.getCompound("Snapshot");
        // Validation runs before anything changes, so a bad snapshot throws while the record and
        // player are untouched.
        EquipmentSnapshot.validate(player, snapshot);
        // Finished runs return to the overworld completion spot. Others return to the saved
        // dimension, position and facing.
        boolean completed = Dungeons.rewards().hasCommittedCompletion(id, record.getUUID("Run"));
        ServerLevel home = completed ? server.overworld() : server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(snapshot.getString("Dimension"))));
        if (home == null) throw new IOException("Your original dimension is unavailable. Recovery preserved.");
        Vec3 target = completed ? CompletionReturn.find(player, home) : new Vec3(snapshot.getDouble("X"),
                snapshot.getDouble("Y"), snapshot.getDouble("Z"));
        String unsafe = TeleportService.validateDestination(player, home, target);
        if (unsafe != null) throw new IOException("Your return position is unsafe: " + unsafe + " Recovery preserved.");
        internalTravel.add(id);
        try {
            player.stopRiding();
            EquipmentSnapshot.clear(player);
            player.teleportTo(home, target.x, target.y, target.z, completed ? home.getSharedSpawnAngle()
                    : snapshot.getFloat("Yaw"), completed ? 0 : snapshot.getFloat("Pitch"));
            // The teleport counts only if the player is in the target level and within 0.1 blocks
            // of the target, since 0.01 is that distance squared.
            if (player.serverLevel() != home || player.position().distanceToSqr(target) > 0.01)
                throw new IOException("Return travel did not finish. Recovery preserved.");
            EquipmentSnapshot.restore(player, snapshot);
        // The run marker and save come before store.complete, so a crash before completion leaves
        // the record pending.
        player.getPersistentData().putUUID("addungeons_restored", record.getUUID("Run")); savePlayer(player);
        // Never delete a cell still owned by another party.
        if (store.pending().stream().noneMatch(other -> other.getInt("Cell") == record.getInt("Cell") && !other.getUUID("Owner").equals(id)))
            session.room.clean();
        store.complete(id);
        } finally { internalTravel.remove(id); }
        // The session entry is removed only after the record is completed. Queued rewards are
        // delivered once the player is home.
        sessions.remove(id); failed.remove(id); Dungeons.rewards().deliver(player);
        player.sendSystemMessage(Component.literal(message));
    }

    public void recoverOnLogin(ServerPlayer player) {
        // Logging in gives a previously failed player another restore attempt.
        failed.remove(player.getUUID());
        if (locked(player.getUUID()))
            try { leave(player, "Your interrupted dungeon ended. Your belongings have been restored."); }
            catch (Exception error) { fail(player, error); }
        else if (player.serverLevel().dimension().equals(TestRoom.DIMENSION)) {
            // A player found in the dungeon dimension without a record is sent to the overworld
            // spawn, centred on the block.
            BlockPos spawn = server.overworld().getSharedSpawnPos();
            internalTravel.add(player.getUUID());
            try { player.teleportTo(server.overworld(), spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0); }
            finally { internalTravel.remove(player.getUUID()); }
        }
        // Do not reward players while restoration is still unresolved.
        if (!locked(player.getUUID())) try { Dungeons.rewards().deliver(player); }
            catch (Exception error) { fail(player, error); }
    }

    public void tick(ServerPlayer player) {
        // Failed players get no ticks until login or a restore clears the flag.
        UUID id = player.getUUID(); if (failed.contains(id)) return;
        Session session = sessions.get(id);
        if (session == null) {
            // Periodically deliver queued rewards outside of a run.
            if (player.serverLevel().getGameTime() % 100 == 0)
                try { Dungeons.rewards().deliver(player); } catch (Exception error) { fail(player, error); }
            return;
        }
        try {
            session.age++;
            // A session left in RECOVERING retries restoration on this member's next tick.
            if (session.phase == Phase.RECOVERING) { leave(player, "Your belongings have been restored."); return; }
            if (session.phase == Phase.FAILED || frozen(id)) return;
            if (session.phase == Phase.ENTERING) {
                if (!session.arrived.contains(id)) {
                    // merge returns the new count, starting at 1 on the first ENTERING tick.
                    int age = session.arrivalAge.merge(id, 1, Integer::sum);
                    Boolean success = outcomes.remove(id);
                    if (success != null) {
                        // Arrival needs a successful outcome, the room's level, and a spot within
                        // 0.5 blocks of the arrival point, since 0.25 is that distance squared.
                        if (!success || player.serverLevel() != session.room.level || !(player.position().distanceToSqr(session.room.arrival()) < 0.25)) {
                            leave(player, "Party arrival was interrupted. Belongings restored."); return;
                        }
                        session.arrived.add(id);
                    } else if (!CinematicTeleport.TELEPORTS.active(id) || age > 700) {
                        leave(player, "Party arrival timed out. Belongings restored."); return;
                    }
                }
                // The first member tick that sees every member arrived starts play and kits the
                // whole party.
                if (session.arrived.size() == session.members.size()) {
                    session.phase = Phase.PLAYING;
                    for (ServerPlayer member : session.members.values()) {
                        kit(member); member.sendSystemMessage(Component.literal(
                                session.foundry != null ? "The abandoned foundry lies ahead." : session.room.adventure ? ClockworkVault.OBJECTIVES.getFirst()
                                        : "Power the marked speedometer for two seconds, then use the green completion marker."));
                    }
                } else if (session.arrived.contains(id)) {
                    // Members who have arrived are held at the arrival point, keeping their
                    // facing, until the rest of the party arrives.
                    internalTravel.add(id);
                    try { Vec3 arrival = session.room.arrival(); player.teleportTo(session.room.level, arrival.x, arrival.y, arrival.z, player.getYRot(), player.getXRot()); player.setDeltaMovement(Vec3.ZERO); }
                    finally { internalTravel.remove(id); }
                }
                return;
            }
            // A true result means the foundry handled this tick, so none of the checks below run.
            if (session.foundry != null && session.foundry.playerTick(player)) return;
            if (player.serverLevel() != session.room.level || !session.room.contains(player.position())) { leave(player, "You left the dungeon boundary. Your belongings have been restored."); return; }
            // Non-custom rooms close any open screen except the player's inventory and chest
            // menus.
            if (!session.room.custom && player.containerMenu != player.inventoryMenu && !(player.containerMenu instanceof ChestMenu)) { player.closeContainer(); }
            if (session.room.adventure && !session.secret && player.blockPosition().below().equals(ClockworkVault.secret(session.room))) { session.secret = true; session.members.values().forEach(p -> p.sendSystemMessage(Component.literal("Hidden seal found. Optional objective earned for the party."))); }
            // Puzzle progress runs once per game tick for the party. Example: two members ticking
            // at time 500 both read an old puzzleTick; the first sets it to 500 and advances, the
            // second sees 500 and does not.
            boolean advance = session.members.size() == 1 || session.puzzleTick != session.room.level.getGameTime();
            if (advance) session.puzzleTick = session.room.level.getGameTime();
            // Foundry runs handle their own goals, so they skip the puzzle and the exit and finish
            // checks.
            if (session.foundry != null) return;
            if (session.room.adventure && advance) tickAdventure(player, session);
            else if (!session.room.adventure && !session.solved && advance) {
                // Any tick without rotation sets the count back to 0, so 40 consecutive advancing
                // ticks are needed.
                session.rotationTicks = session.room.rotating() ? session.rotationTicks + 1 : 0;
                if (session.rotationTicks >= 40) {
                    session.solved = true;
                    session.members.values().forEach(p -> p.sendSystemMessage(Component.literal("Rotation reached the speedometer. Walk onto the completion marker to complete.")));
                }
            }
            BlockPos floor = player.blockPosition().below();
            // Standing on the exit ends the run for the whole party, not just this player.
            if (floor.equals(session.room.exit())) leave(player, "Dungeon left. Your belongings have been restored.");
            else if (session.solved && floor.equals(session.room.finish())) finish(session);
        } catch (Exception error) { fail(player, error); }
    }

    void finish(Session session) throws IOException {
        // Records are collected before endRun, because restoring a member completes and removes
        // their record.
        List<CompoundTag> records = session.members.keySet().stream().map(store::pending).filter(Objects::nonNull).toList();
        Dungeons.rewards().completeRolled(session.group, session.dungeon, session.secret, records, Dungeons.rewardTables());
        endRun(session, "Dungeon complete. Belongings restored. Rewards delivered or queued if your inventory is full.");
    }

    private void tickAdventure(ServerPlayer player, Session session) {
        if (session.solved) return;
        // Only the current stage's drive counts, and power must hold for 40 consecutive advancing
        // ticks.
        session.rotationTicks = ClockworkVault.powered(session.room, session.stage) ? session.rotationTicks + 1 : 0;
        if (session.rotationTicks < 40) return;
        // Example: at stage 0, 40 powered ticks open gate 0 and set stage to 1. The message then
        // shows objective 1. At stage 3 the vault is solved.
        ClockworkVault.gate(session.room, session.stage, true); session.stage++; session.rotationTicks = 0; session.solved = session.stage == 3;
        String message = session.solved ? "All three drives restored. Walk onto the green completion marker."
                : "Passage opened. " + ClockworkVault.OBJECTIVES.get(session.stage);
        session.members.values().forEach(p -> p.sendSystemMessage(Component.literal(message)));
    }

    public boolean canTravel(ServerPlayer player, ServerLevel destination, Vec3 target) {
        // Travel the service makes itself is always allowed.
        UUID id = player.getUUID(); if (internal(id)) return true;
        Session session = sessions.get(id);
        if (session != null && session.foundry != null && destination == session.room.level && session.foundry.travel(player, target)) return true;
        // Inside a session, other travel is allowed only during ENTERING to the arrival point,
        // within about 0.03 blocks. Outside a session, any destination outside the dungeon
        // dimension is allowed.
        if (session != null) return session.phase == Phase.ENTERING && destination == session.room.level && target.distanceToSqr(session.room.arrival()) < .001;
        return !destination.dimension().equals(TestRoom.DIMENSION);
    }

    public void fail(ServerPlayer player, Throwable error) {
        // The pending record is left as it is. Marking the player failed stops ticks from touching
        // them after the disconnect.
        failed.add(player.getUUID()); Dungeons.LOG.error("Dungeon recovery is pending for {}. Journal preserved, player disconnected to prevent further inventory changes.", player.getUUID(), error);
        player.connection.disconnect(Component.literal("Dungeon recovery needs attention. Your saved belongings are preserved. Contact the server operator before rejoining."));
    }

    /**
     * Only players with a pending record who have not already failed are restored. A failure
     * disconnects that player and the loop goes on.
     */
    public void shutdown() { for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) if (locked(player.getUUID()) && !failed.contains(player.getUUID())) try { leave(player, "Dungeon ended for server shutdown."); } catch (Exception error) { fail(player, error); } }

    /**
     * Writes the player's data to their playerdata file, reads it back and compares it. The saving
     * event fires only after the read-back matches, so a mismatch throws before listeners act.
     */
    public static void savePlayer(ServerPlayer player) throws IOException {
        CompoundTag tag = player.saveWithoutId(new CompoundTag());
        Path path = player.getServer().getWorldPath(LevelResource.PLAYER_DATA_DIR)
                .resolve(player.getStringUUID() + ".dat");
        RecoveryStore.write(path, tag);
        if (!RecoveryStore.read(path).equals(tag)) throw new IOException("Durable player save verification failed");
        EventHooks.firePlayerSavingEvent(player, path.getParent().toFile(), player.getStringUUID());
    }
}
