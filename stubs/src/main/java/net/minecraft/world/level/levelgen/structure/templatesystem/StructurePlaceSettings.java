// Stand-in for Minecraft's structure placement settings.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructurePlaceSettings {
    private boolean ignoreEntities, finalizeEntities = true;
    private BoundingBox boundingBox;

    public StructurePlaceSettings setIgnoreEntities(boolean value) { ignoreEntities = value; return this; }
    public StructurePlaceSettings setFinalizeEntities(boolean value) { finalizeEntities = value; return this; }
    public StructurePlaceSettings setBoundingBox(BoundingBox box) { boundingBox = box; return this; }
    public boolean isIgnoreEntities() { return ignoreEntities; }
    public BoundingBox getBoundingBox() { return boundingBox; }
}
