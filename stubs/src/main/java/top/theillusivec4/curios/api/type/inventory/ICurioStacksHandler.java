// Stand-in for Curios' stacks handler: the normal and cosmetic stacks of one slot type.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.nbt.CompoundTag;

public interface ICurioStacksHandler {
    String getIdentifier();

    IDynamicStackHandler getStacks();

    IDynamicStackHandler getCosmeticStacks();

    int getSlots();

    /** {Stacks: {Items, Size}, Cosmetics: {Items, Size}} */
    CompoundTag serializeNBT();

    void deserializeNBT(CompoundTag tag);
}
