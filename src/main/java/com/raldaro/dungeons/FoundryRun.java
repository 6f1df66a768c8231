/*
 * Runs a dungeon session through a machine-puzzle stage and then a boss fight. tick moves stages
 * 0, 1 and 2 forward once the matching check (meter speeds, filtered sheet stock, tank fill
 * levels) has held for 60 ticks in a row. At stage 3, any player nearing the rally point triggers
 * rallyParty, which restores and re-equips everyone and sets the checkpoint. select lets only this
 * session's keystone start the fight and records where each member will be placed. tick then
 * confirms the spawned colossus, and retry rebuilds the arena if that boss disappears. playerTick
 * and deathPosition feed fall and death positions to the session's combat tracker.
 */
package com.raldaro.dungeons;

import com.adcustom.colossalbosses.Introduction;
import com.adcustom.colossalbosses.KeystoneBlockEntity;
import com.adcustom.colossalbosses.StoneColossus;
import com.adcustom.colossalbosses.api.event.BossFightParticipantsEvent;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class FoundryRun {
    final DungeonService.Session session;
    /**
     * rallyParty sets checkpoint. started becomes true only after tick confirms the boss entity
     * and that every member is inside its arena, and retry clears both again.
     */
    boolean checkpoint, started;
    UUID bossId;
    /**
     * Read only by tick, which ends the run as solved once this colossus is dying with zero
     * health. retry resets it to null.
     */
    StoneColossus defeated;
    /**
     * Long.MIN_VALUE means select has not run yet. travel only matches during the same game tick
     * in which select recorded staging.
     */
    private long travelTick = Long.MIN_VALUE;
    private long maintenanceTick = Long.MIN_VALUE;
    /**
     * Each member's intended introduction position from the last accepted select, keyed by player
     * UUID.
     */
    private final Map<UUID,Vec3> staging = new HashMap<>();
    /**
     * Last grounded platform position of each player after the fight started. deathPosition falls
     * back to it for players who fell.
     */
    private final Map<UUID,Vec3> safe = new HashMap<>();

    FoundryRun(DungeonService.Session session) { this.session = session; }
    /**
     * The stage is clamped at 5, so every later stage shows the last task text.
     */
    String task() { return Foundry.TASKS.get(Math.min(session.stage, 5)); }
    /**
     * Players more than 15 blocks above the origin die where they stand. Lower players get their
     * last safe platform spot, or rally slot 0 if none was recorded. For example, with origin Y
     * 40, a player at Y 52 is below 55 and uses the safe spot.
     */
    Vec3 deathPosition(ServerPlayer p) { return p.getY() < session.room.origin.getY() + 15 ? safe.getOrDefault(p.getUUID(), rally(0)) : p.position(); }
    Vec3 rally(int slot) { return Foundry.rally(session.room, slot); }
    /**
     * Matches only on the tick select ran, and only if the target is within a squared distance of
     * 0.001 of the player's staged position.
     */
    boolean travel(ServerPlayer p, Vec3 target) { return travelTick == session.room.level.getGameTime() && staging.containsKey(p.getUUID()) && staging.get(p.getUUID()).distanceToSqr(target) < .001; }

    void select(BossFightParticipantsEvent event) {
        // Cancels unless the event's keystone is this room's, the checkpoint is reached, no fight
        // has started, the phase is PLAYING, and every member is alive, not a spectator and not
        // frozen by combat.
        if(!event.getKeystonePos().equals(session.room.origin.offset(Foundry.KEYSTONE)) || !checkpoint || started || session.phase != DungeonService.Phase.PLAYING || session.members.values().stream().anyMatch(p -> !p.isAlive() || p.isSpectator() || session.combat.frozen(p.getUUID()))) { event.setCanceled(true); return; }
        event.setParticipants(session.members.values());
        staging.clear(); travelTick = session.room.level.getGameTime();
        // Each member gets slot i out of the member count, in the members map's iteration order,
        // placed relative to the boss origin and yaw.
        int i = 0; for(ServerPlayer p : session.members.values()) staging.put(p.getUUID(), Introduction.world(event.getBossOrigin(), event.getBossYaw(), Introduction.slot(i++, session.members.size())));
    }

    /**
     * Returns true only when this call downs the player. Players in any other level are ignored.
     */
    boolean playerTick(ServerPlayer p) throws IOException {
        if(p.serverLevel() != session.room.level) return false;
        // The safe spot is updated before the fall check, so a grounded platform position is
        // always the newest one recorded.
        if(started && Foundry.platform(session.room, p.position()) && p.onGround()) safe.put(p.getUUID(), p.position());
        // The downed check stops a fallen player from being downed again each tick. The 12-block
        // threshold is under the 15 in deathPosition, so a player downed here always gets a safe
        // spot as their death position.
        if(started && !session.combat.downed(p.getUUID()) && p.getY() < session.room.origin.getY() + 12) { session.combat.down(p); return true; }
        return false;
    }

    void tick() throws IOException {
        // This also runs in FAILED, so the boss dying during a party wipe still finishes the
        // session as solved.
        if((session.phase == DungeonService.Phase.PLAYING || session.phase == DungeonService.Phase.FAILED) && defeated != null && defeated.isDeadOrDying() && defeated.getHealth() <= 0) { session.solved = true; Dungeons.service().finish(session); return; }
        if(session.phase != DungeonService.Phase.PLAYING) return;
        // Stages 0, 1 and 2 map to power, stock and water in turn. Nothing here runs once the
        // checkpoint is set.
        if(!checkpoint && session.stage < 3) {
            if(session.stage == 1) recoverMixedStock();
            boolean correct = session.stage == 0 ? power() : session.stage == 1 ? stock() : water();
            // One wrong tick resets the counter, so a stage needs 60 consecutive correct ticks.
            session.rotationTicks = correct ? session.rotationTicks + 1 : 0;
            if(session.rotationTicks >= 60) {
                session.stage++; session.rotationTicks = 0;
                if(session.stage == 3) Foundry.productionGate(session.room);
                session.members.values().forEach(p -> p.sendSystemMessage(Component.literal("The foundry machinery settles into rhythm.")));
            }
        }
        // A non-spectator within 6 blocks (36 squared) of the rally point triggers this.
        // rallyParty sets stage 4, so it fires only once per pass through stage 3.
        if(session.stage == 3 && session.members.values().stream().anyMatch(p -> !p.isSpectator() && p.position().distanceToSqr(Vec3.atBottomCenterOf(session.room.origin.offset(Foundry.RALLY))) < 36)) rallyParty();
        if(checkpoint && !started && session.room.level.getBlockEntity(session.room.origin.offset(Foundry.KEYSTONE)) instanceof KeystoneBlockEntity k && k.used() && k.bossId() != null) {
            Entity candidate = session.room.level.getEntity(k.bossId());
            // Both checks throw before any state changes, so started stays false and the caller
            // decides what happens next.
            if(!(candidate instanceof StoneColossus boss)) throw new IOException("Boss staging did not finish inside the platform. Recovery preserved.");
            if(!session.members.values().stream().allMatch(p -> boss.inArena(p.position()))) throw new IOException("Boss staging did not finish inside the platform. Recovery preserved.");
            bossId = k.bossId(); started = true; session.stage = 5;
            // The fight switches the bridge off and the gate on, and stage 5 marks the boss phase.
            Foundry.bridge(session.room, false); Foundry.gate(session.room, true);
            // Seeds safe spots with the current positions, so a fall before any platform landing
            // still has a recorded fallback.
            for(ServerPlayer p : session.members.values()) safe.put(p.getUUID(), p.position());
        }
        // A missing or removed boss during the fight resets the attempt.
        if(started) { Entity e = session.room.level.getEntity(bossId); if(e == null || e.isRemoved()) retry(); }
    }
    /**
     * Meters 0, 1 and 2 must turn within 0.1 of 16, -32 and 64 in turn. A missing kinetic block
     * entity fails the check.
     */
    private boolean power() {
        for(int i=0;i<3;i++) if(!(session.room.level.getBlockEntity(Foundry.meter(session.room,i)) instanceof KineticBlockEntity k) || Math.abs(k.getSpeed()-new int[]{16,-32,64}[i])>.1) return false;
        return true;
    }
    /**
     * For each lane i, the filter must be set, must accept its own sheet and reject the other two,
     * and the lane's receiver must hold at least 8 of its sheet.
     */
    private boolean stock() {
        String[] ids={"create:iron_sheet","create:copper_sheet","create:golden_sheet"};
        for(int i=0;i<3;i++) {
            FilteringBehaviour f = Foundry.filter(session.room,i); if(f==null || f.getFilter().isEmpty() || !f.test(TestRoom.item(ids[i],1))) return false;
            for(int j=0;j<3;j++) if(i!=j && f.test(TestRoom.item(ids[j],1))) return false;
            if(!(session.room.level.getBlockEntity(Foundry.receiver(session.room,i)) instanceof Container c) || c.countItem(TestRoom.item(ids[i],1).getItem())<8) return false;
        }
        return true;
    }
    /**
     * Moves every stack that does not match a receiver's lane into a fixed recovery container. A
     * stack merges only if the whole count fits, so 60 iron plus 10 iron skips that slot. A stack
     * that fits nowhere stays in the receiver.
     */
    private void recoverMixedStock() {
        // Returns silently when the recovery block is not a container.
        if(!(session.room.level.getBlockEntity(session.room.at(119, 16, 56)) instanceof Container recovery)) return;
        String[] expected={"create:iron_sheet","create:copper_sheet","create:golden_sheet"};
        for(int i=0;i<3;i++) if(session.room.level.getBlockEntity(Foundry.receiver(session.room,i)) instanceof Container receiver)
            for(int slot=0;slot<receiver.getContainerSize();slot++) {
                ItemStack stack=receiver.getItem(slot);
                if(stack.isEmpty() || stack.is(TestRoom.item(expected[i],1).getItem())) continue;
                for(int dest=0;dest<recovery.getContainerSize();dest++) {
                    ItemStack there=recovery.getItem(dest);
                    if(there.isEmpty()) { recovery.setItem(dest, stack.copy()); receiver.setItem(slot,ItemStack.EMPTY); break; }
                    if(ItemStack.isSameItemSameComponents(stack,there) && stack.getCount()+there.getCount()<=there.getMaxStackSize()) { recovery.setItem(dest, there.copyWithCount(there.getCount()+stack.getCount())); receiver.setItem(slot,ItemStack.EMPTY); break; }
                }
            }
    }
    /**
     * Reservoir i's controller tank must be filled to (i+1)/4 within 0.05, that is 25%, 50% and
     * 75%. For example, 4200 in 8000 gives 0.525, which passes for the middle tank.
     */
    private boolean water() {
        for(int i=0;i<3;i++) { if(!(session.room.level.getBlockEntity(Foundry.reservoir(session.room,i)) instanceof FluidTankBlockEntity t)) return false; FluidTankBlockEntity tank=t.getControllerBE(); if(tank==null) return false; double fraction=(double)tank.getTankInventory().getFluidAmount()/tank.getTankInventory().getCapacity(); if(Math.abs(fraction-(i+1)*.25)>.05) return false; }
        return true;
    }
    /**
     * Clears combat first, which releases downed and landing players. Each member is then
     * teleported to their own rally slot facing yaw 180 and fully restored. Their equipment is
     * cleared before the kit is given, and they are saved. Setting stage 4 together with the
     * checkpoint opens the boss selection.
     */
    private void rallyParty() throws IOException {
        session.combat.clear(); int i=0;
        for(ServerPlayer p : session.members.values()) { Vec3 target = rally(i++); Dungeons.service().inRun(p,()->{p.setCamera(p);p.setGameMode(GameType.SURVIVAL);p.teleportTo(session.room.level,target.x,target.y,target.z,180,0);}); p.removeAllEffects(); p.clearFire(); p.setHealth(p.getMaxHealth()); p.getFoodData().setFoodLevel(20); p.getFoodData().setSaturation(5); p.fallDistance=0; EquipmentSnapshot.clear(p); kit(p); DungeonService.savePlayer(p); }
        checkpoint=true; session.stage=4;
    }
    /**
     * The phase is FAILED while the room resets. Every non-player, non-hanging entity in the room
     * bounds is discarded.
     */
    void retry() throws IOException {
        session.phase=DungeonService.Phase.FAILED; session.combat.clear();
        for(Entity e : session.room.level.getEntities((Entity)null, session.room.bounds(), candidate -> !(candidate instanceof Player) && !(candidate instanceof HangingEntity))) e.discard();
        // The keystone is removed without neighbour updates.
        BlockPos key=session.room.origin.offset(Foundry.KEYSTONE); session.room.level.removeBlockEntity(key); session.room.level.setBlock(key,Blocks.AIR.defaultBlockState(),Block.UPDATE_CLIENTS|Block.UPDATE_KNOWN_SHAPE);
        // The arena is rebuilt and the fight state is cleared. rallyParty then puts the party back
        // at stage 4 with the checkpoint set, so the keystone can start a new fight.
        Foundry.arena(session.room,new HashSet<>()); bossId=null; defeated=null; started=false; safe.clear(); staging.clear(); rallyParty(); session.phase=DungeonService.Phase.PLAYING;
    }
    /**
     * Returns true when the position belongs to the secret or to a reset button, even when the
     * press is refused.
     */
    boolean interact(ServerPlayer p, BlockPos pos) {
        if(pos.equals(session.room.origin.offset(Foundry.SECRET))) { session.secret=true; p.sendSystemMessage(Component.literal("An old maker's seal clicks into place.")); return true; }
        for(int i=0;i<3;i++) if(pos.equals(Foundry.resetButton(session.room,i))) {
            // Only the button of the current puzzle stage works, and only before the checkpoint.
            if(i!=session.stage || checkpoint) { p.sendSystemMessage(Component.literal("This station is already settled.")); return true; }
            // A 100-tick cooldown is shared by all three stations. Presses during the cooldown are
            // swallowed silently.
            if(session.room.level.getGameTime()-maintenanceTick < 100 && maintenanceTick != Long.MIN_VALUE) return true; maintenanceTick=session.room.level.getGameTime();
            // Loose items in the station box are removed before the Create blocks and barrels are
            // cleared, and then the station puzzle is rebuilt.
            try { AABB zone=station(i); for(Entity e : session.room.level.getEntities((Entity)null, zone, candidate -> candidate instanceof ItemEntity)) e.discard();
                // The box's max corner sits at a block's lower corner, so max-1 keeps the loop on
                // blocks inside it. Containers are emptied first, so replacing the block leaves no
                // contents behind.
                for(BlockPos bp : BlockPos.betweenClosed((int)zone.minX,(int)zone.minY,(int)zone.minZ,(int)zone.maxX-1,(int)zone.maxY-1,(int)zone.maxZ-1)) { BlockState st=session.room.level.getBlockState(bp); if(st.getBlock().getDescriptionId().startsWith("block.create.") || st.is(Blocks.BARREL)) { if(session.room.level.getBlockEntity(bp) instanceof Container c) c.clearContent(); session.room.level.setBlock(bp,Blocks.AIR.defaultBlockState(),Block.UPDATE_CLIENTS|Block.UPDATE_KNOWN_SHAPE);} }
                // Resetting rotationTicks restarts the 60-tick streak.
                Foundry.puzzle(session.room,new HashSet<>(),i); session.rotationTicks=0;
            } catch(Exception e) { Dungeons.service().fail(p,e); }
            return true;
        }
        return false;
    }
    /**
     * The box for station i runs from the lower corner of one room position to the lower corner of
     * another, using column i of each coordinate table.
     */
    private AABB station(int i) { TestRoom r=session.room; return new AABB(Vec3.atLowerCornerOf(r.at(new int[]{25,81,140}[i],16,new int[]{52,43,68}[i])),Vec3.atLowerCornerOf(r.at(new int[]{32,114,165}[i],21,new int[]{76,66,79}[i]))); }
    /**
     * Overwrites hotbar slots 0–4 and every armor and offhand slot, then syncs the inventory to
     * the client.
     */
    static void kit(ServerPlayer p) { p.getInventory().setItem(0,new ItemStack(Items.IRON_SWORD)); p.getInventory().setItem(1,new ItemStack(Items.BOW)); p.getInventory().setItem(2,TestRoom.item("create:wrench",1)); p.getInventory().setItem(3,new ItemStack(Items.COOKED_BEEF,24)); p.getInventory().setItem(4,new ItemStack(Items.ARROW,64)); p.setItemSlot(EquipmentSlot.HEAD,new ItemStack(Items.IRON_HELMET)); p.setItemSlot(EquipmentSlot.CHEST,new ItemStack(Items.IRON_CHESTPLATE)); p.setItemSlot(EquipmentSlot.LEGS,new ItemStack(Items.IRON_LEGGINGS)); p.setItemSlot(EquipmentSlot.FEET,new ItemStack(Items.IRON_BOOTS)); p.setItemSlot(EquipmentSlot.OFFHAND,new ItemStack(Items.SHIELD)); p.inventoryMenu.sendAllDataToRemote(); }
}
