// Stand-in for Minecraft's game modes.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public int getId() { return ordinal(); }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    public static GameType byId(int id) { return id >= 0 && id < 4 ? values()[id] : SURVIVAL; }
    public boolean isCreative() { return this == CREATIVE; }
}
