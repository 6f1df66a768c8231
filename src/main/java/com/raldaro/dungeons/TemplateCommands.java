/*
 * Provides an operator-only /template command. Players mark two corners, an arrival point and
 * exit, finish and objective blocks, and can list templates or clear their marks. Marks are kept
 * in memory per player UUID, tied to the dimension in which the first mark was made. On save, the
 * corners are normalised to a box and the markers are made relative to its lower corner to form a
 * RoomLayout. The build is then captured and written through the shared template store. Every
 * subcommand goes through run, which turns any exception into a failure message.
 */
package com.raldaro.dungeons;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.raldaro.cinematicteleport.TeleportService;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TemplateCommands {
    /**
     * Held only in memory, keyed by player UUID, and emptied by the two clear methods.
     */
    private static final Map<UUID, Selection> SELECTIONS = new HashMap<>();

    private TemplateCommands() {}

    /**
     * Markers hold absolute world positions until save converts them. The dimension is fixed when
     * the selection is first created.
     */
    private static final class Selection {
        final ResourceKey<Level> dimension;
        BlockPos first, second, exit, finish, objective;
        Vec3 arrival;
        Selection(ResourceKey<Level> dimension) { this.dimension = dimension; }
    }

    public static void clear() {
        SELECTIONS.clear();
    }

    public static void clear(UUID owner) {
        SELECTIONS.remove(owner);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> commands() {
        // Requires permission level 2. Running the bare command prints the usage line.
        var root = literal("template").requires(source -> source.hasPermission(2))
                .executes(ctx -> say(ctx.getSource(),
                        "template pos1|pos2|exit|finish|objective <x y z>; arrival; save <id> [replace]; list; clear"))
                .then(literal("list").executes(ctx -> run(ctx.getSource(), player -> {
                    // The two built-in IDs are pushed to the front in reverse, giving
                    // "builtin:clockwork_vault, prototype", then the saved IDs in the store's
                    // sorted order.
                    var ids = new ArrayList<>(Dungeons.templates().list());
                    ids.addFirst(TemplateStore.PROTOTYPE);
                    ids.addFirst("builtin:clockwork_vault");
                    return "Templates: " + String.join(", ", ids);
                })))
                .then(literal("clear").executes(ctx -> run(ctx.getSource(), player -> {
                    TemplateCommands.clear(player.getUUID());
                    return "Template selection cleared.";
                }))).then(literal("arrival").executes(ctx -> run(ctx.getSource(), player -> {
                    // Stores the exact fractional feet position, not a block position.
                    select(player).arrival = player.position();
                    return "Arrival set at your feet. Keep a solid floor and two clear blocks above it.";
                })))
                .then(literal("save").then(argument("id", StringArgumentType.word())
                        .executes(ctx -> save(ctx.getSource(), StringArgumentType.getString(ctx, "id"), false))
                        .then(literal("replace").executes(ctx -> save(ctx.getSource(), StringArgumentType.getString(ctx, "id"), true)))));
        // Registers one subcommand per marker name. The loop variable captured by the lambda
        // chooses which field is set, and the default branch handles "objective".
        for (String marker : List.of("pos1", "pos2", "exit", "finish", "objective")) {
            root.then(literal(marker).then(argument("position", BlockPosArgument.blockPos())
                    .executes(ctx -> run(ctx.getSource(), player -> {
                        // An immutable copy is stored so the selection keeps a fixed value.
                        BlockPos pos = BlockPosArgument.getBlockPos(ctx, "position").immutable();
                        Selection selected = select(player);
                        switch (marker) {
                            case "pos1" -> selected.first = pos;
                            case "pos2" -> selected.second = pos;
                            case "exit" -> selected.exit = pos;
                            case "finish" -> selected.finish = pos;
                            default -> selected.objective = pos;
                        }
                        return marker + " set to " + pos.toShortString() + ".";
                    }))));
        }
        return root;
    }

    /**
     * Creates the selection on first use in the player's current dimension. It refuses inside the
     * test-room dimension or while DungeonEvents reports the player locked. Later calls from
     * another dimension fail until the selection is cleared.
     */
    private static Selection select(ServerPlayer player) throws IOException {
        if (player.serverLevel().dimension().equals(TestRoom.DIMENSION) || DungeonEvents.locked(player)) {
            throw new IOException("Author templates outside dungeon instances.");
        }
        Selection selection = SELECTIONS.computeIfAbsent(player.getUUID(),
                ignored -> new Selection(player.serverLevel().dimension()));
        if (!selection.dimension.equals(player.serverLevel().dimension())) {
            throw new IOException("Return to the selection's dimension or use template clear.");
        }
        return selection;
    }

    private static int save(CommandSourceStack source, String id, boolean replace)
            throws CommandSyntaxException {
        return run(source, player -> {
            Selection selection = select(player);
            // All six marks are required, because RoomLayout rejects null arrival and markers.
            if (selection.first == null || selection.second == null || selection.arrival == null
                    || selection.exit == null || selection.finish == null
                    || selection.objective == null) {
                throw new IOException("Set both corners, arrival, exit, finish and objective before saving.");
            }
            // Corners may be given in any order. For example, pos1 (10,64,5) and pos2 (2,70,9)
            // give min (2,64,5), max (10,70,9) and a 9 x 7 x 5 layout.
            BlockPos min = new BlockPos(Math.min(selection.first.getX(), selection.second.getX()),
                    Math.min(selection.first.getY(), selection.second.getY()),
                    Math.min(selection.first.getZ(), selection.second.getZ()));
            BlockPos max = new BlockPos(Math.max(selection.first.getX(), selection.second.getX()),
                    Math.max(selection.first.getY(), selection.second.getY()),
                    Math.max(selection.first.getZ(), selection.second.getZ()));
            // Markers become offsets from min. A marker outside the box makes the RoomLayout
            // constructor throw, and run reports its message.
            RoomLayout layout = new RoomLayout(max.getX() - min.getX() + 1,
                    max.getY() - min.getY() + 1, max.getZ() - min.getZ() + 1,
                    selection.arrival.subtract(Vec3.atLowerCornerOf(min)),
                    selection.exit.subtract(min), selection.finish.subtract(min),
                    selection.objective.subtract(min));
            // A null result means the arrival passed validation; any other value is the reason it
            // failed.
            String unsafe = TeleportService.validateDestination(player, player.serverLevel(), selection.arrival);
            if (unsafe != null) throw new IOException("Unsafe arrival: " + unsafe);
            DungeonTemplate template = Dungeons.templates().capture(
                    id, player.serverLevel(), min, max, layout);
            // Without replace, an existing file with this ID makes the store refuse the save.
            Dungeons.templates().save(template, replace);
            return "Saved template '" + id + "' (" + layout.width() + " x " + layout.height()
                    + " x " + layout.depth() + "). Enter with /instancedcontent enter " + id
                    + ". Source unchanged.";
        });
    }

    /**
     * Lets command lambdas throw checked exceptions that run then reports.
     */
    @FunctionalInterface private interface Action { String apply(ServerPlayer player) throws Exception; }

    private static int run(CommandSourceStack source, Action action)
            throws CommandSyntaxException {
        // A non-player source fails here, outside the try, as a command syntax error.
        ServerPlayer player = source.getPlayerOrException();
        try {
            return say(source, action.apply(player));
        } catch (Exception error) {
            // A failure returns 0. Exceptions without a message get a generic text.
            source.sendFailure(Component.literal(error.getMessage() == null
                    ? "Template operation failed; existing file preserved."
                    : error.getMessage()));
            return 0;
        }
    }

    private static int say(CommandSourceStack source, String message) {
        source.sendSuccess(() -> Component.literal(message), false);
        // Returns 1, the success count.
        return 1;
    }
}
