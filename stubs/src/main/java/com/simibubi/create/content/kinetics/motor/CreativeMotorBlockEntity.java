// Stand-in for Create's creative motor: turns at its generated speed setting (default 16 RPM).
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeMotorBlockEntity extends KineticBlockEntity {
    public final ScrollValueBehaviour generatedSpeed;

    public CreativeMotorBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
        // Values set speed directly, unclamped, unlike Create's -256 to 256 range.
        generatedSpeed = addBehaviour(new ScrollValueBehaviour(this, 16).withCallback(this::setSpeed));
        speed = 16;
    }
}
