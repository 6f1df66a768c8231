// Stand-in for Colossal Bosses' Stone Colossus: a monster bound to the arena around where it spawned.
package com.adcustom.colossalbosses;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class StoneColossus extends Monster {
    /** Arena half-width and height band around the origin. */
    public static final double ARENA_RADIUS = 24, ARENA_BELOW = 4, ARENA_ABOVE = 16;
    private Vec3 origin;

    public StoneColossus(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** Fixes the arena at the boss's spawn point. */
    public void setOrigin(Vec3 origin) {
        this.origin = origin;
    }

    public Vec3 getOrigin() {
        return origin == null ? position() : origin;
    }

    public boolean inArena(Vec3 pos) {
        Vec3 o = getOrigin();
        return Math.abs(pos.x - o.x) <= ARENA_RADIUS && Math.abs(pos.z - o.z) <= ARENA_RADIUS
                && pos.y >= o.y - ARENA_BELOW && pos.y <= o.y + ARENA_ABOVE;
    }

    void returnToOrigin() {
        Vec3 o = getOrigin();
        setPos(o.x, o.y, o.z);
    }
}
