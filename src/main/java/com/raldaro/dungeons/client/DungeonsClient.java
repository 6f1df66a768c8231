/*
 * Client-only entry point that connects the network receivers to client code: combat packets go to
 * InstanceCombatClient, and state packets open or update either the config/reward screen or the
 * dungeon screen.
 */
package com.raldaro.dungeons.client;

import com.raldaro.dungeons.DungeonNetwork;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Routing keeps an open screen updated in place, leaves the config screen for the dungeon screen
 * only when the packet carries open, and opens a new screen only with open set and a player
 * present.
 */
@Mod(value="addungeons",dist=Dist.CLIENT)public final class DungeonsClient{public DungeonsClient(){DungeonNetwork.combatReceiver=p->InstanceCombatClient.accept(p.data());NeoForge.EVENT_BUS.register(InstanceCombatClient.class);DungeonNetwork.clientReceiver=p->{Minecraft mc=Minecraft.getInstance();if((p.data().getBoolean("ConfigWindow")||p.data().getBoolean("RewardWindow"))&&p.open()&&mc.player!=null){if(mc.screen instanceof DungeonConfigScreen screen)screen.update(p.data());else mc.setScreen(new DungeonConfigScreen(p.data()));}else if(mc.screen instanceof DungeonConfigScreen){if(p.open())mc.setScreen(new DungeonScreen(p.data()));}else if(mc.screen instanceof DungeonScreen screen)screen.update(p.data());else if(p.open()&&mc.player!=null)mc.setScreen(new DungeonScreen(p.data()));};}}
