// Stand-in for Minecraft's buffer source; records the vertices each render type receives.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final List<String> pending = new ArrayList<>();
        private final List<String> drawn = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    pending.add(type + " " + String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", x, y, z));
                    return this;
                }
            };
        }

        public void endBatch() {
            drawn.addAll(pending);
            pending.clear();
        }

        // Every vertex flushed by endBatch since the last clear, as "type[texture] x y z".
        public List<String> drawn() {
            return drawn;
        }

        public void clear() {
            pending.clear();
            drawn.clear();
        }
    }
}
