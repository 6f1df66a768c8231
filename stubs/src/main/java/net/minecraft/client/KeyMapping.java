// Stand-in for Minecraft's key binding (held state set by the host).
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private boolean down;

    /**
     * Key code and category are dropped, unlike Minecraft.
     */
    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }
}
