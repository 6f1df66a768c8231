/*
 * Reports whether a server player is currently carrying something, read from that player's Carry
 * On carry data.
 */
package com.raldaro.dungeons;

import net.minecraft.server.level.ServerPlayer;

import tschipp.carryon.common.carry.CarryOnDataManager;

/** Isolates the optional Carry On dependency. */
final class CarryOnCompat {
    static boolean carrying(ServerPlayer player) {
        return CarryOnDataManager.getCarryData(player).isCarrying();
    }
}
