// Stand-in for Minecraft's camera (CombatCameraMixin targets setup and shadows detached, setPosition, setRotation).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private boolean initialized;
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private float roll;
    private boolean detached;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        // Unlike Minecraft, angles skip partialTick interpolation and the reverse flip applies
        // even when not detached.
        setRotation(entity.getYRot() + (thirdPersonReverse ? 180F : 0F), thirdPersonReverse ? -entity.getXRot() : entity.getXRot(), 0F);
        setPosition(entity.getEyePosition(partialTick));
        if (detached) {
            // Third person: four blocks back along the view direction (no collision in the stand-in).
            double pitch = Math.toRadians(xRot), yaw = Math.toRadians(yRot);
            Vec3 look = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
            setPosition(position.subtract(look.scale(4)));
        }
    }

    protected void setPosition(Vec3 pos) {
        this.position = pos;
    }

    /**
     * Only stores angles; Minecraft also updates the rotation quaternion and direction vectors.
     */
    protected void setRotation(float yRot, float xRot, float roll) {
        this.yRot = yRot;
        this.xRot = xRot;
        this.roll = roll;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public boolean isDetached() {
        return detached;
    }

    public Entity getEntity() {
        return entity;
    }

    public BlockGetter getLevel() {
        return level;
    }
}
