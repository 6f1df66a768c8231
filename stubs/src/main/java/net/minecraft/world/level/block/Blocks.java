// Stand-in for Minecraft's vanilla block list; each block is registered with its block item.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

import static net.minecraft.world.level.block.state.properties.BlockStateProperties.*;

/**
 * Several blocks have fewer state properties than in Minecraft. The fence has no sides or
 * waterlogged, and the slab and chest have no type. The stairs lack half and shape, the iron door
 * hinge and the trapdoor half. The lectern lacks has_book, water level, grass snowy, and the
 * command block facing and conditional.
 */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("minecraft:air", Block.Shape.AIR, null);
    public static final Block STONE = register("minecraft:stone");
    public static final Block GRASS_BLOCK = register("minecraft:grass_block");
    public static final Block DIRT = register("minecraft:dirt");
    public static final Block BEDROCK = register("minecraft:bedrock");
    public static final Block WATER = register("minecraft:water", Block.Shape.OPEN, null);
    public static final Block STONE_BRICKS = register("minecraft:stone_bricks");
    public static final Block CRACKED_STONE_BRICKS = register("minecraft:cracked_stone_bricks");
    public static final Block SEA_LANTERN = register("minecraft:sea_lantern");
    public static final Block RED_CONCRETE = register("minecraft:red_concrete");
    public static final Block LIME_CONCRETE = register("minecraft:lime_concrete");
    public static final Block BARRIER = register("minecraft:barrier");
    public static final Block GOLD_BLOCK = register("minecraft:gold_block");
    public static final Block REDSTONE_BLOCK = register("minecraft:redstone_block");
    public static final Block DEEPSLATE = register("minecraft:deepslate");
    public static final Block DEEPSLATE_TILES = register("minecraft:deepslate_tiles");
    public static final Block CRACKED_DEEPSLATE_TILES = register("minecraft:cracked_deepslate_tiles");
    public static final Block DEEPSLATE_BRICKS = register("minecraft:deepslate_bricks");
    public static final Block POLISHED_DEEPSLATE = register("minecraft:polished_deepslate");
    public static final Block DARK_PRISMARINE = register("minecraft:dark_prismarine");
    public static final Block POLISHED_ANDESITE = register("minecraft:polished_andesite");
    public static final Block DARK_OAK_PLANKS = register("minecraft:dark_oak_planks");
    public static final Block WEATHERED_CUT_COPPER = register("minecraft:weathered_cut_copper");
    public static final Block CALCITE = register("minecraft:calcite");
    public static final Block TUFF = register("minecraft:tuff");
    public static final Block GRAVEL = register("minecraft:gravel");
    public static final Block ANVIL = register("minecraft:anvil", Block.Shape.SOLID, null, HORIZONTAL_FACING);
    public static final Block GRINDSTONE = register("minecraft:grindstone", Block.Shape.SOLID, null, ATTACH_FACE, HORIZONTAL_FACING);
    public static final Block SMITHING_TABLE = register("minecraft:smithing_table");
    public static final Block CARTOGRAPHY_TABLE = register("minecraft:cartography_table");
    public static final Block LECTERN = register("minecraft:lectern", Block.Shape.SOLID, null, HORIZONTAL_FACING, POWERED);
    public static final Block FLOWER_POT = register("minecraft:flower_pot");
    public static final Block OAK_FENCE = register("minecraft:oak_fence");
    public static final Block DARK_OAK_SLAB = register("minecraft:dark_oak_slab", Block.Shape.SOLID, null, WATERLOGGED);
    public static final Block DARK_OAK_STAIRS = register("minecraft:dark_oak_stairs", Block.Shape.SOLID, null, HORIZONTAL_FACING, WATERLOGGED);
    public static final Block IRON_TRAPDOOR = register("minecraft:iron_trapdoor", Block.Shape.DOOR, null, HORIZONTAL_FACING, OPEN, POWERED, WATERLOGGED);
    public static final Block IRON_DOOR = register("minecraft:iron_door", Block.Shape.DOOR, null, HORIZONTAL_FACING, DOUBLE_BLOCK_HALF, OPEN, POWERED);
    public static final Block LEVER = register("minecraft:lever", Block.Shape.OPEN, null, ATTACH_FACE, HORIZONTAL_FACING, POWERED);
    public static final Block STONE_BUTTON = register("minecraft:stone_button", Block.Shape.OPEN, null, ATTACH_FACE, HORIZONTAL_FACING, POWERED);
    public static final Block CHAIN = register("minecraft:chain", Block.Shape.OPEN, null, AXIS, WATERLOGGED);
    public static final Block LANTERN = register("minecraft:lantern", Block.Shape.OPEN, null, BooleanProperty.create("hanging"), WATERLOGGED);
    public static final Block OAK_SIGN = register("minecraft:oak_sign", Block.Shape.OPEN, SignBlockEntity::new, ROTATION_16, WATERLOGGED);
    public static final Block OAK_WALL_SIGN = register("minecraft:oak_wall_sign", Block.Shape.OPEN, SignBlockEntity::new, HORIZONTAL_FACING, WATERLOGGED);
    public static final Block BARREL = register("minecraft:barrel", Block.Shape.SOLID, BarrelBlockEntity::new, FACING, OPEN);
    /**
     * The chest gets a barrel block entity, unlike Minecraft, where it has a chest block entity.
     * The ender chest, lectern and command block get none here, though each has one in Minecraft.
     */
    public static final Block CHEST = register("minecraft:chest", Block.Shape.SOLID, BarrelBlockEntity::new, HORIZONTAL_FACING, WATERLOGGED);
    public static final Block ENDER_CHEST = register("minecraft:ender_chest", Block.Shape.SOLID, null, HORIZONTAL_FACING, WATERLOGGED);
    public static final Block COMMAND_BLOCK = register("minecraft:command_block");

    private static Block register(String id) { return register(id, Block.Shape.SOLID, null); }

    /** Registers a block and its block item under the same id; air's item is a plain item, as in the game. */
    public static Block register(String id, Block.Shape shape, BiFunction<BlockPos, BlockState, BlockEntity> entity, Property<?>... properties) {
        ResourceLocation key = ResourceLocation.parse(id);
        Block block = Registry.register(BuiltInRegistries.BLOCK, key, new Block(shape, entity, List.of(properties)));
        // Minecraft's Blocks registers only blocks; their items are registered in its Items class.
        Registry.register(BuiltInRegistries.ITEM, key, block.isAir() ? new Item(64) : new BlockItem(block));
        return block;
    }

}
