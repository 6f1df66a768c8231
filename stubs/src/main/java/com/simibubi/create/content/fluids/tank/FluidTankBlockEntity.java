// Stand-in for Create's fluid tank: a one-block tank of 8 buckets that is its own controller.
package com.simibubi.create.content.fluids.tank;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public class FluidTankBlockEntity extends SmartBlockEntity {
    public static final int CAPACITY = 8000;
    private final FluidTank tank = new FluidTank(CAPACITY) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };

    public FluidTankBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** Tanks never join into multiblocks here, so every tank controls itself. */
    public FluidTankBlockEntity getControllerBE() {
        return this;
    }

    public FluidTank getTankInventory() {
        return tank;
    }
}
