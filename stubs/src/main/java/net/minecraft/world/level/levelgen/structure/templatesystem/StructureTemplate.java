// Stand-in for Minecraft's structure template: captured blocks (with block entity data) and entities, saved in the game's shape.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class StructureTemplate {
    private Vec3i size = new Vec3i(0, 0, 0);
    private final List<BlockState> palette = new ArrayList<>();
    private final List<CompoundTag> blocks = new ArrayList<>(), entities = new ArrayList<>();

    public Vec3i getSize() { return size; }

    public void fillFromWorld(Level level, BlockPos origin, Vec3i size, boolean withEntities, Block toIgnore) {
        this.size = size; palette.clear(); blocks.clear(); entities.clear();
        // Keeps the scan order; Minecraft groups captured blocks by kind and sorts each group by
        // position.
        for (BlockPos p : BlockPos.betweenClosed(origin, origin.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1))) {
            BlockState state = level.getBlockState(p);
            if (toIgnore != null && state.is(toIgnore)) continue;
            int index = palette.indexOf(state);
            if (index < 0) { index = palette.size(); palette.add(state); }
            CompoundTag block = new CompoundTag();
            block.put("pos", ints(p.getX() - origin.getX(), p.getY() - origin.getY(), p.getZ() - origin.getZ()));
            block.putInt("state", index);
            BlockEntity be = level.getBlockEntity(p);
            if (be != null) block.put("nbt", be.saveWithId(level.registryAccess()));
            blocks.add(block);
        }
        if (withEntities) for (Entity e : level.getEntities((Entity) null, new AABB(Vec3.atLowerCornerOf(origin), Vec3.atLowerCornerOf(origin.offset(size))), e -> !(e instanceof Player))) {
            CompoundTag entity = new CompoundTag();
            Vec3 rel = e.position().subtract(Vec3.atLowerCornerOf(origin));
            ListTag pos = new ListTag(); pos.add(DoubleTag.valueOf(rel.x)); pos.add(DoubleTag.valueOf(rel.y)); pos.add(DoubleTag.valueOf(rel.z));
            entity.put("pos", pos);
            BlockPos anchor = BlockPos.containing(rel);
            entity.put("blockPos", ints(anchor.getX(), anchor.getY(), anchor.getZ()));
            CompoundTag nbt = e.saveWithoutId(new CompoundTag());
            nbt.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString());
            nbt.remove("UUID");
            entity.put("nbt", nbt);
            entities.add(entity);
        }
    }

    private static ListTag ints(int x, int y, int z) { ListTag l = new ListTag(); l.add(IntTag.valueOf(x)); l.add(IntTag.valueOf(y)); l.add(IntTag.valueOf(z)); return l; }

    public CompoundTag save(CompoundTag tag) {
        ListTag paletteTag = new ListTag();
        for (BlockState state : palette) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            if (!state.getValues().isEmpty()) {
                CompoundTag props = new CompoundTag();
                state.getValues().forEach((p, v) -> props.putString(p.getName(), name(p, v)));
                entry.put("Properties", props);
            }
            paletteTag.add(entry);
        }
        ListTag blockTag = new ListTag(); blocks.forEach(b -> blockTag.add(b.copy()));
        ListTag entityTag = new ListTag(); entities.forEach(e -> entityTag.add(e.copy()));
        tag.put("size", ints(size.getX(), size.getY(), size.getZ()));
        tag.put("palette", paletteTag);
        tag.put("blocks", blockTag);
        tag.put("entities", entityTag);
        // A fixed number; Minecraft writes the running game's data version.
        tag.putInt("DataVersion", 3955);
        return tag;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property p, Comparable v) { return p.getName(v); }

    /**
     * Ignores blockLookup and reads blocks from the built-in registry. Minecraft resolves names
     * through the lookup and uses air for an unknown name.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load(HolderLookup.RegistryLookup<Block> blockLookup, CompoundTag tag) {
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        size = new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2));
        palette.clear(); blocks.clear(); entities.clear();
        for (Tag t : tag.getList("palette", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(entry.getString("Name")));
            BlockState state = block.defaultBlockState();
            CompoundTag props = entry.getCompound("Properties");
            for (String key : props.getAllKeys()) {
                Property p = block.getStateDefinition().getProperty(key);
                // A value that does not parse throws here; Minecraft logs it and leaves that
                // property at its default.
                if (p != null) state = state.setValue(p, (Comparable) p.getValue(props.getString(key)).orElseThrow());
            }
            palette.add(state);
        }
        tag.getList("blocks", Tag.TAG_COMPOUND).forEach(t -> blocks.add(((CompoundTag) t).copy()));
        tag.getList("entities", Tag.TAG_COMPOUND).forEach(t -> entities.add(((CompoundTag) t).copy()));
    }

    /**
     * Ignores pivot and random and places everything unrotated; Minecraft uses them for the
     * settings' rotation, mirror and processors.
     */
    public boolean placeInWorld(Level level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        for (CompoundTag block : blocks) {
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            BlockPos p = origin.offset(pos.getInt(0), pos.getInt(1), pos.getInt(2));
            if (settings.getBoundingBox() != null && !settings.getBoundingBox().isInside(p)) continue;
            level.setBlock(p, palette.get(block.getInt("state")), flags);
            if (block.contains("nbt", Tag.TAG_COMPOUND) && level.getBlockEntity(p) instanceof BlockEntity be) be.loadWithComponents(block.getCompound("nbt"), level.registryAccess());
        }
        if (!settings.isIgnoreEntities()) for (CompoundTag entity : entities) {
            CompoundTag nbt = entity.getCompound("nbt");
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(nbt.getString("id")));
            Entity e = type == null ? null : type.create(level);
            if (e == null) continue;
            ListTag pos = entity.getList("pos", Tag.TAG_DOUBLE);
            e.load(nbt);
            e.setPos(origin.getX() + pos.getDouble(0), origin.getY() + pos.getDouble(1), origin.getZ() + pos.getDouble(2));
            level.addFreshEntity(e);
        }
        return true;
    }
}
