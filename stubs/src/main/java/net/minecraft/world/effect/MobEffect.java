// Stand-in for Minecraft's status effect type.
package net.minecraft.world.effect;

public class MobEffect {
    private final String id;

    public MobEffect(String id) { this.id = id; }

    public String id() { return id; }
    @Override public String toString() { return id; }
}
