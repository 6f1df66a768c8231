// Stand-in for Minecraft's entity: identity, level, position, rotation, motion and saved data.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    public float fallDistance;
    private int remainingFireTicks, airSupply = 300;
    private boolean onGround, removed;
    private CompoundTag persistentData;

    protected Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID id) { uuid = id; }
    public String getStringUUID() { return uuid.toString(); }
    /**
     * The name is the type's registry id, not the translated or custom name that Minecraft shows.
     */
    public Component getName() { return Component.literal(type.toString()); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    /**
     * partialTick is ignored, so there is no interpolation from the previous position.
     */
    public Vec3 getPosition(float partialTick) { return position(); }
    /**
     * Eye height is always 85% of the type's height, so a player's eye sits at 1.53 here rather
     * than Minecraft's 1.62.
     */
    public Vec3 getEyePosition(float partialTick) { return position().add(0, type.getHeight() * 0.85, 0); }
    public net.minecraft.core.RegistryAccess registryAccess() { return net.minecraft.core.RegistryAccess.BUILT_IN; }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public AABB getBoundingBox() { return new AABB(x - type.getWidth() / 2, y, z - type.getWidth() / 2, x + type.getWidth() / 2, y + type.getHeight(), z + type.getWidth() / 2); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; updateOnGround(); }
    public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); this.yRot = yRot; this.xRot = xRot; }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    /** The host runs no physics: standing on a colliding block is what counts as on ground. */
    public void updateOnGround() {
        if (level != null) onGround = y - Math.floor(y) < 1e-3 && level.getBlockState(BlockPos.containing(x, y - 0.5, z)).blocksMotion();
    }

    public boolean onGround() { return onGround; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    /**
     * Only a water block at the feet counts, not bubble columns or waterlogged blocks.
     */
    public boolean isInWaterOrBubble() { return level != null && level.getBlockState(blockPosition()).is(Blocks.WATER); }
    public boolean isAlive() { return !removed; }
    public boolean isSpectator() { return false; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; if (level != null) level.removeEntity(this); }

    public void clearFire() { remainingFireTicks = 0; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    public void setAirSupply(int air) { airSupply = air; }

    /** The host has no vehicles, so nothing rides anything. */
    public boolean isPassenger() { return false; }
    public void stopRiding() {}

    /** NeoForge's per-entity data that is saved with the entity. */
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }

    /** Moves the entity to another level, unless NeoForge's travel event is cancelled (then null). */
    public Entity changeDimension(DimensionTransition transition) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, transition.newLevel().dimension())).isCanceled()) return null;
        if (level != null) level.removeEntity(this);
        transition.newLevel().addFreshEntity(this);
        moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        return this;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag(); pos.add(DoubleTag.valueOf(x)); pos.add(DoubleTag.valueOf(y)); pos.add(DoubleTag.valueOf(z));
        tag.put("Pos", pos);
        ListTag motion = new ListTag(); motion.add(DoubleTag.valueOf(deltaMovement.x)); motion.add(DoubleTag.valueOf(deltaMovement.y)); motion.add(DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        ListTag rotation = new ListTag(); rotation.add(FloatTag.valueOf(yRot)); rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putShort("Air", (short) airSupply);
        tag.putBoolean("OnGround", onGround);
        tag.putUUID("UUID", uuid);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE), motion = tag.getList("Motion", Tag.TAG_DOUBLE), rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        deltaMovement = new Vec3(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        yRot = rotation.getFloat(0); xRot = rotation.getFloat(1);
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        if (tag.contains("Air")) airSupply = tag.getShort("Air");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
        setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
    }

    protected void addAdditionalSaveData(CompoundTag tag) {}
    protected void readAdditionalSaveData(CompoundTag tag) {}
    /**
     * The body is empty, so no physics, fire or air ticking happens.
     */
    public void tick() {}
}
