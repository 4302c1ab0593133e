// Stand-in for Minecraft's ItemStack: an item, a count and an optional tag.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.parse("air")), 0);
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        // The copy shares this tag object, whereas Minecraft's copy gets its own copy of the tag.
        copy.tag = tag;
        return copy;
    }

    /** getCount */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount */
    public void m_41764_(int count) {
        this.count = count;
    }

    /** getItem */
    public Item m_41720_() {
        return m_41619_() ? f_41583_.item : item;
    }

    /** isEmpty */
    public boolean m_41619_() {
        return this == f_41583_ || item == f_41583_.item || count <= 0;
    }

    /** hasTag */
    public boolean m_41782_() {
        return tag != null;
    }

    /** getTag */
    public CompoundTag m_41783_() {
        return tag;
    }

    /** setTag */
    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
    }

    /** is: whether the item is in that tag. */
    public boolean m_204117_(TagKey<Item> tagKey) {
        return BuiltInRegistries.f_257033_.m_203431_(tagKey).map(items -> items.contains(item)).orElse(false);
    }
}
