/*
 * Wires the instanced dungeon feature into the server by registering the instancedcontent command
 * tree, with instance as an alias, and by subscribing to game events. Command handlers check the
 * Dungeons accessors for null, delegate to the dungeon service or parties manager, and turn any
 * IOException message into a command failure. Most event handlers share one gate, locked, which
 * asks the service whether a player is bound to a run. For such players, damage, attacks,
 * commands, game mode changes, block use and breaking, item use and entity interaction are
 * cancelled unless the session is PLAYING, not frozen and inside its room. A LOWEST-priority
 * handler then reopens some of those cancelled right-clicks on the foundry structure so held
 * equipment still works.
 */
package com.raldaro.dungeons;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class DungeonEvents {
    /**
     * Only static handlers live here, so instances are never created.
     */
    private DungeonEvents() {
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The node returned by register is kept so the alias below can redirect into the same
        // tree. Bare enter uses the built-in foundry template, leave, reset and status map to act
        // codes 1, 2 and 3, and config needs permission level 2.
        var root = dispatcher.register(Commands.literal("instancedcontent")
                .executes(context -> open(context.getSource()))
                .then(Commands.literal("enter")
                        .executes(context -> enter(context.getSource(), "builtin:brassheart_foundry"))
                        .then(Commands.argument("template", StringArgumentType.greedyString())
                                .suggests((context, builder) -> {
                                    // The built-in id is always suggested first, and a failed
                                    // template listing is swallowed, so suggestions still complete
                                    // with just that one entry.
                                    builder.suggest("builtin:brassheart_foundry");
                                    try {
                                        for (String id : Dungeons.templates().list()) builder.suggest(id);
                                    } catch (IOException ignored) {
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(context -> enter(context.getSource(),
                                        StringArgumentType.getString(context, "template")))))
                .then(Commands.literal("leave").executes(context -> act(context.getSource(), 1)))
                .then(Commands.literal("reset").executes(context -> act(context.getSource(), 2)))
                .then(Commands.literal("status").executes(context -> act(context.getSource(), 3)))
                .then(Commands.literal("invitation")
                        .then(Commands.literal("accept").then(Commands.argument("party", UuidArgument.uuid())
                                .executes(context -> invitation(context.getSource(),
                                        UuidArgument.getUuid(context, "party"), true))))
                        .then(Commands.literal("decline").then(Commands.argument("party", UuidArgument.uuid())
                                .executes(context -> invitation(context.getSource(),
                                        UuidArgument.getUuid(context, "party"), false)))))
                .then(Commands.literal("config").requires(source -> source.hasPermission(2))
                        .executes(context -> {
                            // Reuses the network action path as if the client had sent a config
                            // action with an empty payload; non-player sources fail in
                            // getPlayerOrException.
                            DungeonNetwork.handle(context.getSource().getPlayerOrException(),
                                    new DungeonNetwork.Action("config", ""));
                            return 1;
                        }))
                .then(TemplateCommands.commands()));
        // The redirect forwards subcommands such as "instance leave" to the root tree, and the
        // alias gets its own executor so a bare "instance" behaves like a bare "instancedcontent".
        dispatcher.register(Commands.literal("instance").redirect(root)
                .executes(context -> open(context.getSource())));
    }

    /**
     * A missing service is reported with sendSuccess and a result of 1, not as a failure.
     */
    private static int open(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (Dungeons.service() == null) return message(source, "Dungeon service is starting.");
        DungeonNetwork.send(player, true, "");
        return 1;
    }

    /**
     * Accepting or declining is only attempted for a party id currently in the player's invitation
     * list. Accept then sends the network update with true and decline sends it with false.
     */
    private static int invitation(CommandSourceStack source, UUID party, boolean accept)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (Dungeons.parties() == null) {
            source.sendFailure(Component.literal("Instance service is starting."));
            return 0;
        }
        try {
            // A stale or unknown party id is turned into an IOException so it reaches the same
            // failure message path as errors from accept and decline.
            if (Dungeons.parties().invitations(player).stream().noneMatch(p -> p.id.equals(party)))
                throw new IOException("That invitation expired.");
            if (accept) {
                Dungeons.parties().accept(player, party);
                DungeonNetwork.send(player, true, "");
            } else {
                Dungeons.parties().decline(player, party);
                player.sendSystemMessage(Component.literal("Invitation declined."));
                DungeonNetwork.send(player, false, "");
            }
            return 1;
        } catch (IOException error) {
            source.sendFailure(Component.literal(error.getMessage()));
            return 0;
        }
    }

    /**
     * The template id comes from a greedy string, so it may contain spaces and is passed unchanged
     * to parties().start. Success is 1 as soon as start returns without throwing.
     */
    private static int enter(CommandSourceStack source, String template) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (Dungeons.service() == null) {
            source.sendFailure(Component.literal("Instance service is starting."));
            return 0;
        }
        try {
            Dungeons.parties().start(player, template);
            return 1;
        } catch (IOException ex) {
            source.sendFailure(Component.literal(ex.getMessage()));
            return 0;
        }
    }

    private static int message(CommandSourceStack source, String text) {
        // Passing false keeps the reply out of the operator broadcast, so only the caller sees it.
        source.sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /**
     * Action codes are 0 for enter, 1 for leave and 2 for reset, and any other value reports
     * status. Only 1, 2 and 3 are wired to commands in this file.
     */
    private static int act(CommandSourceStack source, int action) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        DungeonService service = Dungeons.service();
        if (service == null) {
            source.sendFailure(Component.literal("Dungeon service is starting."));
            return 0;
        }
        try {
            return switch (action) {
                case 0 -> {
                    service.enter(player);
                    yield 1;
                }
                case 1 -> {
                    service.leave(player, "Dungeon left. Your belongings have been restored.");
                    yield 1;
                }
                case 2 -> {
                    service.reset(player);
                    yield 1;
                }
                default -> {
                    // Without a session, a player still locked reads "Recovery pending.";
                    // otherwise "No active dungeon.". With a session in phase PLAYING the reply is
                    // "Dungeon: playing", and Locale.ROOT keeps that lowercasing independent of
                    // the server locale.
                    var session = service.session(player.getUUID());
                    yield message(source, session == null
                            ? (service.locked(player.getUUID()) ? "Recovery pending." : "No active dungeon.")
                            : "Dungeon: " + session.phase.name().toLowerCase(java.util.Locale.ROOT));
                }
            };
        } catch (IOException ex) {
            // Only a failed leave that leaves the player still locked is escalated to fail. The
            // error text is sent back in every case.
            if (action == 1 && service.locked(player.getUUID())) service.fail(player, ex);
            source.sendFailure(Component.literal(ex.getMessage()));
            return 0;
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // The parties login runs before the service's login recovery.
        if (event.getEntity() instanceof ServerPlayer player && Dungeons.service() != null) {
            Dungeons.parties().login(player);
            Dungeons.service().recoverOnLogin(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Template command state is cleared on every logout, even before the service exists.
        TemplateCommands.clear(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer player && Dungeons.service() != null
                && Dungeons.service().locked(player.getUUID())) {
            try {
                // A player still locked at disconnect is made to leave. Any exception is logged
                // instead of thrown so the parties logout below still runs.
                Dungeons.service().leave(player, "Dungeon ended on disconnect.");
            } catch (Exception ex) {
                Dungeons.LOG.error("Disconnect recovery pending for {}. Journal preserved.", player.getUUID(), ex);
            }
        }
        if (event.getEntity() instanceof ServerPlayer player && Dungeons.parties() != null)
            Dungeons.parties().logout(player);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Runs after each player's own tick.
        if (event.getEntity() instanceof ServerPlayer player && Dungeons.service() != null)
            Dungeons.service().tick(player);
    }

    @SubscribeEvent
    public static void combatTick(ServerTickEvent.Post event) {
        // Advances all runs once per server tick, after the tick completes.
        if (Dungeons.service() != null) Dungeons.service().tickRuns();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectedDamage(LivingIncomingDamageEvent event) {
        // HIGHEST priority makes the cancel land before other listeners react. A true locked
        // result means the service was non-null, which the following service call relies on.
        if (event.getEntity() instanceof ServerPlayer player && locked(player)
                && Dungeons.service().frozen(player.getUUID()))
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && locked(player)
                && Dungeons.service().frozen(player.getUUID()))
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent event) {
        // Applies to any locked player, frozen or not. The death is cancelled and health set to 1
        // so the player stays alive for knockedOut, and any exception from it is passed to fail.
        if (event.getEntity() instanceof ServerPlayer player && locked(player)) {
            event.setCanceled(true);
            player.setHealth(1f);
            try {
                Dungeons.service().knockedOut(player);
            } catch (Exception ex) {
                Dungeons.service().fail(player, ex);
            }
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // A player still locked after respawning goes through the same recovery as on login.
        if (event.getEntity() instanceof ServerPlayer player && locked(player))
            Dungeons.service().recoverOnLogin(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void command(CommandEvent event) {
        if (event.getParseResults().getContext().getSource().getEntity() instanceof ServerPlayer player &&
                locked(player)) {
            // Whitespace and one leading slash are stripped before the full-string match below.
            String text = event.getParseResults().getReader().getString()
                    .trim().replaceFirst("^/", "");
            // Only the bare roots or one space plus leave, reset, status or config pass.
            // "/instance leave" is allowed, while "instance enter x", any invitation subcommand
            // and "instance  leave" with two spaces are cancelled.
            if (!text.matches("(?:instancedcontent|instance)(?: (?:leave|reset|status|config))?")) {
                event.setCanceled(true);
                player.sendSystemMessage(Component.literal("Leave the dungeon before using other commands."));
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void gameMode(PlayerEvent.PlayerChangeGameModeEvent event) {
        // Locked players cannot change game mode unless the service reports them as internal,
        // which lets the service's own mode changes through.
        if (event.getEntity() instanceof ServerPlayer player && locked(player)
                && !Dungeons.service().internal(player.getUUID()))
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && locked(player)) {
            // The foundry gets the first chance at the click. When its interact returns true, the
            // event is cancelled with SUCCESS so the block is not also used normally.
            var session = Dungeons.service().session(player.getUUID());
            if (session != null && session.foundry != null
                    && session.phase == DungeonService.Phase.PLAYING
                    && !Dungeons.service().frozen(player.getUUID())
                    && session.foundry.interact(player, event.getPos())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }
            // Any use needs a PLAYING, unfrozen session in the room's level, with the clicked
            // block's centre inside the room bounds.
            boolean allowed = session != null && session.phase == DungeonService.Phase.PLAYING
                    && !Dungeons.service().frozen(player.getUUID())
                    && player.serverLevel() == session.room.level
                    && session.room.bounds().contains(net.minecraft.world.phys.Vec3.atCenterOf(event.getPos()));
            if (allowed) {
                var state = player.level().getBlockState(event.getPos());
                // Foundry rooms allow interactive blocks, or a held BlockItem before the foundry
                // starts, and either way the held stack must pass Foundry.supply. Custom rooms
                // check the block id and held stack against the template rules. Other rooms allow
                // barrels, the three Create blocks or any held BlockItem.
                allowed = session.foundry != null
                        ? ((Foundry.interactive(state) || !session.foundry.started &&
                        event.getItemStack().getItem() instanceof net.minecraft.world.item.BlockItem)
                                && Foundry.supply(event.getItemStack()))
                        : session.room.custom
                                ? DungeonTemplate.supportedBlock(BuiltInRegistries.BLOCK.getKey(state.getBlock()))
                                        && DungeonTemplate.supportedSupply(event.getItemStack())
                                : state.is(net.minecraft.world.level.block.Blocks.BARREL)
                                        || state.is(TestRoom.block("create:hand_crank"))
                                        || state.is(TestRoom.block("create:shaft"))
                                        || state.is(TestRoom.block("create:speedometer"))
                                        || event.getItemStack().getItem() instanceof net.minecraft.world.item.BlockItem;
            }
            if (!allowed) {
                // FAIL is reported so the click counts as refused rather than ignored.
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && locked(player)) {
            var session = Dungeons.service().session(player.getUUID());
            BlockState state = event.getState();
            // Foundry sessions only allow breaking Create-namespace interactive blocks inside the
            // room, while PLAYING, unfrozen and before the foundry starts. The return skips the
            // generic rules below.
            if (session != null && session.foundry != null) {
                if (session.phase != DungeonService.Phase.PLAYING || session.foundry.started
                        || Dungeons.service().frozen(player.getUUID())
                        || !session.room.contains(net.minecraft.world.phys.Vec3.atCenterOf(event.getPos()))
                        || !BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("create")
                        || !Foundry.interactive(state)) event.setCanceled(true);
                return;
            }
            // Outside foundry sessions the block must sit in the room bounds in the room's level
            // during an unfrozen PLAYING phase. Non-custom rooms further limit breaking to the
            // Create shaft, hand crank and speedometer, while custom rooms allow any block.
            if (session == null || session.phase != DungeonService.Phase.PLAYING
                    || Dungeons.service().frozen(player.getUUID())
                    || player.serverLevel() != session.room.level
                    || !session.room.bounds().contains(net.minecraft.world.phys.Vec3.atCenterOf(event.getPos()))
                    || !session.room.custom && !state.is(TestRoom.block("create:shaft"))
                    && !state.is(TestRoom.block("create:hand_crank"))
                    && !state.is(TestRoom.block("create:speedometer")))
                event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void item(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player && locked(player)) {
            var session = Dungeons.service().session(player.getUUID());
            // Right-clicking an item in the air is only allowed while PLAYING and unfrozen, with a
            // held stack that passes the foundry's supply rule or, for other rooms, the template's
            // supported supply rule.
            if (session == null || session.phase != DungeonService.Phase.PLAYING
                    || Dungeons.service().frozen(player.getUUID())
                    || (session.foundry != null ? !Foundry.supply(event.getItemStack())
                    : !DungeonTemplate.supportedSupply(event.getItemStack()))) event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entity(PlayerInteractEvent.EntityInteract event) {
        // Every entity interaction is blocked for locked players, whatever the phase.
        if (event.getEntity() instanceof ServerPlayer player && locked(player))
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void placing(BlockEvent.EntityPlaceEvent event) {
        // This check does not go through locked; it applies to any player whose session has a
        // foundry, and sessions without a foundry are not limited here.
        if (event.getEntity() instanceof ServerPlayer p && Dungeons.service() != null) {
            var s = Dungeons.service().session(p.getUUID());
            // Placement is refused outside PLAYING, after the foundry starts, while frozen, or
            // outside the room.
            if (s != null && s.foundry != null && (s.phase != DungeonService.Phase.PLAYING
                    || s.foundry.started || Dungeons.service().frozen(p.getUUID())
                    || !s.room.contains(net.minecraft.world.phys.Vec3.atCenterOf(event.getPos()))))
                event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void equipmentOnStructure(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer p && Dungeons.service() != null) {
            var s = Dungeons.service().session(p.getUUID());
            // A SUCCESS result means foundry.interact already claimed the click, so only clicks on
            // non-interactive blocks that it left alone are reconsidered.
            if (s != null && s.foundry != null && s.phase == DungeonService.Phase.PLAYING
                    && !Dungeons.service().frozen(p.getUUID())
                    && !Foundry.interactive(p.level().getBlockState(event.getPos()))
                    && event.getCancellationResult() != InteractionResult.SUCCESS) {
                var held = event.getItemStack();
                // Only an empty hand or an iron sword, shield, bow or cooked beef qualifies.
                if (held.isEmpty() || held.is(net.minecraft.world.item.Items.IRON_SWORD)
                        || held.is(net.minecraft.world.item.Items.SHIELD)
                        || held.is(net.minecraft.world.item.Items.BOW)
                        || held.is(net.minecraft.world.item.Items.COOKED_BEEF)) {
                    // Un-cancelling while denying block use and leaving item use at default lets
                    // the held item act as usual against the structure, such as raising a shield
                    // or eating, without activating the block.
                    event.setCanceled(false);
                    event.setUseBlock(net.neoforged.neoforge.common.util.TriState.FALSE);
                    event.setUseItem(net.neoforged.neoforge.common.util.TriState.DEFAULT);
                }
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entityTravel(EntityTravelToDimensionEvent event) {
        // Only travel into or out of the instance dimension is policed; all other travel returns
        // untouched.
        boolean instance = (event.getEntity().level().dimension().equals(TestRoom.DIMENSION)
                || event.getDimension().equals(TestRoom.DIMENSION));
        if (!instance) return;
        // Non-player entities can never cross, and no one can cross while the service is missing.
        if (!(event.getEntity() instanceof ServerPlayer player) || Dungeons.service() == null) {
            event.setCanceled(true);
            return;
        }
        var service = Dungeons.service();
        var session = service.session(player.getUUID());
        // Players cross only when the service marks them internal, or when their session is
        // ENTERING and the destination is the room's own dimension. For example, a non-internal
        // player in a PLAYING session who tries to leave is cancelled.
        if (!service.internal(player.getUUID()) && (session == null ||
                session.phase != DungeonService.Phase.ENTERING ||
                !event.getDimension().equals(session.room.level.dimension())))
            event.setCanceled(true);
    }

    public static boolean locked(ServerPlayer player) {
        // A true result implies the service was non-null at that moment, which the handlers above
        // depend on before calling Dungeons.service() again.
        return Dungeons.service() != null && Dungeons.service().locked(player.getUUID());
    }
}
