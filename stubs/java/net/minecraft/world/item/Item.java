// Stand-in for Minecraft's Item: an item type, known by its id in BuiltInRegistries.f_257033_.
package net.minecraft.world.item;

public class Item {
}
