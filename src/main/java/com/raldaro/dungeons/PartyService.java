/*
 * Tracks dungeon parties for online players: which party each player is in, pending invitations,
 * ready flags and the dungeon each party has selected. Mutating calls first check through
 * Dungeons.service() that the acting player is not locked in a run, then apply the change or throw
 * IOException with a player-facing message. Invitations flow from invite to accept or decline, and
 * start passes the online members to enterGroup once everyone is ready. Membership and selection
 * changes clear ready flags, so entry needs fresh confirmation.
 */
package com.raldaro.dungeons;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PartyService {
 /**
  * The leader is the earliest remaining member in insertion order. When the leader leaves or is
  * removed, leadership passes to the next member who joined.
  */
 public static final class Party {
  public final UUID id=UUID.randomUUID();
  public final LinkedHashSet<UUID> members=new LinkedHashSet<>();
  public final Set<UUID> ready=new HashSet<>();
  public String dungeon="builtin:brassheart_foundry";
  public UUID leader(){return members.getFirst();}
 }
 public record Invitation(UUID party,long expires){}
 private final MinecraftServer server;
 private final Map<UUID,Party> membership=new HashMap<>();
 /**
  * Keyed by invited player, then by party id, so a repeated invite from the same party replaces
  * the earlier one and refreshes its expiry.
  */
 private final Map<UUID,LinkedHashMap<UUID,Invitation>> invitations=new HashMap<>();
 private final Map<UUID,ServerPlayer> online=new LinkedHashMap<>();
 public PartyService(MinecraftServer server){this.server=server;server.getPlayerList().getPlayers().forEach(this::login);}
 public void login(ServerPlayer p){online.put(p.getUUID(),p);}
 public Collection<ServerPlayer> online(){return List.copyOf(online.values());}
 public Party party(UUID id){return membership.get(id);}
 private void idle(ServerPlayer p)throws IOException{if(Dungeons.service().locked(p.getUUID()))throw new IOException("End the current run before changing your party.");}
 private Party member(ServerPlayer p)throws IOException{var party=party(p.getUUID());if(party==null)throw new IOException("Create or join a party first.");return party;}
 private Party leader(ServerPlayer p)throws IOException{var party=member(p);if(!party.leader().equals(p.getUUID()))throw new IOException("Only the party leader can do that.");return party;}
 private boolean busy(Party party){return party.members.stream().anyMatch(id->Dungeons.service().locked(id));}
 public void create(ServerPlayer p)throws IOException{idle(p);if(party(p.getUUID())!=null)throw new IOException("You already belong to a party.");var party=new Party();party.members.add(p.getUUID());membership.put(p.getUUID(),party);login(p);}
 /**
  * Names other than the three built-in ones are looked up through Dungeons.templates() before
  * being stored. A different selection clears ready flags; reselecting the same dungeon keeps
  * them.
  */
 public void select(ServerPlayer p,String dungeon)throws IOException{idle(p);var party=leader(p);if(busy(party))throw new IOException("This party is in a run.");if(!dungeon.equals("builtin:brassheart_foundry")&&!dungeon.equals("builtin:clockwork_vault")&&!dungeon.equals("prototype"))Dungeons.templates().get(dungeon);if(!party.dungeon.equals(dungeon)){party.dungeon=dungeon;party.ready.clear();}}
 /**
  * The full check counts current members only, not outstanding invitations, so accept repeats it.
  * Expiry is 2400 ticks after the current overworld time, which is 120 seconds at 20 ticks per
  * second.
  */
 public void invite(ServerPlayer sender,UUID target)throws IOException{idle(sender);var party=leader(sender);if(busy(party))throw new IOException("This party is in a run.");if(party.members.size()>=Dungeons.settings().rules().partySize())throw new IOException("The party is full.");var receiver=online.get(target);if(receiver==null||target.equals(sender.getUUID())||membership.containsKey(target)||Dungeons.service().locked(target))throw new IOException("Choose an available player who is not already in a party.");invitations.computeIfAbsent(target,id->new LinkedHashMap<>()).put(party.id,new Invitation(party.id,server.overworld().getGameTime()+2400));receiver.sendSystemMessage(Component.literal(sender.getGameProfile().getName()+" invited you to a dungeon party. ").append(invitationLink("[accept]","accept",party.id,ChatFormatting.GREEN)).append(Component.literal(" or ")).append(invitationLink("[decline]","decline",party.id,ChatFormatting.RED)));}
 private static Component invitationLink(String label,String action,UUID party,ChatFormatting colour){return Component.literal(label).withStyle(style->style.withColor(colour).withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,"/instancedcontent invitation "+action+" "+party)));}
 /**
  * Prunes the stored map in place, dropping invitations past their expiry tick and those whose
  * party no longer has a member. It returns the remaining parties in the order they were invited.
  * A player with no entry gets a throwaway empty map.
  */
 public List<Party> invitations(ServerPlayer p){var map=invitations.getOrDefault(p.getUUID(),new LinkedHashMap<>());long now=server.overworld().getGameTime();map.values().removeIf(i->i.expires()<now||find(i.party())==null);return map.values().stream().map(i->find(i.party())).toList();}
 /**
  * This is a linear scan over memberships, so a party is found only while at least one player
  * still maps to it.
  */
 private Party find(UUID id){return membership.values().stream().filter(p->p.id.equals(id)).findFirst().orElse(null);}
 /**
  * The busy and size checks run again because the party may have changed since the invite. On
  * success, every other invitation for the player is dropped.
  */
 public void accept(ServerPlayer p,UUID partyId)throws IOException{idle(p);if(party(p.getUUID())!=null)throw new IOException("Leave your current party before accepting another invitation.");var party=invitations(p).stream().filter(candidate->candidate.id.equals(partyId)).findFirst().orElseThrow(()->new IOException("That invitation expired."));if(busy(party)||party.members.size()>=Dungeons.settings().rules().partySize())throw new IOException("That party is busy or full.");party.members.add(p.getUUID());party.ready.clear();membership.put(p.getUUID(),party);invitations.remove(p.getUUID());}
 public void decline(ServerPlayer p,UUID partyId){var map=invitations.get(p.getUUID());if(map!=null)map.remove(partyId);}
 public void ready(ServerPlayer p)throws IOException{idle(p);var party=member(p);if(busy(party))throw new IOException("This party is in a run.");if(!party.ready.remove(p.getUUID()))party.ready.add(p.getUUID());}
 public void leave(ServerPlayer p)throws IOException{idle(p);remove(p.getUUID());}
 /**
  * Shared by leave, kick and logout, and it also discards the player's received invitations.
  * Clearing the whole ready set makes the remaining members ready again.
  */
 private void remove(UUID id){var party=membership.remove(id);invitations.remove(id);if(party==null)return;party.members.remove(id);party.ready.clear();}
 public void kick(ServerPlayer actor,UUID target)throws IOException{idle(actor);var party=leader(actor);if(busy(party)||!party.members.contains(target)||target.equals(actor.getUUID()))throw new IOException("Select another idle party member.");remove(target);}
 /**
  * Skips the idle check, so a player who disconnects mid-run still leaves their party.
  */
 public void logout(ServerPlayer p){online.remove(p.getUUID());remove(p.getUUID());}
 /**
  * A player with no party enters alone. The size check matters because the limit can shrink after
  * members joined. Ready flags are cleared before enterGroup runs. Example: with members A and B
  * and ready {A}, containsAll fails and entry is refused.
  */
 public void start(ServerPlayer p,String dungeon)throws IOException{var party=party(p.getUUID());if(party==null){Dungeons.service().enter(p,dungeon);return;}leader(p);if(!party.dungeon.equals(dungeon))throw new IOException("Select the dungeon first, then have everyone ready again.");if(party.members.size()>Dungeons.settings().rules().partySize())throw new IOException("The party exceeds the current maximum. Remove members before entry.");if(!party.ready.containsAll(party.members))throw new IOException("Every party member must be ready before entry.");List<ServerPlayer> members=new ArrayList<>();for(var id:party.members){var member=online.get(id);if(member==null)throw new IOException("A party member is offline.");members.add(member);}party.ready.clear();Dungeons.service().enterGroup(members,party.dungeon);}
 /**
  * Copying into a HashSet visits each party once, even though several members map to it.
  */
 public void invalidateReady(){new HashSet<>(membership.values()).forEach(p->p.ready.clear());}
}
