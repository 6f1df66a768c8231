// Stand-in for Minecraft's level: blocks in chunk sections, block entities, entities and game time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.ResourceLocation.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final int minY, height;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Set<Long> forced = new HashSet<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final WorldBorder border = new WorldBorder();
    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;

    protected Level(ResourceKey<Level> dimension, int minY, int height, boolean client) { this.dimension = dimension; this.minY = minY; this.height = height; isClientSide = client; }

    public ResourceKey<Level> dimension() { return dimension; }
    public net.minecraft.world.level.dimension.DimensionType dimensionType() { return new net.minecraft.world.level.dimension.DimensionType(minY, height, net.minecraft.resources.ResourceLocation.withDefaultNamespace("overworld")); }
    public abstract long getGameTime();
    public abstract MinecraftServer getServer();
    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }
    public WorldBorder getWorldBorder() { return border; }
    public int getMinBuildHeight() { return minY; }
    public int getMaxBuildHeight() { return minY + height; }
    public int getHeight() { return height; }
    public int getSectionsCount() { return height >> 4; }
    public int getSectionIndex(int y) { return (y >> 4) - (minY >> 4); }
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < minY || pos.getY() >= getMaxBuildHeight(); }
    public boolean isClientSide() { return isClientSide; }

    /** Fills a newly created chunk; the overworld lays flat ground here. */
    protected void generate(LevelChunk chunk) {}

    public LevelChunk getChunk(int x, int z) {
        long key = (long) x << 32 | z & 0xFFFFFFFFL;
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) { chunk = new LevelChunk(this, x, z); chunks.put(key, chunk); generate(chunk); }
        return chunk;
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean hasChunk(int x, int z) { return chunks.containsKey((long) x << 32 | z & 0xFFFFFFFFL) || forced.contains((long) x << 32 | z & 0xFFFFFFFFL); }
    public boolean setChunkForced(int x, int z, boolean force) { long key = (long) x << 32 | z & 0xFFFFFFFFL; if (force) getChunk(x, z); return force ? forced.add(key) : forced.remove(key); }
    public Set<Long> getForcedChunks() { return forced; }

    public BlockState getBlockState(BlockPos pos) {
        // Returns plain air outside the build height; the game returns void air there.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getSection(getSectionIndex(pos.getY())).getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /**
     * Flags are ignored, so no neighbour, shape or client updates happen, unlike the game.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.getSection(getSectionIndex(pos.getY())).setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        if (old.getBlock() != state.getBlock()) {
            BlockEntity removed = chunk.getBlockEntities().remove(pos);
            if (removed != null) removed.setRemoved();
            BlockEntity created = state.getBlock().newBlockEntity(pos, state);
            if (created != null) { created.setLevel(this); chunk.getBlockEntities().put(pos, created); }
        } else if (chunk.getBlockEntities().get(pos) instanceof BlockEntity be) be.setBlockState(state);
        return !old.equals(state);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    /**
     * Always sets air, ignoring moving; the game leaves the fluid's block behind, such as water.
     */
    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); }
    public BlockEntity getBlockEntity(BlockPos pos) { return isOutsideBuildHeight(pos) ? null : getChunkAt(pos).getBlockEntities().get(pos); }
    public void removeBlockEntity(BlockPos pos) { BlockEntity be = getChunkAt(pos).getBlockEntities().remove(pos); if (be != null) be.setRemoved(); }
    /**
     * Does nothing; the game notifies each neighbouring block.
     */
    public void updateNeighborsAt(BlockPos pos, Block block) {}

    /**
     * The heightmap type is ignored; every type counts only motion-blocking blocks, unlike the
     * game; a top solid block at y=63 gives 64, and an empty column gives the minimum height.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= minY; y--) if (getBlockState(new BlockPos(x, y, z)).blocksMotion()) return y + 1;
        return minY;
    }

    /** Steps along the ray in small increments and reports the first colliding block. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        int steps = (int) Math.ceil(from.distanceTo(to) * 16);
        for (int i = 0; i <= steps; i++) {
            Vec3 p = steps == 0 ? from : from.lerp(to, (double) i / steps);
            BlockPos pos = BlockPos.containing(p);
            if (getBlockState(pos).blocksMotion()) {
                Vec3 before = i == 0 ? p : from.lerp(to, (double) (i - 1) / steps);
                Vec3 hit = before.y >= pos.getY() + 1 && p.y < pos.getY() + 1 ? new Vec3(p.x, pos.getY() + 1, p.z) : p;
                // Always reports the up face, snapping only top hits to the block's top; the game
                // gives the face the ray entered.
                return new BlockHitResult(hit, Direction.UP, pos, false);
            }
        }
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    public Entity getEntity(UUID id) { for (Entity e : entities) if (e.getUUID().equals(id)) return e; return null; }
    public Player getPlayerByUUID(UUID id) { return getEntity(id) instanceof Player p ? p : null; }
    public List<? extends Player> players() { return entities.stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList(); }

    /**
     * Always succeeds; the game refuses an entity whose UUID is already in the level.
     */
    public boolean addFreshEntity(Entity entity) { entity.setLevel(this); entities.add(entity); return true; }
    public void removeEntity(Entity entity) { entities.remove(entity); }
}
