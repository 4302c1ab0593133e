// Stand-in for Minecraft's WorldOptions: here only the world seed.
package net.minecraft.world.level.levelgen;

/** m_245499_ is seed. */
public record WorldOptions(long m_245499_) {
}
