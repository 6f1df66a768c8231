/*
 * Builds a three-chamber mechanical puzzle room out of vanilla and Create blocks, and answers
 * position and completion queries about that room. Every location comes from room.at with local
 * coordinates, so build, crank, meter, powered, gate and secret must agree on the same numbers.
 * build places each crank, speedometer, gearshift and supply barrel at the spots that crank, meter
 * and powered later read back. Stone walls at x 16 and 32 split the chambers, and gate opens or
 * shuts doors in them. Shell, divider, sign and hidden-passage positions are recorded in the
 * caller's fixed set as packed longs.
 */
package com.raldaro.dungeons;

import com.simibubi.create.content.kinetics.base.DirectionalAxisKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/** Programmatic layout/block-entity contract for the Clockwork Vault. */
public final class ClockworkVault {
    public static final String ID = "builtin:clockwork_vault";
    /**
     * The first three numbers match the 49 by 10 by 25 box that build fills, and the last position
     * is the block that meter returns for stage 2.
     */
    public static final RoomLayout LAYOUT = new RoomLayout(49, 10, 25,
        new Vec3(3.5, 1, 4.5), new BlockPos(3, 0, 6), new BlockPos(45, 0, 4),
        new BlockPos(41, 3, 9));
    public static final List<String> OBJECTIVES = List.of(
        "Find shafts in the barrel, bridge the gap and turn the first crank for two seconds.",
        "Flip the lever, then crank until the second meter turns opposite to the crank.",
        "Fit the large cog beside the small cog to double the speed, then crank for two seconds.");

    private ClockworkVault() {}

    /**
     * Cranks sit 15 blocks apart on the row y 2, z 8: stage 0 at x 7, stage 1 at x 22, stage 2 at
     * x 37.
     */
    public static BlockPos crank(TestRoom room, int stage) {
        return room.at(7 + 15 * stage, 2, 8);
    }

    /**
     * Stages 0 and 1 put the speedometer five blocks east of the crank on the same row, at x 12
     * and 27. Stage 2 raises it to (41, 3, 9), at the end of the shaft line fed by the small cog.
     */
    public static BlockPos meter(TestRoom room, int stage) {
        return stage == 2 ? room.at(41, 3, 9) : room.at(12 + 15 * stage, 2, 8);
    }

    /**
     * Returns false when the meter's block entity is not kinetic or the block there is no longer a
     * speedometer, so a removed or swapped meter never counts.
     */
    public static boolean powered(TestRoom room, int stage) {
        if (!(room.level.getBlockEntity(meter(room, stage)) instanceof KineticBlockEntity meter)
            || !room.level.getBlockState(meter(room, stage)).is(TestRoom.block("create:speedometer"))) return false;
        float speed = meter.getSpeed();
        // Stage 0 only needs a meter speed of at least 1 in either direction. build leaves x 10
        // empty between the shafts at 9 and 11.
        if (stage == 0) return Math.abs(speed) >= 1;
        // Stage 1 also needs the gearshift at x 24 in place and powered, and build puts a floor
        // lever directly below it. The meter and crank speeds must have opposite signs, so their
        // product is negative; for example, 16 and -16 give -256.
        if (stage == 1) return Math.abs(speed) >= 1
            && room.level.getBlockState(room.at(24, 2, 8)).is(TestRoom.block("create:gearshift"))
            && room.level.getBlockState(room.at(24, 2, 8)).getValue(BlockStateProperties.POWERED)
            && room.level.getBlockEntity(crank(room, stage)) instanceof KineticBlockEntity input
            && speed * input.getSpeed() < 0;
        // Stage 2 needs a large cogwheel at (38, 2, 8), beside the crank and diagonal to the small
        // cog at (38, 3, 9). The crank must turn, and the meter must read at least 32 and at least
        // 1.9 times the crank speed. An input of 16 with a reading of 32 passes (32 ≥ 30.4), while
        // equal speeds fail.
        return room.level.getBlockState(room.at(38, 2, 8)).is(TestRoom.block("create:large_cogwheel"))
            && room.level.getBlockEntity(crank(room, stage)) instanceof KineticBlockEntity input
            && Math.abs(input.getSpeed()) >= 1 && Math.abs(speed) >= 32
            && Math.abs(speed) >= Math.abs(input.getSpeed()) * 1.9f;
    }

    /**
     * This is the floor block that build turns to gold inside the hidden pocket east of the wall
     * at x 26.
     */
    public static BlockPos secret(TestRoom room) {
        return room.at(29, 0, 21);
    }

    /**
     * Stages above 1 return at once. Stage 0 uses the divider at x 16 and stage 1 the one at x 32;
     * z 3 to 5, y 1 to 2 are filled with east-facing iron doors, lower half at y 1.
     */
    public static void gate(TestRoom room, int stage, boolean open) {
        if (stage > 1) return;
        int x = 16 + 16 * stage;
        for (int z = 3; z <= 5; z++) for (int y = 1; y <= 2; y++)
            room.level.setBlockAndUpdate(room.at(x, y, z), Blocks.IRON_DOOR
                .defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, y == 1 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER)
                .setValue(BlockStateProperties.OPEN, open));
    }

    public static void build(TestRoom room, Set<Long> fixed) {
        ServerLevel level = room.level;
        // Fills the whole box. Outer faces become a deepslate tile floor and stone brick walls and
        // ceiling, the inside becomes air, and only the shell positions go into fixed.
        for (int x = 0; x < 49; x++) for (int z = 0; z < 25; z++) for (int y = 0; y < 10; y++) {
            boolean wall = x == 0 || x == 48 || z == 0 || z == 24 || y == 0 || y == 9;
            BlockState state = wall ? (y == 0 ? Blocks.DEEPSLATE_TILES : Blocks.STONE_BRICKS).defaultBlockState() : Blocks.AIR.defaultBlockState();
            // A dark prismarine floor stripe at z 4, x 3 to 45, runs through the middle of the
            // door openings at z 3 to 5.
            if (y == 0 && z == 4 && x > 2 && x < 46) state = Blocks.DARK_PRISMARINE.defaultBlockState();
            // Ceiling lanterns fall every six blocks, at x 3, 9, ..., 45 and z 3, 9, 15, 21, and
            // stay in fixed as part of the shell.
            if (y == 9 && x % 6 == 3 && z % 6 == 3) state = Blocks.SEA_LANTERN.defaultBlockState();
            level.setBlock(room.at(x, y, z), state, Block.UPDATE_ALL);
            if (wall) fixed.add(room.at(x, y, z).asLong());
        }
        // Full-height dividers at x 16 and 32 split the room into three chambers. gate later
        // overwrites part of each with doors, and those positions stay in fixed.
        for (int x : new int[]{16, 32}) for (int z = 1; z < 24; z++) for (int y = 1; y < 9; y++) {
            level.setBlockAndUpdate(room.at(x, y, z), Blocks.STONE_BRICKS.defaultBlockState());
            fixed.add(room.at(x, y, z).asLong());
        }
        for (int stage = 0; stage < 3; stage++) {
            int base = 15 * stage;
            level.setBlockAndUpdate(crank(room, stage), TestRoom.block("create:hand_crank").defaultBlockState().setValue(BlockStateProperties.FACING, Direction.WEST));
            level.setBlockAndUpdate(meter(room, stage), TestRoom.block("create:speedometer").defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH).setValue(DirectionalAxisKineticBlock.AXIS_ALONG_FIRST_COORDINATE, true));
            if (stage == 0) {
                // Leaves x 10 empty between the shafts, so the crank at x 7 and the meter at x 12
                // have no shaft joining them until one from the barrel is placed.
                for (int x : new int[]{8, 9, 11}) level.setBlockAndUpdate(room.at(x, 2, 8), TestRoom.shaft());
                supplies(room, room.at(5, 1, 12), TestRoom.item("create:shaft", 4));
            } else if (stage == 1) {
                // Shafts on both sides of the gearshift at x 24, whose lever sits on the floor
                // directly below it.
                for (int x : new int[]{23, 25, 26}) level.setBlockAndUpdate(room.at(x, 2, 8), TestRoom.shaft());
                level.setBlockAndUpdate(room.at(24, 2, 8), TestRoom.block("create:gearshift").defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X));
                level.setBlockAndUpdate(room.at(24, 1, 8), Blocks.LEVER.defaultBlockState().setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR));
                supplies(room, room.at(20, 1, 12), TestRoom.item("create:shaft", 4));
            } else {
                // A small cog and two shafts at y 3, z 9 lead to the stage 2 meter. The spot at
                // (38, 2, 8) that powered checks for the large cogwheel is left as air.
                level.setBlockAndUpdate(room.at(38, 3, 9), TestRoom.block("create:cogwheel").defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X));
                for (int x : new int[]{39, 40}) level.setBlockAndUpdate(room.at(x, 3, 9), TestRoom.shaft());
                supplies(room, room.at(36, 1, 12), TestRoom.item("create:large_cogwheel", 1));
            }
            // base shifts each chamber's sign 15 blocks east, giving signs at x 4, 19 and 34 on
            // the north wall.
            sign(room, room.at(4 + base, 2, 1), List.of("CLOCKWORK VAULT", "Chamber " + (stage + 1),
                stage == 0 ? "Bridge the shaft gap" : stage == 1 ? "Reverse the rotation" : "Double the speed", "Supplies in barrel"), fixed);
        }
        // At z 16, from x 18 to 30, builds a wall with cracked bricks on its end columns and upper
        // rows. Nothing is placed at x 19, rows 1 to 3, which leaves the opening into the hidden
        // passage.
        for (int x = 18; x <= 30; x++) for (int y = 1; y <= 8; y++) if (x == 18 || x == 30 || y >= 4) {
            level.setBlockAndUpdate(room.at(x, y, 16), Blocks.CRACKED_STONE_BRICKS.defaultBlockState());
            fixed.add(room.at(x, y, 16).asLong());
        } else if (x != 19) {
            level.setBlockAndUpdate(room.at(x, y, 16), Blocks.STONE_BRICKS.defaultBlockState());
            fixed.add(room.at(x, y, 16).asLong());
        }
        // A second wall at x 26 closes the pocket from z 17 to 22. The three blocks cleared at z
        // 22 right after form its doorway, and the gold, lantern and sign sit east of it.
        for (int z = 17; z <= 22; z++) for (int y = 1; y <= 8; y++) {
            level.setBlockAndUpdate(room.at(26, y, z), Blocks.STONE_BRICKS.defaultBlockState());
            fixed.add(room.at(26, y, z).asLong());
        }
        for (int y = 1; y <= 3; y++) level.setBlockAndUpdate(room.at(26, y, 22), Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(secret(room), Blocks.GOLD_BLOCK.defaultBlockState());
        level.setBlockAndUpdate(room.at(29, 8, 21), Blocks.SEA_LANTERN.defaultBlockState());
        fixed.add(room.at(29, 8, 21).asLong());
        sign(room, room.at(29, 2, 23), List.of("THE HIDDEN SEAL", "Stand on the gold", "Optional objective", "Explore every run"), fixed, Direction.NORTH);
        sign(room, room.at(20, 2, 1), List.of("REVERSE THE DRIVE", "Flip the floor lever", "Crank with empty hand", "A cracked wall hints"), fixed);
        level.setBlockAndUpdate(room.exit(), Blocks.RED_CONCRETE.defaultBlockState());
        level.setBlockAndUpdate(room.finish(), Blocks.LIME_CONCRETE.defaultBlockState());
        // Both gates are closed last, after the dividers they sit in have been built.
        for (int stage = 0; stage < 2; stage++) gate(room, stage, false);
    }

    /**
     * Puts the stage item in slot 0 and four bread in slot 1. If no barrel block entity is found
     * at p, the barrel stays empty.
     */
    private static void supplies(TestRoom room, BlockPos p, ItemStack item) {
        room.level.setBlockAndUpdate(p, Blocks.BARREL.defaultBlockState());
        if (room.level.getBlockEntity(p) instanceof BarrelBlockEntity barrel) {
            barrel.setItem(0, item);
            barrel.setItem(1, new ItemStack(Items.BREAD, 4));
        }
    }

    private static void sign(TestRoom room, BlockPos p, List<String> lines, Set<Long> fixed) {
        sign(room, p, lines, fixed, Direction.SOUTH);
    }

    /**
     * lines needs at least four entries, because each is read by index. SignText returns a new
     * instance from setMessage, so the result is reassigned. The text goes on the front face and
     * is waxed against editing, and p joins fixed even when no sign block entity is found.
     */
    private static void sign(TestRoom room, BlockPos p, List<String> lines, Set<Long> fixed, Direction facing) {
        room.level.setBlockAndUpdate(p, Blocks.OAK_WALL_SIGN.defaultBlockState()
            .setValue(BlockStateProperties.HORIZONTAL_FACING, facing));
        if (room.level.getBlockEntity(p) instanceof SignBlockEntity sign) {
            SignText text = new SignText();
            for (int i = 0; i < 4; i++) text = text.setMessage(i, Component.literal(lines.get(i)));
            sign.setText(text, true);
            sign.setWaxed(true);
            sign.setChanged();
        }
        fixed.add(p.asLong());
    }
}
