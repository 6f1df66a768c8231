// Stand-in for Minecraft's GUI drawing context: records text, fills and textures instead of drawing pixels.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    public enum Kind { TEXT, FILL, TEXTURE, MISSING_TEXTURE }

    // One drawing call in GUI pixels (after the pose); clipped means wholly outside the scissor area.
    public record Drawn(Kind kind, String text, int x1, int y1, int x2, int y2, int color, boolean clipped) {
        @Override
        public String toString() {
            String where = x1 + "," + y1 + (kind == Kind.TEXT ? "" : " to " + x2 + "," + y2);
            return kind + " " + (text == null ? "" : "\"" + text + "\" ") + "at " + where
                    + (kind == Kind.TEXTURE || kind == Kind.MISSING_TEXTURE ? "" : String.format(" #%08X", color))
                    + (clipped ? " (clipped)" : "");
        }
    }

    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public PoseStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        record(Kind.FILL, null, Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        // Null or empty text draws nothing and returns x here; the real method returns 0 for null
        // text.
        if (text == null || text.isEmpty()) return x;
        record(Kind.TEXT, text, x, y, x + font.width(text), y + font.lineHeight, color);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float uOffset, float vOffset,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        // UV offsets and texture size are ignored here, unlike the real blit, which samples that
        // region; only the target box and whether the file exists are kept.
        record(exists(texture) ? Kind.TEXTURE : Kind.MISSING_TEXTURE, texture.toString(), x, y, x + width, y + height, -1);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] box = corners(x1, y1, x2, y2);
        int[] outer = scissors.peekLast();
        if (outer != null) {
            box = new int[] {Math.max(box[0], outer[0]), Math.max(box[1], outer[1]), Math.min(box[2], outer[2]), Math.min(box[3], outer[3])};
        }
        scissors.addLast(box);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.removeLast();
    }

    public List<Drawn> drawn() {
        return drawn;
    }

    // The strings drawn and not clipped, in drawing order.
    public List<String> texts() {
        return drawn.stream().filter(d -> d.kind == Kind.TEXT && !d.clipped).map(Drawn::text).toList();
    }

    private void record(Kind kind, String text, int x1, int y1, int x2, int y2, int color) {
        int[] box = corners(x1, y1, x2, y2);
        int[] clip = scissors.peekLast();
        // Only draws wholly outside the scissor box count as clipped; partly covered draws are
        // kept whole, while the real scissor test cuts them at its edge.
        boolean clipped = clip != null && (box[2] <= clip[0] || box[0] >= clip[2] || box[3] <= clip[1] || box[1] >= clip[3]);
        drawn.add(new Drawn(kind, text, box[0], box[1], box[2], box[3], color, clipped));
    }

    private int[] corners(int x1, int y1, int x2, int y2) {
        org.joml.Vector3f a = pose.apply(x1, y1, 0), b = pose.apply(x2, y2, 0);
        return new int[] {Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)), Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y))};
    }

    private static boolean exists(ResourceLocation texture) {
        String path = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null && context.getResource(path) != null || GuiGraphics.class.getClassLoader().getResource(path) != null;
    }
}
