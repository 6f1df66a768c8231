/*
 * Keeps dungeon templates as ".nbt" files under one root directory. IDs are checked against a
 * strict pattern before they are turned into file names for lookup. capture checks the selection
 * first: the size limit, the dimension, the box, loaded chunks, the speedometer objective and
 * entities that cross the edge. It then copies the blocks and entities into a structure and
 * records which blocks the unbreakable area book protects. Reading and writing files go through
 * RecoveryStore, and save refuses an existing file unless replace is set.
 */
package com.raldaro.dungeons;

import com.raldaro.unbreakable.AreaBook;
import com.raldaro.unbreakable.Unbreakable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

public final class TemplateStore {
    /**
     * Reserved: checkId rejects it and the list command adds it separately.
     */
    public static final String PROTOTYPE = "prototype";
    private final Path root;

    public TemplateStore(Path root) throws IOException {
        this.root = root;
        Files.createDirectories(root);
    }

    /**
     * The first character may not be a hyphen and the length is 1 to 48. "room_2-a" passes, while
     * "-room" and "Room" fail. Dots and slashes are excluded, so a valid ID never leaves the root
     * directory.
     */
    public static void checkId(String id) throws IOException {
        if (id == null || !id.matches("[a-z0-9_][a-z0-9_-]{0,47}")
                || id.equals(PROTOTYPE)) {
            throw new IOException(
                    "Use 1-48 lower-case letters, numbers, underscores or hyphens. "
                            + "'prototype' is reserved.");
        }
    }

    public List<String> list() throws IOException {
        // Returns the file names without ".nbt", sorted. Names are not passed through checkId
        // here.
        try (var files = Files.list(root)) {
            return files.filter(p -> p.getFileName().toString().endsWith(".nbt"))
                    .map(p -> p.getFileName().toString().replaceFirst("\\.nbt$", ""))
                    .sorted().toList();
        }
    }

    public DungeonTemplate get(String id) throws IOException {
        checkId(id);
        Path file = root.resolve(id + ".nbt");
        if (!Files.isRegularFile(file)) throw new IOException("No saved template named " + id);
        // Rejects a file whose stored ID does not match the name it was requested by.
        DungeonTemplate template = DungeonTemplate.load(RecoveryStore.read(file));
        if (!template.id().equals(id)) {
            throw new IOException("Template ID differs from its filename. File preserved.");
        }
        return template;
    }

    public void save(DungeonTemplate template, boolean replace) throws IOException {
        Path file = root.resolve(template.id() + ".nbt");
        if (Files.exists(file) && !replace) {
            throw new IOException("Template already exists. Use 'save <id> replace' "
                    + "to overwrite it with a backup.");
        }
        RecoveryStore.write(file, template.save());
    }

    public DungeonTemplate capture(String id, ServerLevel level, BlockPos min, BlockPos max,
            RoomLayout layout) throws IOException {
        checkId(id);
        // This rejects the 208 x 184 x 240 size that RoomLayout otherwise accepts.
        if (layout.width() > 64 || layout.height() > 64 || layout.depth() > 64) {
            throw new IOException("Captured templates are limited to 64 blocks per axis.");
        }
        if (level.dimension().equals(TestRoom.DIMENSION)) {
            throw new IOException("Capture the source build outside active dungeon instances.");
        }
        // The box must match the layout exactly and lie within the level's build height.
        if (max.getX() - min.getX() + 1 != layout.width()
                || max.getY() - min.getY() + 1 != layout.height()
                || max.getZ() - min.getZ() + 1 != layout.depth()
                || min.getY() < level.getMinBuildHeight()
                || max.getY() >= level.getMaxBuildHeight()) {
            throw new IOException("Selection does not match the room layout or world height");
        }
        // Block coordinates shifted right by 4 give chunk coordinates. For example, x from -5 to
        // 20 covers chunks -1 to 1.
        for (int x = min.getX() >> 4; x <= max.getX() >> 4; x++) {
            for (int z = min.getZ() >> 4; z <= max.getZ() >> 4; z++) {
                if (!level.hasChunk(x, z)) {
                    throw new IOException("Load all source chunks before capturing the build.");
                }
            }
        }
        // The objective offset is added to min to get the world block.
        if (!level.getBlockState(min.offset(layout.objective()))
                .is(TestRoom.block("create:speedometer"))) {
            throw new IOException("The objective marker must identify a Create speedometer.");
        }
        AABB selected = new AABB(min.getX(), min.getY(), min.getZ(),
                max.getX() + 1, max.getY() + 1, max.getZ() + 1);
        // Players are skipped. Any other entity must lie wholly inside the box, with the box's max
        // edges one block past max.
        for (Entity entity : level.getEntities((Entity) null, selected, e -> !(e instanceof Player))) {
            AABB box = entity.getBoundingBox();
            if (box.minX < selected.minX || box.minY < selected.minY || box.minZ < selected.minZ
                    || box.maxX > selected.maxX || box.maxY > selected.maxY
                    || box.maxZ > selected.maxZ) {
                throw new IOException("An entity crosses the selection boundary. "
                        + "Include it completely or move it away.");
            }
        }
        StructureTemplate structure = new StructureTemplate();
        // The true argument includes entities. No block type is excluded.
        structure.fillFromWorld(level, min,
                new Vec3i(layout.width(), layout.height(), layout.depth()), true, null);
        Set<Long> protectedBlocks = new HashSet<>();
        AreaBook protection = Unbreakable.store(level.getServer()).book();
        // Positions are stored as offsets from min packed into longs, matching the layout's
        // relative markers.
        for (BlockPos p : BlockPos.betweenClosed(min, max)) {
            if (protection.protects(level.dimension().location().toString(), p.asLong())) {
                protectedBlocks.add(p.subtract(min).asLong());
            }
        }
        // Each capture gets a new random UUID, even when it replaces a template with the same ID.
        return new DungeonTemplate(id, UUID.randomUUID(), layout,
                structure.save(new CompoundTag()), protectedBlocks);
    }
}
