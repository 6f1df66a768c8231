/*
 * Captures a server player's inventory, Curios equipment, position, game mode and saved player
 * data into one CompoundTag, and later puts that data back. capture refuses to run while items sit
 * outside the saved inventory. It then calls validate on its own output, so any snapshot it
 * returns passes the same checks restore applies. restore validates before it calls clear, so a
 * rejected snapshot leaves the player untouched. After loading, restore re-saves the inventory and
 * Curios tags and compares them with the stored ones; validateShape needs no player, while
 * validate also decodes items against the player's registries and live Curios slot types.
 */
package com.raldaro.dungeons;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public final class EquipmentSnapshot {
    private EquipmentSnapshot() { }

    /**
     * Throws an IOException instead of capturing when another menu is open, the cursor holds an
     * item, or any crafting-grid slot (menu slots 1 to 4) is filled, because those items are not
     * in the Inventory list that restore loads.
     */
    public static CompoundTag capture(ServerPlayer player) throws IOException {
        if (player.containerMenu != player.inventoryMenu || !player.inventoryMenu.getCarried().isEmpty()) {
            throw new IOException("Close containers and empty the cursor before entering.");
        }
        for (int slot = 1; slot <= 4; ++slot) {
            if (!player.inventoryMenu.getSlot(slot).getItem().isEmpty()) {
                throw new IOException("Empty the crafting grid before entering.");
            }
        }
        CompoundTag out = new CompoundTag();
        // saveWithoutId writes the full player data; restore reads only Inventory,
        // SelectedItemSlot, food data, XpLevel, XpTotal, XpP, active_effects, Health,
        // AbsorptionAmount, Fire and Air from it.
        out.put("Player", player.saveWithoutId(new CompoundTag()));
        // The Curios tag is copied so later changes to the live equipment do not alter the
        // snapshot.
        CompoundTag curios = CuriosApi.getCuriosInventory(player)
                .orElseThrow(() -> new IOException("Curios equipment is not available."))
                .writeTag()
                .copy();
        out.put("Curios", curios);
        out.putString("Dimension", player.serverLevel().dimension().location().toString());
        out.putDouble("X", player.getX());
        out.putDouble("Y", player.getY());
        out.putDouble("Z", player.getZ());
        out.putFloat("Yaw", player.getYRot());
        out.putFloat("Pitch", player.getXRot());
        // Game mode is stored as its numeric GameType id, which validateShape limits to 0 to 3.
        out.putInt("Mode", player.gameMode.getGameModeForPlayer().getId());
        // Validating here rejects a capture that restore would later refuse, for example an item
        // that fails to parse.
        validate(player, out);
        return out;
    }

    /**
     * Checks only tag types and ranges that need no live player.
     */
    public static void validateShape(CompoundTag root) throws IOException {
        // A missing key and a wrong tag type both fail here; ResourceLocation.tryParse returns
        // null for a dimension string that is not a valid resource location.
        if (!root.contains("Player", Tag.TAG_COMPOUND) || !root.contains("Curios", Tag.TAG_COMPOUND)
                || !root.contains("Dimension", Tag.TAG_STRING)
                || ResourceLocation.tryParse(root.getString("Dimension")) == null
                || !root.getCompound("Player").contains("Inventory", Tag.TAG_LIST)
                || !root.getCompound("Curios").contains("Curios", Tag.TAG_LIST)
                || !root.contains("Mode", Tag.TAG_INT) || root.getInt("Mode") < 0 || root.getInt("Mode") > 3) {
            throw new IOException("Unsupported equipment snapshot. Preserved for recovery.");
        }
        Tag inventoryTag = root.getCompound("Player").get("Inventory");
        // An empty ListTag reports no element type, so an empty list is allowed and only a
        // non-empty list of non-compound tags is rejected.
        if (inventoryTag instanceof ListTag list && !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) {
            throw new IOException("Unsupported inventory list");
        }
        Tag curiosTag = root.getCompound("Curios").get("Curios");
        if (curiosTag instanceof ListTag list && !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) {
            throw new IOException("Unsupported Curios list");
        }
        for (String key : List.of("X", "Y", "Z")) {
            if (!root.contains(key, Tag.TAG_DOUBLE) || !Double.isFinite(root.getDouble(key))) {
                throw new IOException("Invalid recovery position");
            }
        }
        // Only X and Z are range-checked, while Y just has to be finite; Yaw and Pitch read as 0
        // when absent, so they fail only when stored as NaN or infinite.
        if (Math.abs(root.getDouble("X")) > 29_999_980 || Math.abs(root.getDouble("Z")) > 29_999_980
                || !Float.isFinite(root.getFloat("Yaw")) || !Float.isFinite(root.getFloat("Pitch"))) {
            throw new IOException("Invalid recovery coordinates");
        }
    }

    public static void validate(ServerPlayer player, CompoundTag root) throws IOException {
        // The shape check runs first, so the lists read below are known to exist and to hold
        // compounds.
        validateShape(root);
        try {
            Set<Integer> slots = new HashSet<>();
            for (Tag raw : root.getCompound("Player").getList("Inventory", Tag.TAG_COMPOUND)) {
                CompoundTag stack = (CompoundTag) raw;
                // Slot is stored as a signed byte; masking with 255 turns, for example, a stored
                // -106 back into slot 150.
                int slot = stack.getByte("Slot") & 255;
                // Accepted slots are 0 to 35, 100 to 103 and 150; slots.add is reached only for
                // those and returns false on a repeat, so duplicates get the same error as
                // out-of-range slots.
                if ((slot < 36 || (slot >= 100 && slot <= 103) || slot == 150) && slots.add(slot)) {
                    // ItemStack.parse gives an empty Optional for data it cannot decode;
                    // orElseThrow then throws NoSuchElementException, which the catch below turns
                    // into an IOException.
                    if (ItemStack.parse(player.registryAccess(), stack).orElseThrow().isEmpty()) {
                        throw new IOException("Unsupported stored item");
                    }
                } else {
                    throw new IOException("Invalid or duplicate inventory slot");
                }
            }
            ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player)
                    .orElseThrow(() -> new IOException("Curios equipment is unavailable, recovery preserved."));
            Set<String> identifiers = new HashSet<>();
            for (Tag raw : root.getCompound("Curios").getList("Curios", Tag.TAG_COMPOUND)) {
                CompoundTag type = (CompoundTag) raw;
                String identifier = type.getString("Identifier");
                // Each Identifier may appear only once, must name a slot type the live player
                // currently has, and needs a StacksHandler compound.
                if (!identifiers.add(identifier) || curios.getStacksHandler(identifier).isEmpty()
                        || !type.contains("StacksHandler", Tag.TAG_COMPOUND)) {
                    throw new IOException("A stored Curios slot type is invalid or unavailable. Recovery preserved.");
                }
                // Both the normal and cosmetic stacks need an Items list and a non-negative Size;
                // each item Slot must lie in 0 to Size minus 1 and be unique, so with Size 2 only
                // slots 0 and 1 pass.
                for (String key : List.of("Stacks", "Cosmetics")) {
                    CompoundTag handler = type.getCompound("StacksHandler").getCompound(key);
                    if (!handler.contains("Items", Tag.TAG_LIST) || !handler.contains("Size", Tag.TAG_INT)
                            || handler.getInt("Size") < 0) {
                        throw new IOException("Unsupported Curios stack data. Recovery preserved.");
                    }
                    Set<Integer> itemSlots = new HashSet<>();
                    for (Tag item : handler.getList("Items", Tag.TAG_COMPOUND)) {
                        CompoundTag stack = (CompoundTag) item;
                        int storedSlot = stack.getInt("Slot");
                        if (storedSlot < 0 || storedSlot >= handler.getInt("Size") || !itemSlots.add(storedSlot)
                                || ItemStack.parse(player.registryAccess(), stack).orElseThrow().isEmpty()) {
                            throw new IOException("Invalid stored Curios item");
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // Any runtime failure while decoding, including the casts and orElseThrow calls above,
            // reaches callers as an IOException.
            throw new IOException("A stored item cannot be decoded. Recovery preserved.", e);
        }
    }

    /**
     * Empties the cursor of both menus, the crafting result and grid (slots 0 to 4), the inventory
     * and every Curios normal and cosmetic slot, then removes effects, absorption and experience;
     * health, food and position are left as they are.
     */
    public static void clear(ServerPlayer player) {
        player.containerMenu.setCarried(ItemStack.EMPTY);
        player.inventoryMenu.setCarried(ItemStack.EMPTY);
        for (int slot = 0; slot <= 4; ++slot) {
            player.inventoryMenu.getSlot(slot).set(ItemStack.EMPTY);
        }
        player.closeContainer();
        player.getInventory().clearContent();
        CuriosApi.getCuriosInventory(player).orElseThrow().getCurios().values().forEach(handler -> {
            for (int slot = 0; slot < handler.getSlots(); ++slot) {
                handler.getStacks().setStackInSlot(slot, ItemStack.EMPTY);
                handler.getCosmeticStacks().setStackInSlot(slot, ItemStack.EMPTY);
            }
        });
        player.removeAllEffects();
        player.setAbsorptionAmount(0.0f);
        player.experienceLevel = 0;
        player.totalExperience = 0;
        player.experienceProgress = 0.0f;
    }

    /**
     * Validation runs before clear, so a rejected snapshot throws without changing the player;
     * once clear has run, a later exception leaves whatever has been loaded so far.
     */
    public static void restore(ServerPlayer player, CompoundTag snapshot) throws IOException {
        validate(player, snapshot);
        clear(player);
        CompoundTag playerTag = snapshot.getCompound("Player");
        ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).orElseThrow();
        for (Tag raw : snapshot.getCompound("Curios").getList("Curios", Tag.TAG_COMPOUND)) {
            CompoundTag type = (CompoundTag) raw;
            // validate already required this slot type to exist; a copy is deserialized so the
            // stored tag stays unchanged for the comparison after loading.
            ICurioStacksHandler handler = curios.getStacksHandler(type.getString("Identifier"))
                    .orElseThrow(() -> new IOException("A stored Curios slot type is unavailable. Recovery preserved."));
            handler.deserializeNBT(type.getCompound("StacksHandler").copy());
        }
        // Inventory load places each stack by its Slot byte, which validate limited to inventory,
        // armor and offhand slots.
        player.getInventory().load(playerTag.getList("Inventory", Tag.TAG_COMPOUND));
        player.getInventory().selected = playerTag.getInt("SelectedItemSlot");
        player.setGameMode(GameType.byId(snapshot.getInt("Mode")));
        player.getFoodData().readAdditionalSaveData(playerTag);
        player.experienceLevel = playerTag.getInt("XpLevel");
        player.totalExperience = playerTag.getInt("XpTotal");
        player.experienceProgress = playerTag.getFloat("XpP");
        for (Tag effect : playerTag.getList("active_effects", Tag.TAG_COMPOUND)) {
            MobEffectInstance instance = MobEffectInstance.load((CompoundTag) effect);
            if (instance != null) {
                player.addEffect(instance);
            }
        }
        // Health is clamped to at least 1 and at most the current maximum: a stored 0 restores as
        // 1, and a stored 30 with a maximum of 20 restores as 20.
        player.setHealth(Math.max(1.0f, Math.min(playerTag.getFloat("Health"), player.getMaxHealth())));
        player.setAbsorptionAmount(playerTag.getFloat("AbsorptionAmount"));
        player.setRemainingFireTicks(playerTag.getShort("Fire"));
        player.setAirSupply(playerTag.getShort("Air"));
        // Fall distance and motion are reset rather than restored, so the player carries no
        // momentum or accumulated fall distance.
        player.fallDistance = 0.0f;
        player.setDeltaMovement(Vec3.ZERO);
        // The inventory is saved again and compared with the stored list; a difference throws
        // after the player state has already been replaced.
        if (!player.getInventory().save(new ListTag()).equals(playerTag.getList("Inventory", Tag.TAG_COMPOUND))) {
            throw new IOException("Inventory restoration did not match. Recovery remains pending.");
        }
        if (!CuriosApi.getCuriosInventory(player).orElseThrow().writeTag().equals(snapshot.getCompound("Curios"))) {
            throw new IOException("Curios restoration did not match. Recovery remains pending.");
        }
        // broadcastChanges sends changed menu slots to the client, and the packet is sent because
        // the experience fields were written directly.
        player.inventoryMenu.broadcastChanges();
        player.connection.send(new ClientboundSetExperiencePacket(player.experienceProgress, player.totalExperience, player.experienceLevel));
    }
}
