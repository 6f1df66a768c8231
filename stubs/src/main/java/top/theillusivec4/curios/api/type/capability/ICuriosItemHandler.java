// Stand-in for Curios' item handler capability: an entity's curio slot types by identifier.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    Map<String, ICurioStacksHandler> getCurios();

    Optional<ICurioStacksHandler> getStacksHandler(String identifier);

    /** {Curios: [{Identifier, StacksHandler: {Stacks: {Items, Size}, Cosmetics: {Items, Size}}}]} */
    CompoundTag writeTag();
}
