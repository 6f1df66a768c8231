/*
 * Event handlers tie the stone colossus boss fight in the test dimension to the triggering
 * player's dungeon session. Participant selection is handed to the session's foundry, and a kill
 * by a session player marks its tracked boss as defeated. Boss drops and other mobs in the foundry
 * area are suppressed, and the two session-based handlers do nothing while Dungeons.service() is
 * null.
 */
package com.raldaro.dungeons;

import com.adcustom.colossalbosses.StoneColossus;
import com.adcustom.colossalbosses.api.event.BossFightParticipantsEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public final class FoundryBossEvents {
    private FoundryBossEvents() { }

    /**
     * Lowest priority lets other listeners act first; in the test dimension a fight triggered by a
     * player with no session or no foundry is cancelled, otherwise the foundry chooses
     * participants.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void selection(BossFightParticipantsEvent event) {
        if (!event.getLevel().dimension().equals(TestRoom.DIMENSION) || Dungeons.service() == null) return;
        DungeonService.Session s = Dungeons.service().session(event.getTriggeringPlayer().getUUID());
        if (s == null || s.foundry == null) event.setCanceled(true);
        else s.foundry.select(event);
    }

    /**
     * Only a kill credited to a ServerPlayer counts, and only when the dead boss's UUID equals the
     * foundry's bossId; the boss entity is then stored in defeated.
     */
    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof StoneColossus boss) || !(event.getSource().getEntity() instanceof ServerPlayer player) || Dungeons.service() == null) return;
        DungeonService.Session s = Dungeons.service().session(player.getUUID());
        if (s != null && s.foundry != null && boss.getUUID().equals(s.foundry.bossId)) s.foundry.defeated = boss;
    }

    /**
     * Cancels drops for every stone colossus in the test dimension, whether or not it belongs to a
     * session.
     */
    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        if (event.getEntity() instanceof StoneColossus boss && boss.level().dimension().equals(TestRoom.DIMENSION)) event.setCanceled(true);
    }

    /**
     * The foundry area is taken as Z of 2048 or more; entities that are not a Mob, such as players
     * or dropped items, still join.
     */
    @SubscribeEvent
    public static void wildlife(EntityJoinLevelEvent event) {
        // Keeps mobs other than the boss out of the foundry area of the test dimension.
        if (event.getLevel().dimension().equals(TestRoom.DIMENSION) && event.getEntity().getZ() >= 2048.0
                && event.getEntity() instanceof Mob && !(event.getEntity() instanceof StoneColossus)) {
            event.setCanceled(true);
        }
    }
}
