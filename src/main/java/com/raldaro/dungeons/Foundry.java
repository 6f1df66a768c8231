/*
 * Builds and maintains a foundry dungeon inside a TestRoom: a domed deepslate cave with workshops
 * linked by a tiled route, a hidden room, three machine puzzle stages and a boss platform. The
 * static position helpers and constants name the puzzle blocks that other code can inspect. build
 * writes blocks through the Build helper, which records each locked, non-air position as a packed
 * long in the caller's fixed set. puzzle and arena write into the same set. bridge, gate and
 * productionGate call level.setBlock directly and never touch fixed. build runs the three puzzle
 * stages and arena before a final pass that sends neighbour updates to Create block entities.
 * puzzle is public, so it can also rebuild one stage on its own, and clear empties the room's
 * whole box.
 */
package com.raldaro.dungeons;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.content.kinetics.speedController.SpeedControllerBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Coordinates in constants and in Build calls are offsets from the room origin; the public helpers
 * below return world positions through TestRoom.at or by adding r.origin.
 */
public final class Foundry {
    public static final String ID = "builtin:brassheart_foundry";
    /**
     * The first three numbers equal the extents clear scans (origin plus 207, 183 and 239). The
     * Vec3 sits above the start of the first path at (58, 28), and the last BlockPos equals the
     * lane-0 speedometer offset.
     */
    public static final RoomLayout LAYOUT = new RoomLayout(208, 184, 240, new Vec3(58.5, 16, 28.5),
        new BlockPos(58, 15, 26), new BlockPos(104, 15, 158), new BlockPos(28, 17, 56));
    public static final List<String> TASKS = List.of(
        "Restore power to the production halls.",
        "Prepare the foundry's casting stock.",
        "Restore the forge's water balance.",
        "Reach the guardian's rally point.",
        "Awaken the foundry's guardian.",
        "Defeat the foundry's guardian.");

    /**
     * Centre of the arena platform, since (83+125)/2 = 104 and (141+175)/2 = 158; arena places the
     * keystone block here.
     */
    public static final BlockPos KEYSTONE = new BlockPos(104, 16, 158);
    /**
     * Same offset as the single cracked stone brick that build places unlocked in the hidden
     * room's wall.
     */
    public static final BlockPos SECRET = new BlockPos(119, 17, 91);
    /**
     * End of the last path and centre of the polished deepslate pad; rally spreads players along x
     * around it.
     */
    public static final BlockPos RALLY = new BlockPos(104, 16, 196);
    /**
     * Registry paths in the create namespace; supply tests item ids against this set and
     * interactive tests block ids, so one list serves both.
     */
    public static final Set<String> MACHINES = Set.of(
        "rotation_speed_controller", "gearshift", "clutch", "shaft", "cogwheel", "large_cogwheel",
        "sequenced_gearshift", "mechanical_press", "depot", "belt", "brass_funnel", "brass_belt_funnel",
        "andesite_funnel", "andesite_belt_funnel", "fluid_pipe", "mechanical_pump", "fluid_valve",
        "fluid_tank", "copper_valve_handle");

    private Foundry() {
    }

    /** Returns whether this item may be supplied to players in the foundry. */
    public static boolean supply(ItemStack stack) {
        // An empty stack always counts as allowed.
        if (stack.isEmpty()) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // && binds tighter than ||, so the MACHINES test only applies to create ids, while every
        // minecraft item passes. For example create:iron_sheet passes through the regex, but a
        // create id outside these tests and outside MACHINES fails.
        return id.getNamespace().equals("minecraft") || id.toString().equals("create:wrench")
            || id.toString().equals("create:belt_connector") || id.toString().equals("create:filter")
            || id.toString().matches("create:(iron_sheet|copper_sheet|golden_sheet)")
            || id.getNamespace().equals("create") && MACHINES.contains(id.getPath());
    }

    /**
     * Only barrels, levers and stone buttons pass among vanilla blocks. Creative motors,
     * speedometers and stressometers are not in MACHINES, so those blocks placed by puzzle return
     * false.
     */
    public static boolean interactive(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return state.is(Blocks.BARREL) || state.is(Blocks.LEVER) || state.is(Blocks.STONE_BUTTON)
            || id.getNamespace().equals("create") && MACHINES.contains(id.getPath());
    }

    /**
     * Speedometer of stage-0 lane i, three blocks past its controller; i = 1 gives offset (28, 17,
     * 65).
     */
    public static BlockPos meter(TestRoom r, int i) {
        return r.at(28, 17, 56 + 9 * i);
    }

    /**
     * Rotation speed controller of stage-0 lane i, which puzzle starts at target speed 8.
     */
    public static BlockPos controller(TestRoom r, int i) {
        return r.at(28, 17, 53 + 9 * i);
    }

    /**
     * Barrel fed by the inserting funnel of stage-1 lane i, at z = 44 + 9i + 1.
     */
    public static BlockPos receiver(TestRoom r, int i) {
        return r.at(113, 18, 45 + 9 * i);
    }

    /**
     * Filter of the inserting brass funnel just west of the receiver barrel; puzzle null-checks
     * this result before using it.
     */
    public static FilteringBehaviour filter(TestRoom r, int i) {
        return BlockEntityBehaviour.get(r.level.getBlockEntity(r.at(112, 18, 45 + 9 * i)),
            FilteringBehaviour.TYPE);
    }

    /**
     * Lower tank of stage-2 lane i, at x 142, 152 or 162.
     */
    public static BlockPos reservoir(TestRoom r, int i) {
        return r.at(142 + 10 * i, 17, 78);
    }

    public static BlockPos resetButton(TestRoom r, int i) {
        // Absolute position of the stage's reset button (y 17 is where puzzle sets the button); an
        // i outside 0..2 throws ArrayIndexOutOfBoundsException.
        return r.at(new int[] {57, 119, 173}[i], 17, new int[] {65, 69, 88}[i]);
    }

    public static Vec3 rally(TestRoom r, int i) {
        // Slots are 1.2 apart around RALLY: i = 0 shifts x by -1.8 and i = 3 by +1.8, at the
        // bottom face of the block.
        return Vec3.atBottomCenterOf(r.origin.offset(RALLY)).add((i - 1.5D) * 1.2D, 0, 0);
    }

    public static boolean platform(TestRoom r, Vec3 position) {
        Vec3 p = position.subtract(Vec3.atLowerCornerOf(r.origin));
        // The 15.9 to 17.0 band accepts an entity standing on the floor at y 15, whose top is
        // 16.0. Math.floor keeps columns right for negative offsets, where a plain cast would
        // round toward zero.
        return p.y >= 15.9D && p.y <= 17.0D && platform((int) Math.floor(p.x), (int) Math.floor(p.z));
    }

    /**
     * The rectangle 83..125 by 141..175 minus chamfered corners: dx and dz are distances to the
     * nearest edges, and the cell counts only if their sum is at least 3. So (84, 142) gives 1 + 1
     * = 2 and is out, while (85, 142) gives 2 + 1 = 3 and is in.
     */
    private static boolean platform(int x, int z) {
        if (x < 83 || x > 125 || z < 141 || z > 175) {
            return false;
        }
        int dx = Math.min(x - 83, 125 - x);
        int dz = Math.min(z - 141, 175 - z);
        return dx + dz >= 3;
    }

    public static BlockState state(String id, String... values) {
        // Ids without a namespace get minecraft: prefixed before lookup.
        BlockState s = TestRoom.block(id.contains(":") ? id : "minecraft:" + id).defaultBlockState();
        // The exact id is compared, so only the fully qualified create:fluid_pipe has every side
        // connection reset to false first; explicit pairs then re-enable sides.
        if (id.equals("create:fluid_pipe")) {
            for (Direction d : Direction.values()) {
                Property<?> p = s.getBlock().getStateDefinition().getProperty(d.getName());
                if (p != null) {
                    s = property(s, p, "false");
                }
            }
        }
        // values holds name/value pairs in order. An unknown property name throws, and later pairs
        // override earlier ones or the pipe reset.
        for (int i = 0; i < values.length; i += 2) {
            Property<?> p = s.getBlock().getStateDefinition().getProperty(values[i]);
            if (p == null) {
                throw new IllegalArgumentException(id + " lacks " + values[i]);
            }
            s = property(s, p, values[i + 1]);
        }
        return s;
    }

    private static <T extends Comparable<T>> BlockState property(BlockState s, Property<T> p, String v) {
        // Generic so the parsed value matches the property's type; a value the property cannot
        // parse throws with "property=value".
        return s.setValue(p, p.getValue(v).orElseThrow(() -> new IllegalArgumentException(p + "=" + v)));
    }

    private static int roof(int x, int z) {
        // n is the normalised distance from (104, 120) in an ellipse with radii 102 along x and
        // 118 along z. The height is 48 + 118·sqrt(1 − n), so the centre gives 166 and any point
        // with n ≥ 1 gives 48.
        double n = Math.pow((x - 104) / 102.0D, 2) + Math.pow((z - 120) / 118.0D, 2);
        return 48 + (int) (118.0D * Math.sqrt(Math.max(0, 1 - n)));
    }

    /**
     * Short-lived writer bound to one room and the caller's fixed set; build, puzzle and arena
     * each make their own.
     */
    private static final class Build {
        final TestRoom r;
        /**
         * Packed BlockPos longs of locked blocks; Build adds and removes entries but does not own
         * the set.
         */
        final Set<Long> fixed;

        Build(TestRoom r, Set<Long> fixed) {
            this.r = r;
            this.fixed = fixed;
        }

        void put(int x, int y, int z, BlockState s, boolean locked) {
            BlockPos p = r.at(x, y, z);
            // These flags skip neighbour notifications, which is why build ends with an explicit
            // neighbour-update pass for Create block entities.
            r.level.setBlock(p, s, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            // The last put wins: an unlocked or air write removes any lock an earlier write left
            // on that position.
            if (locked && !s.isAir()) {
                fixed.add(p.asLong());
            } else {
                fixed.remove(p.asLong());
            }
        }

        /**
         * Plain blocks are locked.
         */
        void put(int x, int y, int z, String id) {
            put(x, y, z, state(id), true);
        }

        /**
         * Create parts are unlocked, unlike plain blocks.
         */
        void machine(int x, int y, int z, String id, String... props) {
            put(x, y, z, state("create:" + id, props), false);
        }

        void motor(int x, int y, int z, String facing, int speed) {
            put(x, y, z, state("create:creative_motor", "facing", facing), true);
            // The speed can only be set after placement, once the block entity exists; the
            // instanceof check skips it if none is there.
            if (r.level.getBlockEntity(r.at(x, y, z)) instanceof CreativeMotorBlockEntity m) {
                m.generatedSpeed.setValue(speed);
            }
        }

        /**
         * Both corners inclusive, and every cell is locked.
         */
        void box(int x1, int y1, int z1, int x2, int y2, int z2, String id) {
            for (int x = x1; x <= x2; x++) {
                for (int z = z1; z <= z2; z++) {
                    for (int y = y1; y <= y2; y++) {
                        put(x, y, z, id);
                    }
                }
            }
        }

        void sign(int x, int y, int z, String... lines) {
            put(x, y, z, state("oak_sign", "rotation", "0"), true);
            if (r.level.getBlockEntity(r.at(x, y, z)) instanceof SignBlockEntity sign) {
                SignText text = sign.getFrontText();
                // At most four lines are written, matching the front text's four rows; extra
                // strings are ignored.
                for (int i = 0; i < Math.min(4, lines.length); i++) {
                    text = text.setMessage(i, Component.literal(lines[i]));
                }
                sign.setText(text, true);
                sign.setChanged();
            }
        }

        void barrel(int x, int y, int z, ItemStack... stacks) {
            put(x, y, z, state("barrel"), false);
            if (r.level.getBlockEntity(r.at(x, y, z)) instanceof Container c) {
                // Emptied first because writing a barrel onto an identical barrel state can leave
                // the old block entity and its items in place. Stacks then fill slots 0, 1, 2 and
                // so on.
                c.clearContent();
                for (int i = 0; i < stacks.length; i++) {
                    c.setItem(i, stacks[i]);
                }
            }
        }

        void path(int x1, int z1, int x2, int z2, int width) {
            // Steps equal the larger axis distance, so every column along the line is visited;
            // Math.max(1, steps) avoids division by zero when both ends coincide.
            int steps = Math.max(Math.abs(x2 - x1), Math.abs(z2 - z1));
            for (int i = 0; i <= steps; i++) {
                // Integer division truncates. For path(58, 28, 44, 62, 2), steps is 34, and i = 17
                // gives x = 58 − 238/34 = 51 and z = 28 + 17 = 45.
                int x = x1 + (x2 - x1) * i / Math.max(1, steps);
                int z = z1 + (z2 - z1) * i / Math.max(1, steps);
                // Each step lays a (2·width+1)-square of floor at y 14–15 and clears four blocks
                // of headroom above it.
                box(x - width, 14, z - width, x + width, 15, z + width, "deepslate_tiles");
                box(x - width, 16, z - width, x + width, 19, z + width, "air");
            }
        }

        void workshop(int x, int z, int w, int d) {
            for (int px = x - w; px <= x + w; px++) {
                for (int pz = z - d; pz <= z + d; pz++) {
                    // Positions where this hash is divisible by 29 are skipped and keep whatever
                    // was there before, leaving gaps in the floor.
                    if ((px * 17 + pz * 31) % 29 != 0) {
                        put(px, 15, pz, (px + pz) % 7 == 0 ? "cracked_stone_bricks" : "stone_bricks");
                    }
                    // Perimeter cells become wall only where (3x+z) mod 11 exceeds 2. Wall tops
                    // run from y 18 to 22 via floorMod(x+z, 5), with andesite bands at y 16 and
                    // 20.
                    if ((px == x - w || px == x + w || pz == z - d || pz == z + d)
                        && (px * 3 + pz) % 11 > 2) {
                        for (int y = 16; y < 19 + Math.floorMod(px + pz, 5); y++) {
                            put(px, y, pz, y % 4 == 0 ? "polished_andesite" : "stone_bricks");
                        }
                    }
                }
            }
            // Every seventh column from x−w+3 gets a pillar on both z edges and a y-25 beam
            // across, with planks missing where floorMod(x+z, 9) ≥ 6.
            for (int px = x - w + 3; px < x + w; px += 7) {
                box(px, 16, z - d, px, 24, z - d, "polished_andesite");
                box(px, 16, z + d, px, 24, z + d, "polished_andesite");
                for (int pz = z - d; pz <= z + d; pz++) {
                    if (Math.floorMod(px + pz, 9) < 6) {
                        put(px, 25, pz, "dark_oak_planks");
                    }
                }
            }
            // Lanterns line both inner x edges every six blocks.
            for (int c = z - d + 3; c < z + d; c += 6) {
                put(x - w + 1, 17, c, "lantern");
                put(x + w - 1, 17, c, "lantern");
            }
        }
    }

    public static void build(TestRoom room, Set<Long> fixed) {
        Build b = new Build(room, fixed);

        for (int z = 3; z < 237; z++) {
            double q = (z - 120) / 118.0D;
            if (Math.abs(q) >= 1) {
                continue;
            }
            // Half-width of the elliptical footprint at this z: 101 at z = 120, shrinking toward
            // the ends.
            int half = (int) (101.0D * Math.sqrt(1.0D - q * q));
            for (int x = 104 - half; x <= 104 + half; x++) {
                double n = Math.pow((x - 104) / 102.0D, 2) + q * q;
                int roof = roof(x, z);
                // The shell reaches three blocks above the highest of this roof and its four
                // neighbours, so steep slopes leave no holes between adjacent columns.
                int top = Math.max(roof, Math.max(Math.max(roof(x - 1, z), roof(x + 1, z)),
                    Math.max(roof(x, z - 1), roof(x, z + 1)))) + 3;
                for (int y = roof; y <= top; y++) {
                    // The sum of three waves exceeds 2.2 only near peaks, giving sparse calcite
                    // streaks in the deepslate.
                    b.put(x, y, z, Math.sin(x * 0.13D) + Math.cos(z * 0.17D)
                        + Math.sin((x + z) * 0.11D) > 2.2D ? "calcite" : "deepslate");
                }

                // Three edge columns on each side are walled from y −32 up to the roof; at z = 120
                // that is x 3..5 and 203..205.
                if (x < 107 - half || x > 101 + half) {
                    for (int y = -32; y < roof; y++) {
                        b.put(x, y, z, (x + y + z) % 13 == 0 ? "tuff" : "deepslate");
                    }
                }
                // Ground below the wavy boundary in z, and inside n < 0.96, gets a tuff and
                // deepslate fill. The depth of 12 ± 8 starts it anywhere from y −5 to 11, topped
                // at y 15 with tuff or gravel.
                if (z < 104 + (int) (14 * Math.sin(x * 0.06D) + 9 * Math.sin(x * 0.15D)) && n < 0.96D) {
                    int depth = 12 + (int) (8 * Math.sin(x * 0.05D) * Math.cos(z * 0.08D));
                    for (int y = 15 - depth; y <= 14; y++) {
                        b.put(x, y, z, y < 7 ? "deepslate" : "tuff");
                    }
                    b.put(x, 15, z, (x + z) % 9 == 0 ? "gravel" : "tuff");
                }
            }
        }

        b.workshop(52, 35, 13, 13);
        b.workshop(44, 62, 22, 20);
        b.workshop(99, 56, 23, 20);
        b.workshop(153, 69, 23, 24);
        // Each path starts where the previous ended, forming one route from the office to the
        // rally pad; the last leg is wider.
        b.path(58, 28, 44, 62, 2);
        b.path(44, 62, 100, 56, 2);
        b.path(100, 56, 155, 69, 2);
        b.path(155, 69, 171, 100, 2);
        b.path(171, 100, 165, 158, 2);
        b.path(165, 158, 133, 192, 2);
        b.path(133, 192, 104, 196, 3);
        b.box(95, 14, 190, 114, 15, 204, "polished_deepslate");
        for (int z = 104; z <= 158; z += 7) {
            b.put(168, 16, z, "lantern");
        }
        for (int i = 0; i < 5; i++) {
            b.put(162 - i * 7, 16, 164 + i * 7, "lantern");
        }
        b.put(104, 16, 200, "lantern");

        // Hint text for the stages; nothing in this file reads these signs back.
        b.sign(57, 16, 32, "BRASSHEART", "FOUNDRY", "Shift office", "Last bell: silent");
        b.sign(42, 16, 43, "DRIVE RATINGS", "16 / -32 / 64", "Keep steady", "Do not overrun");
        b.sign(94, 16, 39, "DISPATCH LEDGER", "IRON / COPPER / GOLD", "Eight sheets each", "Mixed stock returned");
        b.sign(151, 16, 91, "COOLANT REGISTER", "1/4  |  1/2  |  3/4", "Operating tolerance", "+/- 5 percent");
        b.sign(103, 16, 198, "GUARDIAN ACCESS", "Assembly point", "Leave nothing behind", "The span withdraws");

        b.box(47, 16, 28, 50, 16, 28, "dark_oak_stairs");
        b.box(47, 16, 31, 50, 16, 31, "dark_oak_stairs");
        b.box(47, 16, 29, 50, 16, 30, "oak_fence");
        b.box(47, 17, 29, 50, 17, 30, "dark_oak_slab");
        b.put(51, 16, 30, "flower_pot");
        for (int x = 62; x < 67; x++) {
            b.put(x, 16, 35, "barrel");
            b.put(x, 17, 35, "iron_trapdoor");
        }
        b.put(63, 16, 30, "cartography_table");
        b.put(64, 16, 30, "lectern");
        b.put(65, 16, 30, "lantern");
        for (int x : new int[] {25, 76, 130, 172}) {
            b.put(x, 16, 78, "anvil");
            b.put(x + 1, 16, 78, "grindstone");
            b.put(x + 2, 16, 78, "smithing_table");
        }
        for (int z = 30; z < 100; z += 8) {
            b.put(72, 20, z, "chain");
            b.put(72, 19, z, "lantern");
        }
        // Stalactites sit on a grid of x step 19 and z step 23, only where the roof is at least
        // 75.
        for (int x = 30; x < 190; x += 19) {
            for (int z = 28; z < 99; z += 23) {
                int top = roof(x, z);
                if (top < 75) {
                    continue;
                }
                for (int y = 0; y < 11; y++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        for (int dz = -2; dz <= 2; dz++) {
                            // The diamond radius shrinks with depth: |dx|+|dz| < 3 for y 0–3, < 2
                            // for y 4–7, and a single block for y 8–10.
                            if (Math.abs(dx) + Math.abs(dz) < 3 - y / 4) {
                                b.put(x + dx, top - y, z + dz, "deepslate");
                            }
                        }
                    }
                }
            }
        }
        for (int x = 60; x <= 64; x++) {
            b.box(x, 16, 38, x, 19, 38, "dark_oak_planks");
            // Item frames are entities; they are not recorded in fixed, and clear only replaces
            // blocks.
            ItemFrame frame = new ItemFrame(room.level, room.at(x, 18, 39), Direction.SOUTH);
            frame.setItem(new ItemStack(new Item[] {Items.IRON_PICKAXE, Items.CLOCK,
                Items.IRON_AXE, Items.COMPASS, Items.SHEARS}[x - 60]));
            room.level.addFreshEntity(frame);
        }

        // Hidden room next to the stage-1 hall, with interior walls at x 112, z 84 and x 120.
        b.box(109, 15, 80, 123, 15, 94, "stone_bricks");
        b.box(112, 16, 80, 112, 19, 93, "stone_bricks");
        b.box(113, 16, 84, 118, 19, 84, "stone_bricks");
        b.box(120, 16, 85, 120, 19, 94, "cracked_stone_bricks");
        // Writing air carves two-high doorways and also removes any lock on those cells.
        b.put(112, 16, 81, "air");
        b.put(112, 17, 81, "air");
        b.put(118, 16, 84, "air");
        b.put(118, 17, 84, "air");
        for (int z = 76; z <= 91; z += 3) {
            b.put(121, 18, z, "weathered_cut_copper");
        }
        // Unlocked, so this one wall block at SECRET is absent from fixed while the bricks around
        // it are locked.
        b.put(119, 17, 91, state("cracked_stone_bricks"), false);

        for (int i = 0; i < 3; i++) {
            puzzle(room, fixed, i);
        }

        // Wall across the route at z 99 separating the production halls from the later route.
        b.box(167, 16, 99, 175, 21, 99, "deepslate_bricks");
        // The gate opening stays unlocked so productionGate can clear it.
        for (int x = 169; x <= 173; x++) {
            for (int y = 16; y <= 19; y++) {
                fixed.remove(room.at(x, y, 99).asLong());
            }
        }
        // productionGate later places a redstone block directly below this sequenced gearshift.
        b.machine(166, 18, 99, "sequenced_gearshift", "axis", "z");
        b.machine(166, 18, 98, "shaft", "axis", "z");
        b.motor(166, 18, 97, "south", 32);
        arena(room, fixed);
        // Covers the three puzzle halls at y 16–20; it makes up for the neighbour updates that put
        // skipped, so Create parts can recompute their connections.
        for (int x = 22; x <= 178; x++) {
            for (int z = 40; z <= 94; z++) {
                for (int y = 16; y <= 20; y++) {
                    BlockPos p = room.at(x, y, z);
                    if (room.level.getBlockEntity(p) instanceof SmartBlockEntity) {
                        room.level.updateNeighborsAt(p, room.level.getBlockState(p).getBlock());
                    }
                }
            }
        }
    }

    public static void puzzle(TestRoom room, Set<Long> fixed, int stage) {
        Build b = new Build(room, fixed);
        if (stage == 0) {
            // Three lanes at z 53, 62 and 71, each driven by a 64-speed motor.
            for (int i = 0; i < 3; i++) {
                int z = 53 + 9 * i;
                b.motor(26, 18, z, "east", 64);
                // Leaves the cell between the motor at x 26 and the cogwheel at x 28 empty; this
                // stage's supply barrel holds twelve shafts.
                b.put(27, 18, z, "air");
                b.machine(28, 18, z, "large_cogwheel", "axis", "x");
                b.machine(28, 17, z, "rotation_speed_controller", "axis", "z");
                if (room.level.getBlockEntity(controller(room, i)) instanceof SpeedControllerBlockEntity c) {
                    c.targetSpeed.setValue(8);
                }
                b.machine(28, 17, z + 1, "shaft", "axis", "z");
                b.machine(28, 17, z + 2, "gearshift", "axis", "z");
                b.machine(28, 17, z + 3, "speedometer", "facing", "east", "axis_along_first", "false");
                // The floor lever under the gearshift is unlocked so it can be toggled and
                // removed.
                b.put(28, 16, z + 2, state("lever", "face", "floor"), false);
                b.machine(29, 17, z + 3, "stressometer", "facing", "north", "axis_along_first", "true");
            }
        }

        if (stage == 1) {
            for (int i = 0; i < 3; i++) {
                // Lanes at z 44, 53 and 62. Ingots leave through the extracting funnel at x 94;
                // sheets are expected at the inserting funnel at x 112.
                int z = 44 + 9 * i;
                b.motor(94, 17, z, "south", -32);
                b.machine(94, 17, z + 1, "shaft", "axis", "z");
                b.machine(112, 17, z + 1, "shaft", "axis", "z");

                b.machine(96, 19, z + 1, "mechanical_press", "facing", "north");
                b.motor(96, 19, z, "south", 32);
                b.barrel(93, 18, z + 1, new ItemStack(new Item[] {Items.IRON_INGOT, Items.COPPER_INGOT, Items.GOLD_INGOT}[i], 32));
                b.machine(94, 18, z + 1, "brass_funnel", "facing", "east", "extracting", "true", "powered", "true");
                b.put(94, 17, z + 2, "polished_andesite");
                // The lever is placed already powered, matching the powered state given to the
                // funnel beside it.
                b.put(94, 18, z + 2, state("lever", "face", "floor", "powered", "true"), false);

                b.machine(112, 18, z + 1, "brass_funnel", "facing", "west", "extracting", "false");
                b.barrel(113, 18, z + 1);
                b.barrel(113, 16, z);
                for (int y = 20; y <= 24; y++) {
                    b.put(96, y, z, "chain");
                    b.put(96, y, z + 1, "chain");
                }
                b.box(93, 25, z, 100, 25, z + 1, "dark_oak_planks");
                FilteringBehaviour filter = filter(room, i);
                if (filter != null) {
                    // Lane i's filter comes from this array, so lane 0 filters copper sheets, lane
                    // 1 golden and lane 2 iron.
                    filter.setFilter(TestRoom.item(new String[] {"create:copper_sheet", "create:golden_sheet", "create:iron_sheet"}[i], 1));
                }
                b.sign(115, 16, z, "Receiver " + (i + 1), new String[] {"IRON", "COPPER", "GOLD"}[i], "Eight sheets", "");
            }
        }

        if (stage == 2) {
            for (int i = 0; i < 3; i++) {
                // Lanes at x 142, 152 and 162, each moving water from a full upper tank at z 69
                // toward the reservoir tank at z 78.
                int x = 142 + 10 * i;
                b.put(x, 16, 69, "polished_andesite");
                b.put(x, 16, 78, "polished_andesite");
                b.put(x - 1, 16, 71, "polished_andesite");
                b.machine(x, 17, 69, "fluid_tank");
                if (room.level.getBlockEntity(room.at(x, 17, 69)) instanceof FluidTankBlockEntity t) {
                    // The upper tank is filled to its own capacity so every lane starts
                    // identically.
                    t.getTankInventory().fill(new FluidStack(Fluids.WATER,
                        t.getTankInventory().getCapacity()), IFluidHandler.FluidAction.EXECUTE);
                }
                for (int z = 70; z <= 76; z++) {
                    b.machine(x, 17, z, "fluid_pipe", "north", "true", "south", "true");
                }
                // The pipe run stops at z 76, leaving z 77 empty before the reservoir.
                b.put(x, 17, 77, "air");
                // The pump and later the valve overwrite pipe cells at z 71 and z 74; the cogwheel
                // beside the pump is driven by a −32 motor.
                b.machine(x, 17, 71, "mechanical_pump", "facing", "south");
                b.machine(x - 1, 17, 71, "cogwheel", "axis", "z");
                b.motor(x - 1, 17, 70, "south", -32);

                b.machine(x, 17, 74, "fluid_valve", "facing", "up", "axis_along_first", "true");
                b.machine(x + 1, 17, 74, "copper_valve_handle", "facing", "east");
                b.machine(x, 17, 78, "fluid_tank");
                b.sign(x - 1, 16, 80, "Operating level", new String[] {"25%", "50%", "75%"}[i], "Close when balanced", "");
            }
        }

        // resetButton is absolute, so the origin is subtracted to get Build offsets; the button
        // itself is unlocked.
        BlockPos button = resetButton(room, stage).subtract(room.origin);
        b.put(button.getX(), 16, button.getZ(), "polished_andesite");
        b.put(button.getX(), 17, button.getZ(), state("stone_button", "face", "floor"), false);
        b.sign(button.getX() + 1, 16, button.getZ(), "MAINTENANCE", "Restore this station",
            "Returns its supplies", "");

        // Each stage's supply barrel is rebuilt with it, replacing any existing contents.
        if (stage == 0) {
            b.barrel(55, 16, 72, TestRoom.item("create:shaft", 12));
        }
        if (stage == 1) {
            b.barrel(119, 16, 56, TestRoom.item("create:iron_sheet", 1), TestRoom.item("create:copper_sheet", 1),
                TestRoom.item("create:golden_sheet", 1), TestRoom.item("create:belt_connector", 3));
        }
        if (stage == 2) {
            b.barrel(173, 16, 85, TestRoom.item("create:fluid_pipe", 12));
        }
    }

    public static void arena(TestRoom room, Set<Long> fixed) {
        Build b = new Build(room, fixed);
        for (int x = 83; x <= 125; x++) {
            for (int z = 141; z <= 175; z++) {
                if (platform(x, z)) {
                    b.put(x, 14, z, "polished_deepslate");
                    // Sea lanterns go on cells where both x and z are multiples of 8 inside the
                    // platform, such as (88, 144); other cells use cracked tiles where
                    // floorMod(x+z, 11) is 0.
                    b.put(x, 15, z, x % 8 == 0 && z % 8 == 0 ? "sea_lantern"
                        : Math.floorMod(x + z, 11) == 0 ? "cracked_deepslate_tiles" : "deepslate_tiles");
                }
            }
        }
        b.put(104, 16, 158, state("colossalbosses:stone_colossus_keystone", "facing", "south"), false);
        // Starts with the bridge present and the gate open.
        bridge(room, true);
        gate(room, false);
        // bridge and gate write with level.setBlock, not put, so these loops drop locks that
        // earlier puts, such as the final path leg, left on their cells.
        for (int x = 102; x <= 106; x++) {
            for (int z = 176; z <= 194; z++) {
                fixed.remove(room.at(x, 15, z).asLong());
            }
        }
        for (int x = 100; x <= 108; x++) {
            for (int y = 16; y <= 21; y++) {
                fixed.remove(room.at(x, y, 192).asLong());
            }
        }
    }

    /**
     * Toggles the 5×19 span at y 15 that links the platform to the rally pad, with full block
     * updates.
     */
    public static void bridge(TestRoom r, boolean present) {
        for (int x = 102; x <= 106; x++) {
            for (int z = 176; z <= 194; z++) {
                r.level.setBlock(r.at(x, 15, z), (present ? Blocks.POLISHED_DEEPSLATE : Blocks.AIR)
                    .defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Closing fills a 9×6 wall at z 192 with deepslate bricks; opening sets the same cells to air.
     */
    public static void gate(TestRoom r, boolean closed) {
        for (int x = 100; x <= 108; x++) {
            for (int y = 16; y <= 21; y++) {
                r.level.setBlock(r.at(x, y, 192), (closed ? Blocks.DEEPSLATE_BRICKS : Blocks.AIR)
                    .defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Clears the 5×4 opening that build left unlocked and powers the sequenced gearshift above the
     * redstone block.
     */
    public static void productionGate(TestRoom r) {
        for (int x = 169; x <= 173; x++) {
            for (int y = 16; y <= 19; y++) {
                r.level.setBlock(r.at(x, y, 99), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        r.level.setBlock(r.at(166, 17, 99), Blocks.REDSTONE_BLOCK.defaultBlockState(),
            Block.UPDATE_ALL);
    }

    public static void clear(TestRoom r) {
        // Chunk range covering origin to origin+207 in x and origin+239 in z; an arithmetic shift
        // floors negative coordinates, so x −5 gives chunk −1.
        for (int cx = r.origin.getX() >> 4; cx <= ((r.origin.getX() + 207) >> 4); cx++) {
            for (int cz = r.origin.getZ() >> 4; cz <= ((r.origin.getZ() + 239) >> 4); cz++) {
                LevelChunk chunk = r.level.getChunk(cx, cz);
                // Sections are counted from absolute y 0; the bounds check below discards cells
                // outside the room.
                for (int sy = 0; sy <= ((r.origin.getY() + 183) >> 4); sy++) {
                    LevelChunkSection section = chunk.getSection(r.level.getSectionIndex(sy * 16));
                    // All-air sections are skipped without reading their blocks.
                    if (section.hasOnlyAir()) {
                        continue;
                    }
                    for (int y = 0; y < 16; y++) {
                        for (int x = 0; x < 16; x++) {
                            for (int z = 0; z < 16; z++) {
                                if (section.getBlockState(x, y, z).isAir()) {
                                    continue;
                                }
                                BlockPos p = new BlockPos(cx * 16 + x, sy * 16 + y, cz * 16 + z);
                                // Each block is tested by its centre, so only cells whose centre
                                // lies inside r.bounds() are cleared.
                                if (!r.bounds().contains(Vec3.atCenterOf(p))) {
                                    continue;
                                }
                                // Containers are emptied first so their items are not dropped when
                                // the block is replaced.
                                if (r.level.getBlockEntity(p) instanceof Container c) {
                                    c.clearContent();
                                }
                                // Same no-neighbour-update flags as Build.put, so clearing does
                                // not trigger updates in surrounding blocks.
                                r.level.setBlock(p, Blocks.AIR.defaultBlockState(),
                                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                            }
                        }
                    }
                }
            }
        }
    }

}
