// Stand-in for the host's MultiBufferSource: vertex consumers per render type that draw nothing, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final VertexConsumer consumer = new VertexConsumer() {
        };

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return consumer;
        }

        /**
         * Does nothing; the host's draws the batched vertices.
         */
        public void endBatch() {
        }

        public void endBatch(RenderType type) {
        }
    }
}
