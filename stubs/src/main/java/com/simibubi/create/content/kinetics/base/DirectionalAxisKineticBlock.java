// Stand-in for Create's directional axis kinetic block: only its axis_along_first block state property.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public abstract class DirectionalAxisKineticBlock {
    public static final BooleanProperty AXIS_ALONG_FIRST_COORDINATE = BooleanProperty.create("axis_along_first");

    private DirectionalAxisKineticBlock() {
    }
}
