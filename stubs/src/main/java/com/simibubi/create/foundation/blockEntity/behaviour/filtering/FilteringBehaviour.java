// Stand-in for Create's filtering behaviour: one filter item; an empty filter lets everything through.
package com.simibubi.create.foundation.blockEntity.behaviour.filtering;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.world.item.ItemStack;

public class FilteringBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<FilteringBehaviour> TYPE = new BehaviourType<>("filtering");
    private ItemStack filter = ItemStack.EMPTY;

    public FilteringBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public ItemStack getFilter() {
        return filter;
    }

    /** Keeps a single item of the stack as the filter (empty clears it). */
    public boolean setFilter(ItemStack stack) {
        filter = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        blockEntity.setChanged();
        return true;
    }

    public boolean test(ItemStack stack) {
        // Compares item only; Create's filter also compares components and reads list filters.
        return filter.isEmpty() || (!stack.isEmpty() && stack.getItem() == filter.getItem());
    }
}
