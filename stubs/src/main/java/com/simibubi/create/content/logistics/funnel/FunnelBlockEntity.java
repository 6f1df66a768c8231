// Stand-in for Create's funnel block entity: carries the funnel's filter (items are not moved).
package com.simibubi.create.content.logistics.funnel;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class FunnelBlockEntity extends SmartBlockEntity {
    public final FilteringBehaviour filtering;

    public FunnelBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
        filtering = addBehaviour(new FilteringBehaviour(this));
    }
}
