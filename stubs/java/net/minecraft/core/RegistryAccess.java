// Stand-in for Minecraft's RegistryAccess: only what the server hands to Recipe.getResultItem.
package net.minecraft.core;

public interface RegistryAccess {
    interface Frozen extends RegistryAccess {
    }
}
