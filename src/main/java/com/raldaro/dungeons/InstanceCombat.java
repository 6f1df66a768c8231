/*
 * Tracks players who are downed in a dungeon session and players who are landing after a revive.
 * down turns a player into a spectator body on solid ground and fails the session once no member
 * is alive. tick then counts down 40 ticks to a rebuild. While playing, tick pins landing players
 * in place, fills revive progress while a living helper stands within 3 blocks, and revives at
 * 200. follow keeps each downed spectator on a living member, and send pushes state to every
 * member every other tick. release and clear undo a player's or everyone's combat status.
 */
package com.raldaro.dungeons;

import com.raldaro.cinematicteleport.LandingPose;
import com.raldaro.cinematicteleport.SequencePayload;
import com.raldaro.cinematicteleport.TeleportNetwork;
import com.raldaro.cinematicteleport.TeleportService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

final class InstanceCombat {
    private final DungeonService.Session session;
    /**
     * Keeps insertion order, so the Bodies list sent to clients follows the order players went
     * down.
     */
    private final Map<UUID,Body> bodies=new LinkedHashMap<>();
    private final Map<UUID,Landing> landings=new HashMap<>();
    /**
     * failedTicks counts down the FAILED phase. ticks drives the every-other-tick send and decay.
     */
    private int failedTicks; private int ticks;

    InstanceCombat(DungeonService.Session session){this.session=session;}
    boolean downed(UUID id){return bodies.containsKey(id);}
    /**
     * Landing players count as frozen too, so they can neither help nor be downed again.
     */
    boolean frozen(UUID id){return downed(id)||landings.containsKey(id);}

    int progress(UUID id){Body body=bodies.get(id);return body==null?0:body.progress;}
    private DungeonService service(){return Dungeons.service();}
    /**
     * A downed player, or one in another level, is not alive for revive help or spectator follow.
     */
    private boolean alive(ServerPlayer player){return player.isAlive()&&!downed(player.getUUID())&&player.serverLevel()==session.room.level;}

    /**
     * The spot is cast up to 32 blocks down from 0.1 above the death position and raised 0.02 off
     * the floor hit. A spot outside the room falls back to the room's arrival point.
     */
    void down(ServerPlayer player) throws IOException {
        if(frozen(player.getUUID()))return;
        Vec3 position=session.foundry==null?player.position():session.foundry.deathPosition(player);
        BlockHitResult floor=session.room.level.clip(new ClipContext(position.add(0,.1,0),position.add(0,-32,0),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,player));
        if(floor.getType()==HitResult.Type.BLOCK&&session.room.contains(floor.getLocation().add(0,.02,0)))position=floor.getLocation().add(0,.02,0);
        if(!session.room.contains(position))position=session.room.arrival();
        bodies.put(player.getUUID(),new Body(player,position));
        player.closeContainer(); player.clearFire(); player.removeAllEffects(); player.setAbsorptionAmount(0); player.setHealth(1);
        service().inRun(player,()->{player.setCamera(player); player.setGameMode(GameType.SPECTATOR);});
        // Runs after the body is stored, so the downed player already counts as not alive. The
        // last one down starts a 40-tick failure countdown.
        if(session.members.values().stream().noneMatch(this::alive)){session.phase=DungeonService.Phase.FAILED;failedTicks=40;}
        follow(); send();
    }

    void tick() throws IOException {
        if(session.phase!=DungeonService.Phase.PLAYING&&session.phase!=DungeonService.Phase.FAILED)return;
        ticks++;
        // When the countdown reaches zero the session is rebuilt. Until then bodies keep following
        // and clients see the countdown.
        if(session.phase==DungeonService.Phase.FAILED){if(--failedTicks<=0){service().rebuild(session);return;}follow();if(ticks%2==0)send();return;}
        // Iterates a copy so finished landings can be removed. A landing player is teleported back
        // to the landing spot every tick for 88 ticks.
        for(Map.Entry<UUID,Landing> entry:List.copyOf(landings.entrySet())){ServerPlayer player=session.members.get(entry.getKey());Landing landing=entry.getValue();if(player==null)continue;move(player,landing.position);if(--landing.remaining<=0){endLanding(player,landing);landings.remove(entry.getKey());}}
        for(Body body:List.copyOf(bodies.values())){
            // Picks the nearest living, unfrozen member inside the room within 3 blocks (9
            // squared) of the body.
            ServerPlayer helper=session.members.values().stream().filter(candidate->alive(candidate)&&!frozen(candidate.getUUID())&&session.room.contains(candidate.position())&&candidate.position().distanceToSqr(body.position)<=9).min(Comparator.comparingDouble(candidate->candidate.position().distanceToSqr(body.position))).orElse(null);
            // Without a helper, progress drops by 1 every other tick, so 100 progress takes 200
            // ticks to vanish.
            if(helper==null){if(ticks%2==0)body.progress=Math.max(0,body.progress-1);continue;}
            if(++body.progress>=200){
                // Revives only when the destination check on the helper's position returns null.
                // Otherwise progress stays at 199 and retries the next tick.
                if(TeleportService.validateDestination(helper,session.room.level,helper.position())==null)revive(body,helper);
                else body.progress=199;
            }
        }
        follow();
        if(ticks%2==0)send();
    }

    private void revive(Body body,ServerPlayer helper){
        // The revived player lands on the helper's position, not on the body's.
        ServerPlayer player=session.members.get(body.owner);Vec3 target=helper.position();bodies.remove(body.owner);
        service().inRun(player,()->{player.setCamera(player);player.setGameMode(GameType.SURVIVAL);});
        // Half of max health, but at least 1.
        player.clearFire();player.fallDistance=0;player.setHealth(Math.max(1,player.getMaxHealth()/2));
        move(player,target);player.inventoryMenu.sendAllDataToRemote();
        Landing landing=new Landing(target);landings.put(body.owner,landing);send();
        // Every member gets the ARRIVAL payload, and endLanding later sends END with the same
        // landing id.
        for(ServerPlayer viewer:session.members.values())TeleportNetwork.send(viewer,payload(player,landing,SequencePayload.Phase.ARRIVAL,false));
    }

    private SequencePayload payload(ServerPlayer player,Landing landing,SequencePayload.Phase phase,boolean complete){return new SequencePayload(player.getUUID(),landing.id,phase,session.room.level.dimension().location(),landing.position,player.getYRot(),0,"",LandingPose.IRON,complete);}
    private void endLanding(ServerPlayer player,Landing landing){for(ServerPlayer viewer:session.members.values())TeleportNetwork.send(viewer,payload(player,landing,SequencePayload.Phase.END,true));player.setDeltaMovement(Vec3.ZERO);player.fallDistance=0;}

    private void move(ServerPlayer player,Vec3 target){service().inRun(player,()->player.teleportTo(session.room.level,target.x,target.y,target.z,player.getYRot(),player.getXRot()));player.setDeltaMovement(Vec3.ZERO);player.fallDistance=0;}

    /**
     * When the target is gone or not alive, the search starts just after the old target in member
     * order and wraps. With members A, B, C and old target B, it checks C, then A. A null target
     * starts at A. If nobody is alive, the spectator is moved to the arrival point.
     */
    private void follow(){for(Body body:bodies.values()){ServerPlayer watcher=session.members.get(body.owner);ServerPlayer target=body.target==null?null:session.members.get(body.target);if(target==null||!alive(target)){List<ServerPlayer>order=new ArrayList<>(session.members.values());int start=target==null?-1:order.indexOf(target);body.target=null;for(int i=1;i<=order.size();i++){ServerPlayer next=order.get((start+i)%order.size());if(alive(next)){body.target=next.getUUID();break;}}target=body.target==null?null:session.members.get(body.target);}move(watcher,target==null?session.room.arrival():target.position());}}

    private void send(){for(ServerPlayer member:session.members.values())PacketDistributor.sendToPlayer(member,new DungeonNetwork.CombatState(state(member)));}

    CompoundTag state(ServerPlayer viewer){
        CompoundTag data=new CompoundTag();data.putBoolean("Active",true);data.putString("Dimension",session.room.level.dimension().location().toString());
        // During FAILED every viewer is reported as frozen.
        data.putInt("FailedTicks",failedTicks);data.putBoolean("Downed",downed(viewer.getUUID()));data.putBoolean("Frozen",session.phase==DungeonService.Phase.FAILED||frozen(viewer.getUUID()));if(session.foundry!=null)data.putString("Task",session.foundry.task());
        // Only the viewer's own body adds a follow target and its name.
        Body own=bodies.get(viewer.getUUID());if(own!=null&&own.target!=null){data.putUUID("Target",own.target);data.putString("TargetName",session.members.get(own.target).getGameProfile().getName());}
        ListTag list=new ListTag();for(Body body:bodies.values()){CompoundTag tag=new CompoundTag();tag.putUUID("Owner",body.owner);tag.putString("Name",body.name);tag.putDouble("X",body.position.x);tag.putDouble("Y",body.position.y);tag.putDouble("Z",body.position.z);tag.putFloat("Yaw",body.yaw);tag.putInt("Progress",body.progress);list.add(tag);}
        data.put("Bodies",list);return data;
    }

    /**
     * An empty tag tells the client combat is no longer active. Game mode returns to survival only
     * if the player is still a spectator.
     */
    void release(ServerPlayer player){bodies.remove(player.getUUID());Landing landing=landings.remove(player.getUUID());if(landing!=null)endLanding(player,landing);if(player.isSpectator())service().inRun(player,()->{player.setCamera(player);player.setGameMode(GameType.SURVIVAL);});PacketDistributor.sendToPlayer(player,new DungeonNetwork.CombatState(new CompoundTag()));}
    void clear(){for(ServerPlayer player:session.members.values())release(player);failedTicks=0;ticks=0;}

    /**
     * Name, yaw and position are fixed when the player goes down. target and progress change every
     * tick.
     */
    private static final class Body{final UUID owner;final String name;final Vec3 position;final float yaw;UUID target;int progress;
        Body(ServerPlayer p,Vec3 position){owner=p.getUUID();name=p.getGameProfile().getName();yaw=p.getYRot();this.position=position;}}
    /**
     * The random id ties one landing's ARRIVAL and END payloads together. remaining counts the 88
     * pinned ticks.
     */
    private static final class Landing{final UUID id=UUID.randomUUID();final Vec3 position;int remaining=88;
        Landing(Vec3 position){this.position=position;}}
}
