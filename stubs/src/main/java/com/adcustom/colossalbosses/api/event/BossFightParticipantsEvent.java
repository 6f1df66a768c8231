// Stand-in for Colossal Bosses' participant-selection event: posted on the game bus before a boss fight starts.
package com.adcustom.colossalbosses.api.event;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BossFightParticipantsEvent extends Event implements ICancellableEvent {
    private final ServerLevel level;
    private final ServerPlayer triggeringPlayer;
    private final BlockPos keystonePos;
    private final Vec3 bossOrigin;
    private final float bossYaw;
    private List<ServerPlayer> participants;

    public BossFightParticipantsEvent(ServerLevel level, ServerPlayer triggeringPlayer, BlockPos keystonePos,
            Vec3 bossOrigin, float bossYaw, Collection<? extends ServerPlayer> participants) {
        this.level = level;
        this.triggeringPlayer = triggeringPlayer;
        this.keystonePos = keystonePos;
        this.bossOrigin = bossOrigin;
        this.bossYaw = bossYaw;
        this.participants = List.copyOf(participants);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ServerPlayer getTriggeringPlayer() {
        return triggeringPlayer;
    }

    public BlockPos getKeystonePos() {
        return keystonePos;
    }

    public Vec3 getBossOrigin() {
        return bossOrigin;
    }

    public float getBossYaw() {
        return bossYaw;
    }

    public List<ServerPlayer> getParticipants() {
        return participants;
    }

    /** The players moved to the staging spots, in slot order. */
    public void setParticipants(Collection<? extends ServerPlayer> players) {
        participants = List.copyOf(players);
    }
}
