// Stand-in for Create's scroll value behaviour: an int setting (e.g. a motor speed) with a change callback.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.function.IntConsumer;

public class ScrollValueBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<ScrollValueBehaviour> TYPE = new BehaviourType<>("scroll_value");
    private int value;
    private IntConsumer callback = v -> { };

    public ScrollValueBehaviour(SmartBlockEntity be, int initial) {
        super(be);
        value = initial;
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public ScrollValueBehaviour withCallback(IntConsumer callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Unlike Create, the value is not clamped and the callback fires even when it is unchanged.
     */
    public void setValue(int value) {
        this.value = value;
        callback.accept(value);
        blockEntity.setChanged();
    }

    public int getValue() {
        return value;
    }
}
