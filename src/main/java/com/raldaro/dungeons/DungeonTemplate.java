/*
 * Holds one captured dungeon room as an immutable value: an id, a revision UUID, its RoomLayout, a
 * structure-template NBT copy and a set of protected positions packed as longs in template-local
 * coordinates. Both the constructor and load funnel into validateStructure. That check matches the
 * NBT to the layout and admits only whitelisted blocks, block properties, entities and item
 * stacks, which are found by a recursive NBT walk. save writes the form that load reads back.
 * place validates again, places the structure inside the layout's box and then makes every Create
 * kinetic block entity in that box drop its kinetic state and recompute it.
 */
package com.raldaro.dungeons;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class DungeonTemplate {
    private final String id;
    private final UUID revision;
    private final RoomLayout layout;
    /**
     * Kept private and copied on the way in and out, so validated data cannot be changed through a
     * caller's reference.
     */
    private final CompoundTag structure;
    /**
     * Each entry is a BlockPos.asLong value relative to the template origin, checked against the
     * layout bounds during validation.
     */
    private final Set<Long> protectedBlocks;

    public DungeonTemplate(String id, UUID revision, RoomLayout layout, CompoundTag structure, Set<Long> protectedBlocks) throws IOException {
        TemplateStore.checkId(id);
        this.id = id; this.revision = Objects.requireNonNull(revision); this.layout = Objects.requireNonNull(layout);
        // Validation runs on these copies, so the stored state is exactly what was checked.
        this.structure = structure.copy(); this.protectedBlocks = Set.copyOf(protectedBlocks);
        validateStructure();
    }

    public String id() { return id; }
    public UUID revision() { return revision; }
    public RoomLayout layout() { return layout; }
    public Set<Long> protectedBlocks() { return protectedBlocks; }
    public CompoundTag structure() { return structure.copy(); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Version", 1); tag.putString("Id", id); tag.putUUID("Revision", revision);
        tag.put("Room", layout.save()); tag.put("Structure", structure.copy());
        // Sorted, so the same set always serialises to the same array.
        tag.putLongArray("Protected", protectedBlocks.stream().mapToLong(Long::longValue).sorted().toArray());
        return tag;
    }

    public static DungeonTemplate load(CompoundTag tag) throws IOException {
        // A missing Version reads as 0 and is rejected like a wrong one; the id is checked later
        // by the constructor through TemplateStore.checkId.
        if (tag.getInt("Version") != 1 || !tag.hasUUID("Revision") || !tag.contains("Room", Tag.TAG_COMPOUND) || !tag.contains("Structure", Tag.TAG_COMPOUND) || !tag.contains("Protected", Tag.TAG_LONG_ARRAY)) throw new IOException("Unsupported template. File preserved.");
        Set<Long> protectedBlocks = new HashSet<>();
        // Duplicates are refused here because adding them to the set would silently merge them.
        for (long pos : tag.getLongArray("Protected")) if (!protectedBlocks.add(pos)) throw new IOException("Duplicate template protection position");
        return new DungeonTemplate(tag.getString("Id"), tag.getUUID("Revision"), RoomLayout.load(tag.getCompound("Room")), tag.getCompound("Structure"), protectedBlocks);
    }

    private boolean inside(BlockPos p) {
        // Half-open ranges in template-local space: with width 5, x may be 0 to 4.
        return p.getX() >= 0 && p.getX() < layout.width() && p.getY() >= 0 && p.getY() < layout.height() && p.getZ() >= 0 && p.getZ() < layout.depth();
    }

    private void validateStructure() throws IOException {
        ListTag size = structure.getList("size", Tag.TAG_INT);
        // The size list must equal the layout's width, height and depth, so a template cannot be
        // paired with a layout of another shape.
        if (size.size() != 3 || size.getInt(0) != layout.width() || size.getInt(1) != layout.height() || size.getInt(2) != layout.depth() || !structure.contains("palette", Tag.TAG_LIST) || !structure.contains("blocks", Tag.TAG_LIST) || !structure.contains("entities", Tag.TAG_LIST)) throw new IOException("Template structure does not match its room layout.");
        ListTag palette = structure.getList("palette", Tag.TAG_COMPOUND);
        if (palette.isEmpty()) throw new IOException("Template has no block palette");
        for (Tag entry : palette) {
            ResourceLocation block = ResourceLocation.tryParse(((CompoundTag) entry).getString("Name"));
            if (block == null || !BuiltInRegistries.BLOCK.containsKey(block)) throw new IOException("Template needs an unavailable block: " + block);
            if (!supportedBlock(block)) throw new IOException("Unsupported template block: " + block + ". Use local vanilla blocks and supported Create kinetics.");
            StateDefinition<Block, BlockState> definition = BuiltInRegistries.BLOCK.get(block).getStateDefinition();
            CompoundTag properties = ((CompoundTag) entry).getCompound("Properties");
            for (String key : properties.getAllKeys()) {
                Property<?> property = definition.getProperty(key);
                // The property must exist on that block and its stored string must parse to one of
                // the property's values; getValue yields an empty Optional otherwise.
                if (property == null || property.getValue(properties.getString(key)).isEmpty()) throw new IOException("Unsupported block property: " + block + "." + key);
            }
        }
        Set<Long> positions = new HashSet<>();
        for (Tag entry : structure.getList("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) entry;
            BlockPos pos = position(block.getList("pos", Tag.TAG_INT));
            // Each block entry needs an in-bounds position seen for the first time and a state
            // index inside the palette; for example, with 12 palette entries the index must lie in
            // 0 to 11.
            if (!inside(pos) || !positions.add(pos.asLong()) || !block.contains("state", Tag.TAG_INT) || block.getInt("state") < 0 || block.getInt("state") >= palette.size()) throw new IOException("Invalid template block position or state");
            validateItems(block.getCompound("nbt"));
            // A container that still holds a loot table reference is refused, so only contents
            // already present in the NBT are captured.
            if (block.getCompound("nbt").contains("LootTable")) throw new IOException("Open loot containers before capturing their fixed contents.");
        }
        // Combined with the bounds and uniqueness checks above, this means each cell appears
        // exactly once; a 3 by 2 by 4 room needs exactly 24 block entries.
        if (positions.size() != layout.width() * layout.height() * layout.depth()) throw new IOException("Template must include every selected position, including air.");
        for (long pos : protectedBlocks) if (!inside(BlockPos.of(pos))) throw new IOException("Protection outside template bounds");
        for (Tag entry : structure.getList("entities", Tag.TAG_COMPOUND)) {
            CompoundTag entity = (CompoundTag) entry;
            if (!inside(position(entity.getList("blockPos", Tag.TAG_INT)))) throw new IOException("Entity anchor outside template bounds");
            // The exact entity position must be three finite doubles inside the half-open room
            // bounds, in addition to its block anchor being inside.
            ListTag pos = entity.getList("pos", Tag.TAG_DOUBLE); if (pos.size() != 3 || !Double.isFinite(pos.getDouble(0)) || !Double.isFinite(pos.getDouble(1)) || !Double.isFinite(pos.getDouble(2)) || pos.getDouble(0) < 0 || pos.getDouble(0) >= layout.width() || pos.getDouble(1) < 0 || pos.getDouble(1) >= layout.height() || pos.getDouble(2) < 0 || pos.getDouble(2) >= layout.depth()) throw new IOException("Invalid template entity position");
            CompoundTag nbt = entity.getCompound("nbt"); ResourceLocation type = ResourceLocation.tryParse(nbt.getString("id"));
            // The entity id must parse, be registered and appear in SUPPORTED_ENTITIES as a full
            // string.
            if (type == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(type) || !SUPPORTED_ENTITIES.contains(type.toString())) throw new IOException("Unsupported template entity: " + type);
            if (nbt.contains("Passengers") || nbt.contains("Leash") || nbt.contains("Owner") || nbt.contains("OwnerUUID")) throw new IOException("Dismount, unleash and remove owned entities before capturing a template.");
            validateItems(nbt);
        }
    }

    /**
     * Ids in the minecraft namespace pass unless listed in UNSUPPORTED_BLOCKS; ids in the create
     * namespace pass only if their path is in CREATE_BLOCKS; any other namespace fails.
     */
    public static boolean supportedBlock(ResourceLocation id) {
        return id.getNamespace().equals("minecraft") ? !UNSUPPORTED_BLOCKS.contains(id.toString()) : id.getNamespace().equals("create") && CREATE_BLOCKS.contains(id.getPath());
    }

    public static boolean supportedSupply(ItemStack stack) {
        // An empty stack is accepted; any other stack is judged by its item id through
        // supportedItem.
        return stack.isEmpty() || supportedItem(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * Walks the whole NBT tree, treating any compound that has a string id and an int count as an
     * item stack, so items nested in container lists or entity data are checked too; subtrees
     * under minecraft:custom_data are skipped.
     */
    private static void validateItems(Tag value) throws IOException {
        if (value instanceof CompoundTag compound) {
            if (compound.contains("id", Tag.TAG_STRING) && compound.contains("count", Tag.TAG_INT)) {
                ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || !supportedItem(id)) throw new IOException("Unsupported template supply: " + id);
            }
            for (String key : compound.getAllKeys()) if (!key.equals("minecraft:custom_data")) validateItems(compound.get(key));
        } else if (value instanceof ListTag list) for (Tag element : list) validateItems(element);
    }

    private static boolean supportedItem(ResourceLocation id) {
        // A block item is judged by the block it places, so an item for an unsupported block is
        // refused even in the minecraft namespace.
        if (BuiltInRegistries.ITEM.get(id) instanceof BlockItem item) {
            return supportedBlock(BuiltInRegistries.BLOCK.getKey(item.getBlock()));
        }
        // Other items pass only in the minecraft namespace or as the two named create items.
        return id.getNamespace().equals("minecraft") || id.toString().equals("create:wrench") || id.toString().equals("create:belt_connector");
    }

    private static BlockPos position(ListTag list) throws IOException {
        // Position lists must hold exactly three ints.
        if (list.size() != 3) throw new IOException("Invalid structure position");
        return new BlockPos(list.getInt(0), list.getInt(1), list.getInt(2));
    }

    public void place(ServerLevel level, BlockPos origin) throws IOException {
        // Validation repeats here, so placement runs the same checks as construction.
        validateStructure();
        StructureTemplate decoded = new StructureTemplate(); decoded.load(level.registryAccess().lookupOrThrow(Registries.BLOCK), structure.copy());
        // The bounding box limits placement to the layout's footprint: origin (10,64,10) with
        // width 5, height 3 and depth 4 gives a box from (10,64,10) to (14,66,13).
        StructurePlaceSettings settings = new StructurePlaceSettings().setIgnoreEntities(false)
                .setFinalizeEntities(false)
                .setBoundingBox(new BoundingBox(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + layout.width() - 1,
                        origin.getY() + layout.height() - 1, origin.getZ() + layout.depth() - 1));
        // UPDATE_ALL asks for block updates and client sync. A false return means the template
        // placed nothing.
        if (!decoded.placeInWorld(level, origin, origin, settings, level.random, Block.UPDATE_ALL)) throw new IOException("Template placement failed");
        List<KineticBlockEntity> machines = new ArrayList<>();
        // The first pass clears kinetic data on every machine in the placed box and collects them.
        for (BlockPos p : BlockPos.betweenClosed(origin, origin.offset(layout.width() - 1, layout.height() - 1, layout.depth() - 1))) if (level.getBlockEntity(p) instanceof KineticBlockEntity machine) { machine.clearKineticInformation(); machines.add(machine); }
        // The second pass flags each machine to recompute its speed, so every machine is cleared
        // before any is flagged.
        for (KineticBlockEntity machine : machines) { machine.updateSpeed = true; machine.setChanged(); }
    }

    /**
     * Only consulted for ids in the minecraft namespace; see supportedBlock.
     */
    private static final Set<String> UNSUPPORTED_BLOCKS = Set.of("minecraft:ender_chest", "minecraft:nether_portal", "minecraft:end_portal",
            "minecraft:end_gateway", "minecraft:command_block", "minecraft:chain_command_block",
            "minecraft:repeating_command_block", "minecraft:structure_block", "minecraft:jigsaw",
            "create:redstone_link", "create:stock_link",
            "create:display_link", "create:track_station");

    /**
     * Compared against the full namespaced id string.
     */
    private static final Set<String> SUPPORTED_ENTITIES = Set.of("minecraft:armor_stand", "minecraft:item_frame",
            "minecraft:glow_item_frame", "minecraft:painting", "minecraft:item");

    // Create block paths allowed in templates.
    private static final Set<String> CREATE_BLOCKS = Set.of("shaft", "cogwheel", "large_cogwheel", "gearbox", "vertical_gearbox",
            "gearshift", "clutch", "encased_chain_drive", "adjustable_chain_gearshift", "sequenced_gearshift",
            "rotation_speed_controller", "speedometer", "stressometer", "hand_crank", "copper_valve_handle",
            "white_valve_handle", "orange_valve_handle", "magenta_valve_handle", "light_blue_valve_handle",
            "yellow_valve_handle", "lime_valve_handle", "pink_valve_handle", "gray_valve_handle", "light_gray_valve_handle",
            "cyan_valve_handle", "purple_valve_handle", "blue_valve_handle", "brown_valve_handle", "green_valve_handle",
            "red_valve_handle", "black_valve_handle", "creative_motor", "water_wheel", "large_water_wheel",
            "water_wheel_structure", "andesite_encased_shaft", "brass_encased_shaft", "andesite_encased_cogwheel",
            "brass_encased_cogwheel", "andesite_encased_large_cogwheel", "brass_encased_large_cogwheel", "andesite_casing",
            "brass_casing");
}
