// Stand-in for Minecraft's server level: the server's game time, spawn, players and the join-level event.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionType type;
    private final boolean flat;
    /**
     * Spawn is fixed and never saved here, unlike the game's level data.
     */
    private BlockPos spawn = new BlockPos(0, 64, 0);
    private float spawnAngle;

    /** A flat level has bedrock, dirt and grass up to y 63; otherwise it is void. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, boolean flat) {
        super(dimension, type.minY(), type.height(), false);
        this.server = server; this.type = type; this.flat = flat;
    }

    @Override public DimensionType dimensionType() { return type; }
    @Override public MinecraftServer getServer() { return server; }
    @Override public long getGameTime() { return server.getGameTime(); }
    public BlockPos getSharedSpawnPos() { return spawn; }
    public float getSharedSpawnAngle() { return spawnAngle; }

    @SuppressWarnings("unchecked")
    @Override public List<ServerPlayer> players() { return (List<ServerPlayer>) super.players(); }

    @Override
    protected void generate(LevelChunk chunk) {
        // Terrain is a fixed four-layer floor or nothing; the game generates chunks from the
        // dimension's chunk generator.
        if (!flat) return;
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = 60; y < 64; y++)
            chunk.getSection(getSectionIndex(y)).setBlockState(x, y & 15, z, (y == 60 ? Blocks.BEDROCK : y == 63 ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState());
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        return super.addFreshEntity(entity);
    }
}
