/*
 * Records dungeon completion rewards in per-player NBT ledgers and moves them into player
 * inventories. Each completion is first written as a manifest under completions. settle turns each
 * member of a manifest into a claim in that player's ledger under players, skipping runs already
 * recorded, so the same manifest can be settled again at startup or through reconcile. deliver
 * moves a claim from pending to planned to delivered, keeping before and after inventory snapshots
 * so an interrupted delivery can be finished without giving items twice. complete, completeRolled,
 * deliver and hasCommittedCompletion first settle any manifest held in unfinishedSettlement.
 */
package com.raldaro.dungeons;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class RewardStore {
    /**
     * players mirrors the ledger files by owner and changes only after a successful write;
     * unfinishedSettlement is a manifest that has been written or found but not yet settled.
     */
    private final Path root; private final Clock clock; private final Supplier<DungeonSettings.Rules> rules; private final Map<UUID, CompoundTag> players = new HashMap<>(); private CompoundTag unfinishedSettlement;

    /**
     * Loads every ledger and then replays every manifest on disk; any invalid or misnamed file
     * throws, so no store is built from partial data.
     */
    public RewardStore(Path root, Clock clock, Supplier<DungeonSettings.Rules> rules) throws IOException {
        this.root = root; this.clock = clock; this.rules = rules;
        Files.createDirectories(root.resolve("players")); Files.createDirectories(root.resolve("completions"));
        try (var files = Files.list(root.resolve("players"))) {
            for (Path file : files.filter(path -> path.toString().endsWith(".nbt")).toList()) {
                CompoundTag data = RecoveryStore.read(file); validatePlayer(data); UUID owner = data.getUUID("Owner");
                // A ledger file must be named after its Owner UUID; otherwise another player's
                // ledger could be loaded under the wrong key.
                if (!file.getFileName().toString().equals(owner + ".nbt")) throw new IOException("Reward owner filename differs. Preserved.");
                players.put(owner, data);
            }
        }
        // Completion manifests left on disk are settled again; settling skips runs already in a ledger.
        try (var files = Files.list(root.resolve("completions"))) {
            // Sorting by group filename fixes the replay order, which matters for version 1
            // manifests, whose eligibility depends on claims already in the ledger.
            for (Path file : files.filter(path -> path.toString().endsWith(".nbt")).sorted().toList()) { CompoundTag manifest = RecoveryStore.read(file); validateManifest(manifest); if (!file.getFileName().toString().equals(manifest.getUUID("Group") + ".nbt")) throw new IOException("Completion filename differs. Preserved."); settle(manifest); }
        }
    }

    private static IOException invalid() { return new IOException("Unsupported reward data. Files preserved."); }
    /**
     * An empty list passes because it carries no element type; a missing key or a list of another
     * type fails.
     */
    private static boolean compounds(CompoundTag tag, String name) { return tag.get(name) instanceof ListTag list && (list.isEmpty() || list.getElementType() == Tag.TAG_COMPOUND); }
    private static void validatePlayer(CompoundTag data) throws IOException {
        // Version 1 ledgers hold iron and gold claims, and version 2 may also hold item claims;
        // Run must be unique within one ledger.
        if (data.getInt("Version") != 1 && data.getInt("Version") != 2 || !data.hasUUID("Owner") || !compounds(data, "Claims")) throw invalid(); Set<UUID> ids = new HashSet<>(); boolean planned = false;
        for (Tag entry : data.getList("Claims", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) entry; String state = c.getString("State");
            if (!c.hasUUID("Run") || !ids.add(c.getUUID("Run")) || !c.contains("Dungeon", Tag.TAG_STRING) || c.getString("Dungeon").isBlank() || !c.contains("Day", Tag.TAG_LONG) || !Set.of("pending", "planned", "delivered").contains(state) || !c.contains("Eligible", Tag.TAG_BYTE)) throw invalid();
            // A claim holds either an Items list or both Iron and Gold counts, each from 0 to 64.
            if (c.contains("Items")) validateItems(c); else if (!c.contains("Iron", Tag.TAG_INT) || !c.contains("Gold", Tag.TAG_INT) || c.getInt("Iron") < 0 || c.getInt("Iron") > 64 || c.getInt("Gold") < 0 || c.getInt("Gold") > 64) throw invalid();
            // At most one claim may be mid-delivery, and it must carry both inventory snapshots.
            if (state.equals("planned")) { if (planned || !compounds(c, "Before") || !compounds(c, "After")) throw invalid(); planned = true; }
        }
    }
    /**
     * Manifest versions are 1 (fixed iron and gold plus Limit), 2 (rolled items plus Limit) and 3
     * (rolled items, with eligibility fixed when written). Each manifest has 1 to 4 members with
     * distinct owners and runs.
     */
    private static void validateManifest(CompoundTag m) throws IOException {
        if (m.getInt("Version") < 1 || m.getInt("Version") > 3 || !m.hasUUID("Group") || !m.contains("Dungeon", Tag.TAG_STRING) || m.getString("Dungeon").isBlank() || !m.contains("Day", Tag.TAG_LONG) || (m.getInt("Version") < 3 && (!m.contains("Limit", Tag.TAG_INT) || m.getInt("Limit") < 0 || m.getInt("Limit") > 100)) || !compounds(m, "Members") || m.getList("Members", Tag.TAG_COMPOUND).isEmpty() || m.getList("Members", Tag.TAG_COMPOUND).size() > 4) throw invalid();
        // A version 1 manifest must give at least one iron ingot.
        if (m.getInt("Version") == 1 && (!m.contains("Iron", Tag.TAG_INT) || m.getInt("Iron") < 1 || m.getInt("Iron") > 64 || !m.contains("Gold", Tag.TAG_INT) || m.getInt("Gold") < 0 || m.getInt("Gold") > 64)) throw invalid();
        Set<UUID> owners = new HashSet<>(), runs = new HashSet<>();
        for (Tag entry : m.getList("Members", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) entry;
            if (!c.hasUUID("Owner") || !c.hasUUID("Run") || !owners.add(c.getUUID("Owner")) || !runs.add(c.getUUID("Run"))) throw invalid();
            if (m.getInt("Version") >= 2) {
                // From version 2, each member carries its own Items, an Eligible flag and at most
                // MAX_ROWS rolls.
                validateItems(c); if (!c.contains("Eligible", Tag.TAG_BYTE) || !compounds(c, "Rolls") || c.getList("Rolls", Tag.TAG_COMPOUND).size() > RewardTables.MAX_ROWS) throw invalid();
                Set<Integer> indices = new HashSet<>(); int hits = 0;
                for (Tag t : c.getList("Rolls", Tag.TAG_COMPOUND)) {
                    CompoundTag roll = (CompoundTag) t; int index = roll.getInt("Index"); int chance = roll.getInt("Chance"); int draw = roll.getInt("Draw");
                    // A roll hits when Draw is below Chance: with Chance 2500, Draw 1200 hits and
                    // Draw 2500 misses. Chance 10000 always hits because Draw is at most 9999, and
                    // Chance 0 never hits.
                    if (!roll.contains("Index", Tag.TAG_INT) || !roll.contains("Chance", Tag.TAG_INT) || !roll.contains("Draw", Tag.TAG_INT) || index < 0 || index >= RewardTables.MAX_ROWS || !indices.add(index) || chance < 0 || chance > 10000 || draw < 0 || draw >= 10000) throw invalid(); if (draw < chance) hits++;
                }
                // The stored items must match exactly the rolls that succeeded.
                if (hits != c.getList("Items", Tag.TAG_COMPOUND).size() || !c.getBoolean("Eligible") && !(c.getList("Items", Tag.TAG_COMPOUND).isEmpty() && c.getList("Rolls", Tag.TAG_COMPOUND).isEmpty())) throw invalid();
            }
        }
    }

    /**
     * Allows up to MAX_ROWS items, each with a non-blank id and a count from 1 to 64.
     */
    private static void validateItems(CompoundTag c) throws IOException {
        if (!compounds(c, "Items") || c.getList("Items", Tag.TAG_COMPOUND).size() > RewardTables.MAX_ROWS) throw invalid();
        for (Tag t : c.getList("Items", Tag.TAG_COMPOUND)) { CompoundTag item = (CompoundTag) t; if (!item.contains("id", Tag.TAG_STRING) || item.getString("id").isBlank() || !item.contains("count", Tag.TAG_INT) || item.getInt("count") < 1 || item.getInt("count") > 64) throw invalid(); }
    }
    /**
     * Returns the cached tag itself, so callers copy it before changing it, as settle and deliver
     * do. A new empty ledger is cached only once save stores it.
     */
    private CompoundTag ledger(UUID owner) {
        if (players.containsKey(owner)) return players.get(owner); CompoundTag data = new CompoundTag(); data.putInt("Version", 1); data.putUUID("Owner", owner); data.put("Claims", new ListTag()); return data;
    }
    /**
     * Validates before writing, so an invalid ledger is never written. On the first write that
     * raises a version 1 file to version 2, a one-time .v1-backup copy is kept and never
     * overwritten.
     */
    private void save(UUID owner, CompoundTag data) throws IOException {
        validatePlayer(data); Path file = root.resolve("players").resolve(owner + ".nbt");
        if (data.getInt("Version") == 2 && Files.isRegularFile(file) && RecoveryStore.read(file).getInt("Version") == 1) { Path backup = file.resolveSibling(file.getFileName() + ".v1-backup"); if (!Files.exists(backup)) Files.copy(file, backup); }
        // A copy is cached, so later edits to data do not change the cached ledger.
        RecoveryStore.write(file, data); players.put(owner, data.copy());
    }

    /**
     * Daily limit minus eligible claims for this dungeon today, floored at zero: a limit of 3 with
     * 5 used gives 0.
     */
    public int remaining(UUID owner, String dungeon) { long day = rules.get().day(clock.instant()); return Math.max(0, rules.get().dailyRewards() - used(ledger(owner), dungeon, day)); }
    /**
     * Only Eligible claims count, so ineligible runs use up no quota.
     */
    private static int used(CompoundTag ledger, String dungeon, long day) { int count = 0; for (Tag t : ledger.getList("Claims", Tag.TAG_COMPOUND)) { CompoundTag c = (CompoundTag) t; if (c.getBoolean("Eligible") && c.getLong("Day") == day && c.getString("Dungeon").equals(dungeon)) count++; } return count; }
    /**
     * Counts claims still pending or planned.
     */
    public int pending(UUID owner) { int count = 0; for (Tag t : ledger(owner).getList("Claims", Tag.TAG_COMPOUND)) if (!((CompoundTag) t).getString("State").equals("delivered")) count++; return count; }
    /**
     * Settles first so that a run whose manifest is still unsettled is reported.
     */
    public boolean hasCommittedCompletion(UUID owner, UUID run) throws IOException { reconcile(); return ledger(owner).getList("Claims", Tag.TAG_COMPOUND).stream().anyMatch(entry -> ((CompoundTag) entry).getUUID("Run").equals(run)); }

    /**
     * Writes a version 1 manifest with the current iron amount, gold only when secret, and the
     * current daily limit, then settles it. Each record must carry Owner and Run UUIDs.
     */
    public void complete(UUID group, String dungeon, boolean secret, Collection<CompoundTag> records) throws IOException {
        reconcile(); Path file = root.resolve("completions").resolve(group + ".nbt");
        // A manifest already on disk for this group is settled rather than replaced, so repeating
        // the call gives no second reward.
        if (Files.exists(file)) { CompoundTag m = RecoveryStore.read(file); validateManifest(m); unfinishedSettlement = m; reconcile(); return; }
        DungeonSettings.Rules r = rules.get(); CompoundTag m = new CompoundTag(); m.putInt("Version", 1); m.putUUID("Group", group); m.putString("Dungeon", dungeon); m.putLong("Day", r.day(clock.instant())); m.putInt("Limit", r.dailyRewards()); m.putInt("Iron", r.iron()); m.putInt("Gold", secret ? r.gold() : 0);
        ListTag members = new ListTag(); for (CompoundTag record : records) { CompoundTag c = new CompoundTag(); c.putUUID("Owner", record.getUUID("Owner")); c.putUUID("Run", record.getUUID("Run")); members.add(c); } m.put("Members", members); validateManifest(m);
        // If the write fails but a file exists, that file is queued so the next reconcile settles
        // it before the error propagates.
        try { RecoveryStore.write(file, m); } catch (IOException error) { if (Files.exists(file)) unfinishedSettlement = RecoveryStore.read(file); throw error; } unfinishedSettlement = m; reconcile();
    }

    /**
     * Writes a version 3 manifest whose eligibility and table rolls are fixed before writing, so
     * every replay gives the same items.
     */
    public void completeRolled(UUID group, String dungeon, boolean secret, Collection<CompoundTag> records, RewardTables tables) throws IOException {
        reconcile(); Path file = root.resolve("completions").resolve(group + ".nbt");
        if (Files.exists(file)) { CompoundTag m = RecoveryStore.read(file); validateManifest(m); unfinishedSettlement = m; reconcile(); return; }
        // The day comes from rules.day, as in complete and remaining.
        DungeonSettings.Rules r = rules.get(); long day = r.day(clock.instant()); CompoundTag m = new CompoundTag(); m.putInt("Version", 3); m.putUUID("Group", group); m.putString("Dungeon", dungeon); m.putLong("Day", day);
        // Draws run from 0 to 9999 to match chances stored in hundredths of a percent.
        RandomSource random = RandomSource.create();
        ListTag members = new ListTag();
        // A member is Eligible while their claims for this dungeon and day are under the daily
        // limit. An ineligible member rolls nothing and gets empty Items and Rolls.
        for (CompoundTag record : records) { UUID owner = record.getUUID("Owner"); boolean eligible = used(ledger(owner), dungeon, day) < r.dailyRewards(); CompoundTag c = eligible ? tables.roll(dungeon, secret, () -> random.nextInt(10_000)) : new CompoundTag(); if (!eligible) { c.put("Items", new ListTag()); c.put("Rolls", new ListTag()); } c.putUUID("Owner", owner); c.putUUID("Run", record.getUUID("Run")); c.putBoolean("Eligible", eligible); members.add(c); }
        m.put("Members", members); validateManifest(m);
        // As in complete, a manifest found on disk after a failed write is queued for the next
        // reconcile.
        try { RecoveryStore.write(file, m); } catch (IOException e) { if (Files.exists(file)) unfinishedSettlement = RecoveryStore.read(file); throw e; }
        unfinishedSettlement = m; reconcile();
    }

    /**
     * The held manifest is cleared only after settling succeeds, so after a failure the next call
     * retries it.
     */
    public void reconcile() throws IOException {
        if (unfinishedSettlement == null) return; validateManifest(unfinishedSettlement); settle(unfinishedSettlement); unfinishedSettlement = null;
    }
    /**
     * Each member is saved separately; if a later member fails, a replay skips the members whose
     * runs are already in their ledgers.
     */
    private void settle(CompoundTag manifest) throws IOException {
        for (Tag entry : manifest.getList("Members", Tag.TAG_COMPOUND)) {
            CompoundTag member = (CompoundTag) entry; UUID owner = member.getUUID("Owner"); UUID run = member.getUUID("Run"); CompoundTag data = ledger(owner).copy(); ListTag claims = data.getList("Claims", Tag.TAG_COMPOUND);
            if (claims.stream().anyMatch(t -> ((CompoundTag) t).getUUID("Run").equals(run))) continue;
            // A version 1 manifest decides eligibility at settle time. With Limit 2 and two
            // eligible claims already recorded for that dungeon and day, used returns 2, which is
            // not below 2, so the claim gets Iron 0 and Gold 0.
            boolean rolled = manifest.getInt("Version") >= 2; boolean eligible = rolled ? member.getBoolean("Eligible") : used(data, manifest.getString("Dungeon"), manifest.getLong("Day")) < manifest.getInt("Limit");
            CompoundTag c = new CompoundTag(); c.putUUID("Run", run); c.putString("Dungeon", manifest.getString("Dungeon")); c.putLong("Day", manifest.getLong("Day")); c.putBoolean("Eligible", eligible);
            // Adding an item claim raises the ledger to version 2, which makes save keep the
            // version 1 backup.
            if (rolled) { data.putInt("Version", 2); c.put("Items", member.getList("Items", Tag.TAG_COMPOUND).copy()); }
            else { c.putInt("Iron", eligible ? manifest.getInt("Iron") : 0); c.putInt("Gold", eligible ? manifest.getInt("Gold") : 0); }
            // A claim with nothing to give, or an ineligible one, is marked delivered at once.
            boolean hasItems = rolled ? !c.getList("Items", Tag.TAG_COMPOUND).isEmpty() : c.getInt("Iron") + c.getInt("Gold") > 0;
            c.putString("State", eligible && hasItems ? "pending" : "delivered"); claims.add(c); save(owner, data);
        }
    }
    /**
     * Runs only while the player has just their own inventory open and an empty cursor; otherwise
     * it returns and leaves every claim as it is.
     */
    public void deliver(ServerPlayer player) throws IOException {
        reconcile(); if (player.containerMenu != player.inventoryMenu || !player.inventoryMenu.getCarried().isEmpty()) return; UUID owner = player.getUUID();
        // The ledger is read again on each pass because save replaces the cached tag.
        for (int i = 0; i < ledger(owner).getList("Claims", Tag.TAG_COMPOUND).size(); i++) {
        CompoundTag data = ledger(owner).copy(); CompoundTag claim = data.getList("Claims", Tag.TAG_COMPOUND).getCompound(i); if (claim.getString("State").equals("delivered")) continue; UUID run = claim.getUUID("Run");
        if (claim.getString("State").equals("pending")) {
            // Simulate the delivery on a copy of the inventory; stop if anything would not fit.
            net.minecraft.world.entity.player.Inventory copy = new net.minecraft.world.entity.player.Inventory(player); ListTag before = player.getInventory().save(new ListTag()); copy.load(before.copy()); List<ItemStack> items = new java.util.ArrayList<>();
            if (claim.contains("Items")) for (Tag t : claim.getList("Items", Tag.TAG_COMPOUND)) items.add(RewardTables.parse(player.registryAccess(), (CompoundTag) t)); else { if (claim.getInt("Iron") > 0) items.add(new ItemStack(Items.IRON_INGOT, claim.getInt("Iron"))); if (claim.getInt("Gold") > 0) items.add(new ItemStack(Items.GOLD_INGOT, claim.getInt("Gold"))); }
            // add shrinks each stack as it places items, so a leftover stack means the reward does
            // not fully fit. The method then returns, leaving this claim and every later claim
            // pending.
            for (ItemStack item : items) if (!copy.add(item) || !item.isEmpty()) return;
            // The planned state and both snapshots are written before the real inventory changes,
            // so a crash after this point can resume from the snapshots.
            claim.put("Before", before); claim.put("After", copy.save(new ListTag())); claim.putString("State", "planned"); save(owner, data);
        }
        // Both snapshots must parse to valid stacks before either one is compared or loaded.
        CompoundTag receipt = player.getPersistentData(); validateInventory(player, claim.getList("Before", Tag.TAG_COMPOUND)); validateInventory(player, claim.getList("After", Tag.TAG_COMPOUND));
        // The receipt on the player marks a run whose inventory was already swapped in.
        if (!receipt.hasUUID("addungeons_reward") || !receipt.getUUID("addungeons_reward").equals(run)) {
            // The swap happens only if the inventory still equals Before; otherwise it throws and
            // the claim stays planned. The receipt is set right after the load, so a repeated
            // attempt does not swap again.
            if (!player.getInventory().save(new ListTag()).equals(claim.getList("Before", Tag.TAG_COMPOUND))) throw new IOException("Reward inventory changed during an unfinished delivery. Ledger preserved for recovery."); player.getInventory().load(claim.getList("After", Tag.TAG_COMPOUND)); receipt.putUUID("addungeons_reward", run);
        }
        // The player's data, with the receipt, is saved before the claim is marked delivered and
        // its snapshots are dropped.
        DungeonService.savePlayer(player); claim.putString("State", "delivered"); claim.remove("Before"); claim.remove("After"); save(owner, data); player.inventoryMenu.broadcastChanges();
        }
    }
    /**
     * Accepts each slot at most once and only slots 0 to 35, 100 to 103 and 150, read unsigned.
     * Every entry must parse to a non-empty stack.
     */
    private static void validateInventory(ServerPlayer player, ListTag items) throws IOException {
        Set<Integer> slots = new HashSet<>(); for (Tag t : items) { CompoundTag item = (CompoundTag) t; int slot = item.getByte("Slot") & 255; if ((slot < 36 || slot >= 100 && slot <= 103 || slot == 150) && slots.add(slot)) { try { if (ItemStack.parse(player.registryAccess(), item).orElseThrow().isEmpty()) throw invalid(); } catch (RuntimeException error) { throw new IOException("A reward delivery contains unsupported stored items. Ledger preserved.", error); } } else throw invalid(); }
    }
}
