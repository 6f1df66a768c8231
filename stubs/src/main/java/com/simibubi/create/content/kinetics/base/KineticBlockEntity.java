// Stand-in for Create's kinetic block entity: holds the speed Create would compute (no network is simulated).
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends SmartBlockEntity {
    /** Set when the network should recompute this machine's speed; nothing here consumes it. */
    public boolean updateSpeed;
    protected float speed;

    public KineticBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public float getSpeed() {
        return speed;
    }

    /** Sets the speed as Create's network would (tests call this to turn a machine). */
    public void setSpeed(float speed) {
        this.speed = speed;
        setChanged();
    }

    /** Forgets the network data; the machine stands still until a speed is set again. */
    public void clearKineticInformation() {
        speed = 0;
    }
}
