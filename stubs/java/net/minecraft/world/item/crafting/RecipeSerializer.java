// Stand-in for Minecraft's RecipeSerializer: a recipe type, known by its id in BuiltInRegistries.f_256769_.
package net.minecraft.world.item.crafting;

public class RecipeSerializer<T extends Recipe<?>> {
}
