// Stand-in for Minecraft's Recipe: a loaded recipe's id, serializer and output.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface Recipe<C> {
    /** getId */
    ResourceLocation m_6423_();

    /** getSerializer */
    RecipeSerializer<?> m_7707_();

    /** getResultItem */
    ItemStack m_8043_(RegistryAccess registryAccess);
}
