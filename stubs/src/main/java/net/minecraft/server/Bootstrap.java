// Stand-in for Minecraft's registry bootstrap: vanilla content, the other mods' blocks, items and entities.
package net.minecraft.server;

import java.util.List;

import com.adcustom.colossalbosses.ColossalBosses;
import com.adcustom.colossalbosses.KeystoneBlockEntity;
import com.adcustom.colossalbosses.StoneColossus;
import com.raldaro.cinematicteleport.CinematicTeleport;
import com.raldaro.unbreakable.Unbreakable;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.content.kinetics.speedController.SpeedControllerBlockEntity;
import com.simibubi.create.content.logistics.funnel.FunnelBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

import static net.minecraft.world.level.block.state.properties.BlockStateProperties.*;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {}

    /**
     * Unlike the game's bootstrap, which fills only vanilla registries, this one also registers
     * blocks and items under the create namespace, the colossus keystone and entity, and calls the
     * three mods' bootstrap methods.
     */
    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        Blocks.AIR.getClass(); Items.AIR.getClass(); EntityType.PLAYER.getClass(); MobEffects.MOVEMENT_SPEED.getClass();
        BooleanProperty alongFirst = BooleanProperty.create("axis_along_first"), extracting = BooleanProperty.create("extracting");
        EnumProperty<Direction.Axis> horizontalAxis = EnumProperty.create("axis", Direction.Axis.class, List.of(Direction.Axis.X, Direction.Axis.Z));
        for (String id : List.of("shaft", "cogwheel", "large_cogwheel", "gearbox", "encased_chain_drive", "andesite_encased_shaft", "brass_encased_shaft",
                "andesite_encased_cogwheel", "brass_encased_cogwheel", "andesite_encased_large_cogwheel", "brass_encased_large_cogwheel", "water_wheel", "large_water_wheel"))
            create(id, Block.Shape.SOLID, KineticBlockEntity::new, AXIS);
        for (String id : List.of("gearshift", "clutch", "sequenced_gearshift", "adjustable_chain_gearshift")) create(id, Block.Shape.SOLID, KineticBlockEntity::new, AXIS, POWERED);
        create("rotation_speed_controller", Block.Shape.SOLID, SpeedControllerBlockEntity::new, horizontalAxis);
        for (String id : List.of("speedometer", "stressometer")) create(id, Block.Shape.SOLID, KineticBlockEntity::new, FACING, alongFirst);
        create("fluid_valve", Block.Shape.SOLID, KineticBlockEntity::new, FACING, alongFirst, BooleanProperty.create("enabled"));
        create("hand_crank", Block.Shape.SOLID, KineticBlockEntity::new, FACING);
        for (String colour : List.of("copper", "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"))
            create(colour + "_valve_handle", Block.Shape.SOLID, KineticBlockEntity::new, FACING);
        create("creative_motor", Block.Shape.SOLID, CreativeMotorBlockEntity::new, FACING);
        create("mechanical_press", Block.Shape.SOLID, KineticBlockEntity::new, HORIZONTAL_FACING);
        create("mechanical_pump", Block.Shape.SOLID, KineticBlockEntity::new, FACING);
        create("belt", Block.Shape.SOLID, KineticBlockEntity::new, HORIZONTAL_FACING);
        for (String id : List.of("brass_funnel", "andesite_funnel", "brass_belt_funnel", "andesite_belt_funnel")) create(id, Block.Shape.SOLID, FunnelBlockEntity::new, FACING, extracting, POWERED);
        create("fluid_tank", Block.Shape.SOLID, FluidTankBlockEntity::new);
        create("fluid_pipe", Block.Shape.SOLID, SmartBlockEntity::new, NORTH, SOUTH, EAST, WEST, UP, DOWN);
        create("depot", Block.Shape.SOLID, SmartBlockEntity::new);
        for (String id : List.of("andesite_casing", "brass_casing", "vertical_gearbox", "redstone_link", "stock_link", "display_link", "track_station"))
            create(id, Block.Shape.SOLID, null);
        for (String id : List.of("iron_sheet", "copper_sheet", "golden_sheet", "belt_connector", "filter")) item("create:" + id, 64);
        item("create:wrench", 1);
        Blocks.register("colossalbosses:stone_colossus_keystone", Block.Shape.SOLID, KeystoneBlockEntity::new, HORIZONTAL_FACING);
        EntityType.register("colossalbosses:stone_colossus", StoneColossus::new, 3.0f, 6.0f);
        CinematicTeleport.bootstrap();
        Unbreakable.bootstrap();
        ColossalBosses.bootstrap();
    }

    private static void create(String path, Block.Shape shape, java.util.function.BiFunction<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState, net.minecraft.world.level.block.entity.BlockEntity> entity, Property<?>... properties) {
        Blocks.register("create:" + path, shape, entity, properties);
    }

    private static void item(String id, int maxStackSize) { Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse(id), new Item(maxStackSize)); }
}
