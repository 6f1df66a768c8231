// Stand-in for Curios' player inventory: ring (2), necklace (1), back (1) slots, saved in Curios' tag shape.
package top.theillusivec4.curios.common.capability;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Keeps one in-memory inventory per player UUID and writes it in Curios' tag shape. of() returns
 * the same instance for that UUID and refreshes the registry lookup that Stacks uses to save and
 * parse items, so of() must run before writeTag or deserializeNBT.
 */
public final class CurioInventory implements ICuriosItemHandler {
    private static final Map<UUID, CurioInventory> PLAYERS = new ConcurrentHashMap<>();
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
    private HolderLookup.Provider registries;

    private CurioInventory() {
        // These three slot types and their sizes are fixed here, unlike Curios, where slot types
        // and sizes come from data and can change.
        curios.put("ring", new Handler("ring", 2));
        curios.put("necklace", new Handler("necklace", 1));
        curios.put("back", new Handler("back", 1));
    }

    /** The player's inventory, created empty on first use. */
    public static CurioInventory of(Player player) {
        // Inventories stay in a static map for as long as the process runs, unlike Curios, which
        // attaches the inventory to the player entity.
        CurioInventory inv = PLAYERS.computeIfAbsent(player.getUUID(), id -> new CurioInventory());
        inv.registries = player.registryAccess();
        return inv;
    }

    @Override
    public Map<String, ICurioStacksHandler> getCurios() {
        return Collections.unmodifiableMap(curios);
    }

    @Override
    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        return Optional.ofNullable(curios.get(identifier));
    }

    @Override
    public CompoundTag writeTag() {
        ListTag list = new ListTag();
        curios.forEach((id, handler) -> {
            CompoundTag type = new CompoundTag();
            type.putString("Identifier", id);
            type.put("StacksHandler", handler.serializeNBT());
            list.add(type);
        });
        CompoundTag out = new CompoundTag();
        out.put("Curios", list);
        return out;
    }

    private final class Handler implements ICurioStacksHandler {
        final String id;
        final Stacks stacks = new Stacks(), cosmetics = new Stacks();

        Handler(String id, int size) {
            this.id = id;
            stacks.resize(size);
            cosmetics.resize(size);
        }

        @Override
        public String getIdentifier() {
            return id;
        }

        @Override
        public IDynamicStackHandler getStacks() {
            return stacks;
        }

        @Override
        public IDynamicStackHandler getCosmeticStacks() {
            return cosmetics;
        }

        @Override
        public int getSlots() {
            return stacks.getSlots();
        }

        @Override
        public CompoundTag serializeNBT() {
            CompoundTag tag = new CompoundTag();
            tag.put("Stacks", stacks.save());
            tag.put("Cosmetics", cosmetics.save());
            return tag;
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            stacks.load(tag.getCompound("Stacks"));
            cosmetics.load(tag.getCompound("Cosmetics"));
        }
    }

    private final class Stacks implements IDynamicStackHandler {
        ItemStack[] items = new ItemStack[0];

        void resize(int size) {
            ItemStack[] next = new ItemStack[size];
            for (int i = 0; i < size; i++) next[i] = i < items.length ? items[i] : ItemStack.EMPTY;
            items = next;
        }

        @Override
        public int getSlots() {
            return items.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return items[slot];
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            items[slot] = stack;
        }

        /** {Items: non-empty stacks each with an int Slot, Size} as NeoForge's item handler saves. */
        CompoundTag save() {
            ListTag list = new ListTag();
            for (int i = 0; i < items.length; i++) {
                if (items[i].isEmpty()) continue;
                CompoundTag item = (CompoundTag) items[i].save(registries);
                item.putInt("Slot", i);
                list.add(item);
            }
            CompoundTag tag = new CompoundTag();
            tag.put("Items", list);
            tag.putInt("Size", items.length);
            return tag;
        }

        /** Takes the stored Size, then the stored items; slots outside it are skipped. */
        void load(CompoundTag tag) {
            int size = tag.contains("Size", Tag.TAG_INT) ? tag.getInt("Size") : items.length;
            items = new ItemStack[0];
            resize(size);
            for (Tag raw : tag.getList("Items", Tag.TAG_COMPOUND)) {
                CompoundTag item = (CompoundTag) raw;
                int slot = item.getInt("Slot");
                if (slot >= 0 && slot < items.length) items[slot] = ItemStack.parse(registries, item).orElse(ItemStack.EMPTY);
            }
        }
    }
}
