// Stand-in for Minecraft's client level: the client's view of the server level its player is in.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ClientLevel extends Level {
    private final Level serverLevel;
    private final DimensionSpecialEffects effects;

    public ClientLevel(Level serverLevel) {
        super(serverLevel.dimension(), serverLevel.getMinBuildHeight(), serverLevel.getHeight(), true);
        this.serverLevel = serverLevel;
        this.effects = DimensionSpecialEffects.forType(serverLevel.dimensionType());
    }

    public Level serverLevel() {
        return serverLevel;
    }

    public DimensionSpecialEffects effects() {
        return effects;
    }

    @Override
    public long getGameTime() {
        return serverLevel.getGameTime();
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return serverLevel.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return serverLevel.getBlockEntity(pos);
    }

    @Override
    public BlockHitResult clip(ClipContext context) {
        return serverLevel.clip(context);
    }

    // The server level's players, with the client's own player in place of its server object.
    @Override
    public List<? extends Player> players() {
        Player local = Minecraft.getInstance().player;
        // Unlike Minecraft, whose client level lists client player objects, every player except
        // the local one here is the server's own object.
        return serverLevel.players().stream().map(p -> local != null && p.getUUID().equals(local.getUUID()) ? local : p).toList();
    }

    @Override
    public Player getPlayerByUUID(UUID id) {
        Player local = Minecraft.getInstance().player;
        return local != null && local.getUUID().equals(id) ? local : serverLevel.getPlayerByUUID(id);
    }
}
