/*
 * Loads the server's dungeon rules from a JSON file, or creates the file from DEFAULTS when it is
 * absent. Loading first requires exactly the seven expected keys, each holding a plain integer
 * literal, and only then lets Gson build a Rules record, whose constructor enforces the ranges.
 * Any failure is rethrown as IOException, and the file is never overwritten. save writes the file
 * atomically and only then replaces the in-memory rules that rules() hands out.
 */
package com.raldaro.dungeons;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Set;

public final class DungeonSettings {
    public record Rules(int version, int partySize, int dailyRewards, int resetHour, int resetMinute, int iron, int gold) {
        /**
         * Every Rules construction passes these checks, so an out-of-range value is rejected
         * whether it comes from the file, DEFAULTS or a caller of save; version must be exactly 1.
         */
        public Rules {
            if (version != 1 || partySize < 1 || partySize > 4 || dailyRewards < 0 || dailyRewards > 100
                    || resetHour < 0 || resetHour > 23 || resetMinute < 0 || resetMinute > 59
                    || iron < 1 || iron > 64 || gold < 0 || gold > 64) throw new IllegalArgumentException("Use party size 1-4, rewards/day 0-100, a valid reset time, iron 1-64 and secret gold 0-64.");
        }
        /**
         * The day rolls over at the reset time in Brisbane time: with reset 06:00, 05:30 local on
         * the 10th shifts to 23:30 on the 9th and yields the 9th's epoch day.
         */
        public long day(Instant now) {
            return now.atZone(ZoneId.of("Australia/Brisbane")).minusHours(resetHour).minusMinutes(resetMinute).toLocalDate().toEpochDay();
        }
    }
    public static final Rules DEFAULTS = new Rules(1, 4, 3, 0, 0, 4, 1);
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;
    private Rules rules;

    public DungeonSettings(Path file) throws IOException {
        this.file = file;
        if (Files.exists(file)) {
            try {
                JsonObject object = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                Set<String> keys = Set.of("version", "partySize", "dailyRewards", "resetHour", "resetMinute", "iron", "gold");
                if (!object.keySet().equals(keys)) throw new IllegalArgumentException("Unsupported or incomplete settings fields");
                // The literal text of each value must match the regex, so numbers written as 1.0
                // or 1e2 are refused even though JSON treats them as numbers.
                for (String key : keys) if (!object.get(key).isJsonPrimitive() || !object.get(key).getAsJsonPrimitive().isNumber() || !object.get(key).toString().matches("-?[0-9]+")) throw new IllegalArgumentException("Setting must be a whole number: " + key);
                rules = JSON.fromJson(object, Rules.class);
                if (rules == null) throw new IllegalArgumentException("Empty settings");
            } catch (RuntimeException error) {
                throw new IOException("Unsupported dungeon settings. Original file preserved: " + file, error);
            }
        } else save(DEFAULTS);
    }
    public Rules rules() { return rules; }
    public void save(Rules next) throws IOException {
        AtomicFiles.write(file, JSON.toJson(next).getBytes(StandardCharsets.UTF_8));
        // Assigned only after the write returns, so a failed write leaves the previous rules in
        // use.
        rules = next;
    }
}
