// Stand-in for Minecraft's ItemTags: the one item tag the mod names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    /** PLANKS */
    public static final TagKey<Item> f_13168_ = TagKey.m_203882_(Registries.f_256913_, ResourceLocation.parse("planks"));

    private ItemTags() {
    }
}
