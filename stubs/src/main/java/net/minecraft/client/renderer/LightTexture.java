// Stand-in for Minecraft's light map: the packed block and sky light a vertex is drawn with.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 15728880;
}
