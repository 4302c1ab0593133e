// Stand-in for Minecraft's WorldData: here only the world generation options.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

/** m_246337_ is worldGenOptions. */
public record WorldData(WorldOptions m_246337_) {
}
