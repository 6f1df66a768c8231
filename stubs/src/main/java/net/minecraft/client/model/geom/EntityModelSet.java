// Stand-in for Minecraft's baked model layer set; every layer bakes to a humanoid part tree.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityModelSet {
    /**
     * The layer is ignored here; Minecraft throws for a layer with no registered model.
     */
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (String name : new String[] {"head", "hat", "body", "jacket", "left_arm", "right_arm", "left_leg", "right_leg",
                "left_sleeve", "right_sleeve", "left_pants", "right_pants"}) {
            parts.put(name, new ModelPart(Map.of()));
        }
        return new ModelPart(parts);
    }
}
