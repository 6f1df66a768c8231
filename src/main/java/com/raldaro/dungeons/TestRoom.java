/*
 * Builds, protects and tears down one numbered dungeon cell in a dedicated dimension, either a
 * hard-coded test room, a template room, or a vault or foundry layout. The constructors fix the
 * layout, the kind flags and the origin from the cell number, and every position helper is an
 * offset from that origin. build() first calls clean(), forces the cell's chunks, places content
 * for its kind while collecting fixed block positions, then hands them to protect(), which records
 * them as named areas in the Unbreakable store. clean() reverses this by dropping those areas,
 * entities and blocks and releasing the chunks.
 */
package com.raldaro.dungeons;

import com.raldaro.unbreakable.AreaBook;
import com.raldaro.unbreakable.Unbreakable;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Coordinates one room. */
public final class TestRoom {
    /**
     * The constructor looks this dimension up on the server and fails if it is not loaded.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(
            net.minecraft.core.registries.Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("addungeons", "instances"));

    /**
     * Cell index: sets the origin and the area name, so two live rooms must not share it.
     */
    public final int cell;
    public final BlockPos origin;
    public final ServerLevel level;
    public final RoomLayout layout;
    /**
     * True for templates, vaults, foundries and recovered custom rooms; selects the
     * one-block-larger bounds and undeflated containment test.
     */
    public final boolean custom;
    /**
     * Set only for the vault layout with no template, so a template reusing that layout still
     * takes the template path in build().
     */
    public final boolean adventure;
    public final boolean foundry;
    private final DungeonTemplate template;

    /**
     * Legacy room: not custom, built from the fixed stone-brick shell in build().
     */
    public TestRoom(MinecraftServer server, int cell) {
        this(server, cell, RoomLayout.LEGACY, false, null);
    }

    public TestRoom(MinecraftServer server, int cell, DungeonTemplate template) {
        this(server, cell, template.layout(), true, template);
    }

    private TestRoom(MinecraftServer server, int cell, RoomLayout layout, boolean custom,
            DungeonTemplate template) {
        this.cell = cell;
        this.layout = layout;
        this.custom = custom;
        this.template = template;
        // Both kind flags also need template to be null, which the vault and foundry factories
        // guarantee.
        adventure = layout.equals(ClockworkVault.LAYOUT) && template == null;
        // The foundry flag also picks the origin: cell 50,001 gives (512, 32, 2560), while a
        // non-foundry cell 3 gives (384, 64, 0), 128 blocks apart along x.
        foundry = layout.equals(Foundry.LAYOUT) && template == null;
        // Foundry cells are laid out in rows of 50,000, each 512 blocks apart.
        origin = foundry
                ? new BlockPos((cell % 50_000) * 512, 32, 2048 + (cell / 50_000) * 512)
                : new BlockPos(cell * 128, 64, 0);
        // getLevel returns null when the dimension is absent, which becomes a NullPointerException
        // with this message.
        level = Objects.requireNonNull(server.getLevel(DIMENSION), "Dungeon dimension is missing");
    }

    public static TestRoom vault(MinecraftServer server, int cell) {
        return new TestRoom(server, cell, ClockworkVault.LAYOUT, true, null);
    }

    public static TestRoom foundry(MinecraftServer server, int cell) {
        return new TestRoom(server, cell, Foundry.LAYOUT, true, null);
    }

    /**
     * Rebuilds a room from a saved record, falling back to the legacy layout when no "Room" tag
     * exists; the template is always null, so a recovered custom room can be cleaned but build()
     * refuses it unless the layout makes it a vault or foundry.
     */
    public static TestRoom recovery(MinecraftServer server, CompoundTag record) throws IOException {
        RoomLayout recorded = record.contains("Room")
                ? RoomLayout.load(record.getCompound("Room"))
                : RoomLayout.LEGACY;
        return new TestRoom(server, record.getInt("Cell"), recorded,
                record.getBoolean("CustomRoom"), null);
    }

    public BlockPos at(int x, int y, int z) {
        return origin.offset(x, y, z);
    }

    public Vec3 arrival() {
        return layout.arrival().add(Vec3.atLowerCornerOf(origin));
    }
    /**
     * Crank and gap use fixed offsets from the legacy room, whatever the layout.
     */
    public BlockPos crank() {
        return at(5, 2, 6);
    }
    public BlockPos output() {
        return origin.offset(layout.objective());
    }
    public BlockPos gap() {
        return at(8, 2, 6);
    }
    public BlockPos exit() {
        return origin.offset(layout.exit());
    }
    public BlockPos finish() {
        return origin.offset(layout.finish());
    }
    public String areaName() {
        return "addungeon_" + cell;
    }

    /**
     * Spans exactly the layout's width, height and depth from the origin, with the upper corner
     * exclusive.
     */
    public net.minecraft.world.phys.AABB contentBounds() {
        return new net.minecraft.world.phys.AABB(Vec3.atLowerCornerOf(origin),
                Vec3.atLowerCornerOf(at(layout.width(), layout.height(), layout.depth())));
    }

    /**
     * Inclusive lower corner of the managed region: foundries reach 32 blocks down (to y 0) and
     * one block out, custom rooms one block out for the barrier shell, legacy rooms start at the
     * origin.
     */
    private BlockPos minimum() {
        return foundry ? origin.offset(-1, -32, -1)
                : (custom ? origin.offset(-1, -1, -1) : origin);
    }

    /**
     * Inclusive upper corner: a legacy room of width 17 ends at x offset 16, while a custom room
     * reaches offset 17, one past its content, for the barrier shell.
     */
    private BlockPos maximum() {
        return at(layout.width() - (custom ? 0 : 1), layout.height() - (custom ? 0 : 1),
                layout.depth() - (custom ? 0 : 1));
    }

    /**
     * Adding one turns the inclusive maximum into the exclusive AABB corner.
     */
    public net.minecraft.world.phys.AABB bounds() {
        return new net.minecraft.world.phys.AABB(Vec3.atLowerCornerOf(minimum()),
                Vec3.atLowerCornerOf(maximum().offset(1, 1, 1)));
    }

    /**
     * Legacy rooms shrink the content box by 0.8 on every side before testing the position.
     */
    public boolean contains(Vec3 position) {
        return contentBounds().deflate(custom ? 0 : 0.8).contains(position);
    }

    /** Generated and imported content must use installed dungeon content. */
    public static Block block(String name) {
        ResourceLocation id = ResourceLocation.parse(name);
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            throw new IllegalStateException("Required dungeon block is missing: " + name);
        }
        return BuiltInRegistries.BLOCK.get(id);
    }

    public static ItemStack item(String name, int count) {
        ResourceLocation id = ResourceLocation.parse(name);
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw new IllegalStateException("Required dungeon item is missing: " + name);
        }
        return new ItemStack(BuiltInRegistries.ITEM.get(id), count);
    }

    /**
     * Calling clean() first removes any previous protection, entities and blocks for this cell;
     * chunks stay forced after a successful build until clean() releases them.
     */
    public void build() throws IOException {
        clean();
        chunks(true);
        Set<Long> fixed = new HashSet<>();
        if (foundry) {
            Foundry.build(this, fixed);
            protect(fixed);
            return;
        }
        if (adventure) {
            ClockworkVault.build(this, fixed);
            protect(fixed);
            return;
        }
        if (custom) {
            if (template == null) {
                // Release the chunks forced above before failing, since no clean() will follow.
                chunks(false);
                throw new IOException("A recovery-only room cannot be rebuilt");
            }
            template.place(level, origin);
            // Places barriers on each face of the inclusive minimum-to-maximum box, a hollow shell
            // one block outside the template content.
            for (BlockPos p : BlockPos.betweenClosed(minimum(), maximum())) {
                if (p.getX() == minimum().getX() || p.getX() == maximum().getX()
                        || p.getY() == minimum().getY() || p.getY() == maximum().getY()
                        || p.getZ() == minimum().getZ() || p.getZ() == maximum().getZ()) {
                    level.setBlockAndUpdate(p,
                            net.minecraft.world.level.block.Blocks.BARRIER.defaultBlockState());
                    fixed.add(p.asLong());
                }
            }
            // Template-protected positions are packed relative to the origin, so they are shifted
            // into world space here.
            for (long relative : template.protectedBlocks()) {
                fixed.add(origin.offset(BlockPos.of(relative)).asLong());
            }
            protect(fixed);
            return;
        }
        // A sealed 17 x 9 x 13 stone brick shell.
        for (int x = 0; x <= 16; x++) {
            for (int z = 0; z <= 12; z++) {
                for (int y = 0; y <= 8; y++) {
                    boolean shell = x == 0 || x == 16 || z == 0 || z == 12
                            || y == 0 || y == 8;
                    BlockState state = shell
                            ? net.minecraft.world.level.block.Blocks.STONE_BRICKS.defaultBlockState()
                            : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
                    BlockPos pos = at(x, y, z);
                    level.setBlock(pos, state, Block.UPDATE_ALL);
                    if (shell) fixed.add(pos.asLong());
                }
            }
        }
        // Light source set into the floor, replacing one shell brick whose position is already
        // recorded as fixed.
        level.setBlockAndUpdate(at(3, 0, 3),
                net.minecraft.world.level.block.Blocks.SEA_LANTERN.defaultBlockState());
        level.setBlockAndUpdate(exit(),
                net.minecraft.world.level.block.Blocks.RED_CONCRETE.defaultBlockState());
        level.setBlockAndUpdate(finish(),
                net.minecraft.world.level.block.Blocks.LIME_CONCRETE.defaultBlockState());

        // Shafts leave a one-block gap at x = 8 for the player to fill.
        for (int x : new int[]{6, 7, 9}) {
            level.setBlockAndUpdate(at(x, 2, 6), shaft());
        }
        // The speedometer sits at the layout's objective, the same spot rotating() inspects.
        level.setBlockAndUpdate(output(),
                block("create:speedometer").defaultBlockState()
                        .setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING,
                                Direction.NORTH)
                        .setValue(com.simibubi.create.content.kinetics.base.DirectionalAxisKineticBlock.AXIS_ALONG_FIRST_COORDINATE,
                                true));
        level.setBlockAndUpdate(crank(),
                block("create:hand_crank").defaultBlockState()
                        .setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING,
                                Direction.WEST));
        level.setBlockAndUpdate(at(3, 1, 7),
                net.minecraft.world.level.block.Blocks.BARREL.defaultBlockState());
        // The pattern match skips filling when no barrel block entity exists at that spot.
        if (level.getBlockEntity(at(3, 1, 7)) instanceof net.minecraft.world.level.block.entity.BarrelBlockEntity barrel) {
            barrel.setItem(0, item("create:shaft", 4));
            barrel.setItem(1, item("create:hand_crank", 1));
            barrel.setItem(2, item("create:speedometer", 1));
        }
        // Only the shell is protected, leaving shafts, crank, gauge and barrel breakable.
        protect(fixed);
    }

    /**
     * Records the fixed positions as protected areas in the Unbreakable store, bounded by
     * minimum() and maximum(); each area gets a fresh random UUID string.
     */
    private void protect(Set<Long> fixed) throws IOException {
        if (foundry) {
            // Split the large structure into 96-block tiles, then register
            // them in one edit.
            Map<BlockPos, Set<Long>> tiles = new HashMap<>();
            BlockPos min = minimum();
            BlockPos max = maximum();
            for (long packed : fixed) {
                BlockPos p = BlockPos.of(packed);
                // Tile indexes are offsets from the minimum divided by 96: a position 200 blocks
                // east of it lands in tile x = 2, covering offsets 192 to 287, clipped to the
                // maximum.
                BlockPos tile = new BlockPos((p.getX() - min.getX()) / 96,
                        (p.getY() - min.getY()) / 96, (p.getZ() - min.getZ()) / 96);
                tiles.computeIfAbsent(tile, k -> new HashSet<>()).add(packed);
            }
            java.util.List<AreaBook.Area> areas = new java.util.ArrayList<>();
            for (Map.Entry<BlockPos, Set<Long>> entry : tiles.entrySet()) {
                BlockPos tile = entry.getKey();
                BlockPos a = min.offset(tile.getX() * 96, tile.getY() * 96, tile.getZ() * 96);
                BlockPos b = new BlockPos(
                        Math.min(max.getX(), a.getX() + 95),
                        Math.min(max.getY(), a.getY() + 95),
                        Math.min(max.getZ(), a.getZ() + 95));
                // Tile names extend areaName() with "_f_" and the tile indexes, the prefix clean()
                // searches for.
                areas.add(new AreaBook.Area(areaName() + "_f_" + tile.getX() + "_"
                        + tile.getY() + "_" + tile.getZ(), DIMENSION.location().toString(),
                        AreaBook.Bounds.between(point(a), point(b)), entry.getValue(),
                        UUID.randomUUID().toString()));
            }
            // All tile areas are added inside one edit of the store.
            Unbreakable.store(level.getServer()).edit(book -> {
                for (AreaBook.Area tileArea : areas) book.put(tileArea);
            });
            return;
        }

        // Non-foundry rooms use a single area named after the cell holding every fixed position.
        AreaBook.Bounds bounds = AreaBook.Bounds.between(point(minimum()), point(maximum()));
        AreaBook.Area area = new AreaBook.Area(areaName(), DIMENSION.location().toString(),
                bounds, fixed, UUID.randomUUID().toString());
        Unbreakable.store(level.getServer()).edit(book -> book.put(area));
    }

    private static AreaBook.Point point(BlockPos p) {
        return new AreaBook.Point(p.getX(), p.getY(), p.getZ());
    }

    /**
     * Shafts are aligned with the X axis to match the row laid along x in build().
     */
    public static BlockState shaft() {
        return block("create:shaft").defaultBlockState()
                .setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.AXIS,
                        Direction.Axis.X);
    }

    /**
     * Needs the speedometer still in place, a kinetic block entity and a speed magnitude of at
     * least 1, so 0.5 counts as stopped.
     */
    public boolean rotating() {
        return level.getBlockState(output()).is(block("create:speedometer"))
                && level.getBlockEntity(output()) instanceof KineticBlockEntity kinetic
                && Math.abs(kinetic.getSpeed()) >= 1;
    }

    /** Removes this cell's protections, entities and blocks. */
    public void clean() throws IOException {
        // Tile area names are collected into a list before any removal, so the book is not changed
        // while its areas are being streamed.
        Unbreakable.store(level.getServer()).edit(book -> {
            book.remove(areaName());
            if (foundry) {
                for (String name : book.areas().stream()
                        .map(AreaBook.Area::name)
                        .filter(n -> n.startsWith(areaName() + "_f_"))
                        .toList()) {
                    book.remove(name);
                }
            }
        });
        // Non-player entities within two blocks of the bounds are discarded both before and after
        // the blocks go, the second pass catching any that appear during removal.
        for (net.minecraft.world.entity.Entity entity : level.getEntities(
                (net.minecraft.world.entity.Entity) null, bounds().inflate(2),
                e -> !(e instanceof net.minecraft.world.entity.player.Player))) {
            entity.discard();
        }
        if (foundry) {
            Foundry.clear(this);
        } else {
            for (BlockPos pos : BlockPos.betweenClosed(minimum(), maximum())) {
                // Containers are emptied before being set to air so their contents are not spilled
                // into the room.
                if (level.getBlockEntity(pos) instanceof net.minecraft.world.Container container) {
                    container.clearContent();
                }
                level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_ALL);
            }
        }
        for (net.minecraft.world.entity.Entity entity : level.getEntities(
                (net.minecraft.world.entity.Entity) null, bounds().inflate(2),
                e -> !(e instanceof net.minecraft.world.entity.player.Player))) {
            entity.discard();
        }
        chunks(false);
    }

    /**
     * Shifting right by four converts block coordinates to chunk coordinates, flooring negatives:
     * a custom cell 0 starts at x -1, which is chunk -1.
     */
    private void chunks(boolean forced) {
        for (int x = minimum().getX() >> 4; x <= maximum().getX() >> 4; x++) {
            for (int z = minimum().getZ() >> 4; z <= maximum().getZ() >> 4; z++) {
                level.setChunkForced(x, z, forced);
            }
        }
    }
}
