// Stand-in for Minecraft's block: its properties, default state and block entity factory.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_INVISIBLE = 4, UPDATE_KNOWN_SHAPE = 16, UPDATE_ALL = 3;

    public enum Shape { SOLID, OPEN, DOOR, AIR }

    private final StateDefinition<Block, BlockState> definition;
    private final BlockState defaultState;
    private final Shape shape;
    private final BiFunction<BlockPos, BlockState, BlockEntity> entity;

    public Block(Shape shape, BiFunction<BlockPos, BlockState, BlockEntity> entity, List<Property<?>> properties) {
        this.shape = shape;
        this.entity = entity;
        definition = new StateDefinition<>(properties);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties) values.put(p, p.getPossibleValues().contains(false) ? Boolean.FALSE : p.getPossibleValues().getFirst());
        defaultState = new BlockState(this, values);
    }

    public BlockState defaultBlockState() { return defaultState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return definition; }
    public boolean isAir() { return shape == Shape.AIR; }
    /**
     * Open doors never collide here; the game's open door keeps a thin collision box.
     */
    public boolean collides(BlockState state) { return shape == Shape.SOLID || shape == Shape.DOOR && !state.getValue(BlockStateProperties.OPEN); }
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return entity == null ? null : entity.apply(pos, state); }

    public String getDescriptionId() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath();
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
