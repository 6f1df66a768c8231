/*
 * Keeps loot tables of item rows with drop chances for each dungeon, loaded from one NBT file and
 * rewritten whole on each save. rows falls back to built-in defaults for dungeons without a saved
 * table. roll gives each usable row one draw and returns both the hits and every draw, which
 * RewardStore writes into manifests and checks again when they are read. revisions counts saves
 * per dungeon only while the process runs.
 */
package com.raldaro.dungeons;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class RewardTables {
    /**
     * Also limits item and roll lists in RewardStore ledgers and manifests.
     */
    public static final int MAX_ROWS = 32;
    // Chances are stored in hundredths of a percent, 10000 meaning certain.
    public record Row(ItemStack stack, int chance, boolean secret) {
        /**
         * The stack is copied on construction and on access, so callers cannot change a stored
         * row. The count must fit both 64 and the item's own maximum stack size.
         */
        public Row { stack = stack.copy(); if (stack.isEmpty() || stack.getCount() < 1 || stack.getCount() > Math.min(64, stack.getMaxStackSize()) || chance < 0 || chance > 10_000) throw new IllegalArgumentException("Use a valid item quantity and a chance from 0 to 100%."); }
        public ItemStack stack() { return stack.copy(); }
    }

    private final java.nio.file.Path file;
    private final HolderLookup.Provider registry;
    private final Supplier<DungeonSettings.Rules> rules;
    /**
     * The sorted map keeps tables in a stable id order in the saved file.
     */
    private final Map<String, List<Row>> tables = new TreeMap<>();
    private final Map<String, Integer> revisions = new HashMap<>();

    public RewardTables(java.nio.file.Path file, HolderLookup.Provider registry, Supplier<DungeonSettings.Rules> rules) throws IOException {
        this.file = file; this.registry = registry; this.rules = rules;
        // With no file, every dungeon uses the defaults from rows.
        if (!Files.exists(file)) return;
        CompoundTag data = RecoveryStore.read(file);
        if (data.getInt("Version") != 1 || !list(data, "Tables")) throw invalid();
        for (Tag entry : data.getList("Tables", Tag.TAG_COMPOUND)) {
            CompoundTag table = (CompoundTag) entry; String id = table.getString("Dungeon");
            // Dungeon ids must be non-blank, at most 48 characters and unique.
            if (id.isBlank() || id.length() > 48 || tables.containsKey(id) || !list(table, "Rows")) throw invalid();
            List<Row> rows = new ArrayList<>();
            // Errors from building a Row become IOExceptions, so a bad row stops loading like any
            // other invalid data.
            for (Tag t : table.getList("Rows", Tag.TAG_COMPOUND)) { CompoundTag row = (CompoundTag) t; if (!row.contains("Chance", Tag.TAG_INT) || !row.contains("Secret", Tag.TAG_BYTE) || !row.contains("Item", Tag.TAG_COMPOUND)) throw invalid(); try { rows.add(new Row(parse(registry, row.getCompound("Item")), row.getInt("Chance"), row.getBoolean("Secret"))); } catch (IllegalArgumentException e) { throw new IOException("Unsupported reward table. File preserved.", e); } }
            if (rows.size() > MAX_ROWS) throw invalid(); tables.put(id, List.copyOf(rows));
        }
    }

    private static IOException invalid() { return new IOException("Unsupported reward table. File preserved."); }
    static boolean list(CompoundTag data, String key) { return data.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == Tag.TAG_COMPOUND); }
    /**
     * Any runtime failure, such as an unknown item or an empty optional, is reported as an
     * IOException.
     */
    public static ItemStack parse(HolderLookup.Provider registry, CompoundTag item) throws IOException { try { ItemStack stack = ItemStack.parse(registry, item).orElseThrow(); if (stack.isEmpty() || stack.getCount() < 1 || stack.getCount() > Math.min(64, stack.getMaxStackSize())) throw invalid(); return stack; } catch (RuntimeException e) { throw new IOException("A stored reward item is unavailable. Data preserved.", e); } }
    /**
     * Converts percent text to hundredths: "12.5" gives 1250, while "12.345" becomes 1234.5 and
     * intValueExact rejects it. The 0 to 10000 range is checked later by Row.
     */
    public static int percentage(String text) { try { return new BigDecimal(text).movePointRight(2).intValueExact(); } catch (ArithmeticException | NumberFormatException e) { throw new IllegalArgumentException("Enter a chance from 0 to 100%, with at most two decimal places."); } }
    public List<Row> rows(String dungeon) {
        if (tables.containsKey(dungeon)) return tables.get(dungeon);
        // This one built-in dungeon always has a fixed iron row and a secret gold row, whatever
        // the rules say.
        if (dungeon.equals("builtin:brassheart_foundry")) return List.of(new Row(new ItemStack(Items.IRON_INGOT, 4), 10_000, false), new Row(new ItemStack(Items.GOLD_INGOT, 1), 10_000, true));
        // Other dungeons get an iron row from the current rules; a secret gold row is added only
        // for one built-in dungeon with gold above zero.
        DungeonSettings.Rules r = rules.get(); List<Row> defaults = new ArrayList<>(); defaults.add(new Row(new ItemStack(Items.IRON_INGOT, r.iron()), 10_000, false)); if (dungeon.equals("builtin:clockwork_vault") && r.gold() > 0) defaults.add(new Row(new ItemStack(Items.GOLD_INGOT, r.gold()), 10_000, true)); return List.copyOf(defaults);
    }
    public void save(String dungeon, List<Row> rows) throws IOException {
        // The new map is built and written before memory changes, so a failed write leaves tables
        // as they were.
        if (dungeon.isBlank() || dungeon.length() > 48 || rows.size() > MAX_ROWS) throw invalid(); Map<String, List<Row>> next = new TreeMap<>(tables); next.put(dungeon, List.copyOf(rows));
        CompoundTag data = new CompoundTag(); data.putInt("Version", 1); ListTag all = new ListTag();
        for (var entry : next.entrySet()) { CompoundTag table = new CompoundTag(); table.putString("Dungeon", entry.getKey()); ListTag values = new ListTag(); for (Row row : entry.getValue()) values.add(encode(row)); table.put("Rows", values); all.add(table); }
        // The revision rises only after a successful write.
        data.put("Tables", all); RecoveryStore.write(file, data); tables.clear(); tables.putAll(next); revisions.merge(dungeon, 1, Integer::sum);
    }

    public int revision(String dungeon) { return revisions.getOrDefault(dungeon, 0); }

    public CompoundTag encode(Row row) { CompoundTag out = new CompoundTag(); out.put("Item", row.stack().save(registry)); out.putInt("Chance", row.chance()); out.putBoolean("Secret", row.secret()); return out; }

    /**
     * index counts every row, skipped secret rows included, so Index refers to a row's place in
     * the full table. With rows iron, secret gold and pearl and secret false, draws are made for
     * indices 0 and 2.
     */
    public CompoundTag roll(String dungeon, boolean secret, java.util.function.IntSupplier draw) {
        ListTag hits = new ListTag(), rolls = new ListTag(); int index = 0;
        for (Row row : rows(dungeon)) {
            if (!row.secret() || secret) { int value = draw.getAsInt(); if (value < 0 || value >= 10_000) throw new IllegalArgumentException("Invalid reward draw"); CompoundTag result = new CompoundTag(); result.putInt("Index", index); result.putInt("Chance", row.chance()); result.putInt("Draw", value); rolls.add(result); if (value < row.chance()) hits.add(row.stack().save(registry)); }
            index++;
        }
        CompoundTag result = new CompoundTag(); result.put("Items", hits); result.put("Rolls", rolls); return result;
    }
}
