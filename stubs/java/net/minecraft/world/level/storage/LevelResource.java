// Stand-in for Minecraft's LevelResource: a folder inside the world folder.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    /** DATAPACK_DIR */
    public static final LevelResource f_78180_ = new LevelResource("datapacks");
}
