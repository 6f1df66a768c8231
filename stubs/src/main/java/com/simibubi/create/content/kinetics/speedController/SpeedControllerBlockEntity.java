// Stand-in for Create's rotation speed controller: holds its target speed setting (default 16 RPM).
package com.simibubi.create.content.kinetics.speedController;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SpeedControllerBlockEntity extends KineticBlockEntity {
    public final ScrollValueBehaviour targetSpeed;

    public SpeedControllerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
        targetSpeed = addBehaviour(new ScrollValueBehaviour(this, 16));
    }
}
