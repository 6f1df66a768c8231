// Stand-in for Colossal Bosses' boss introduction: where the participants stand when a fight starts.
package com.adcustom.colossalbosses;

import net.minecraft.world.phys.Vec3;

public final class Introduction {
    /** Distance in front of the boss at which the participants line up, 2 blocks apart. */
    public static final double DISTANCE = 12, SPACING = 2;

    private Introduction() {
    }

    /** Local offset of spot i of n: x to the boss's side, z in front of the boss. */
    public static Vec3 slot(int index, int count) {
        return new Vec3((index - (count - 1) / 2.0) * SPACING, 0, DISTANCE);
    }

    /** Turns a local offset into a world position around a boss at origin facing yaw (degrees, 0 = south). */
    public static Vec3 world(Vec3 origin, float yaw, Vec3 local) {
        double r = Math.toRadians(yaw), cos = Math.cos(r), sin = Math.sin(r);
        return new Vec3(origin.x + local.x * cos - local.z * sin, origin.y + local.y, origin.z + local.x * sin + local.z * cos);
    }
}
