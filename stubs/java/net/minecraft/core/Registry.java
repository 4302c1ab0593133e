// Stand-in for Minecraft's Registry: ids to values in registration order, with the tags the last reload bound.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    /** Set for a defaulted registry: what getKey and get answer for what is absent. */
    private final ResourceLocation defaultKey;
    private Map<ResourceLocation, Set<T>> tags = Map.of();

    public Registry(ResourceLocation defaultKey) {
        this.defaultKey = defaultKey;
    }

    public void register(ResourceLocation id, T value) {
        byId.put(id, value);
        byValue.put(value, id);
    }

    /** Called by the server after each reload: the tags that the selected packs define. */
    public void bindTags(Map<ResourceLocation, Set<T>> tags) {
        this.tags = Map.copyOf(tags);
    }

    /** keySet */
    public Set<ResourceLocation> m_6566_() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    /** containsKey */
    public boolean m_7804_(ResourceLocation id) {
        return byId.containsKey(id);
    }

    /** getKey */
    public ResourceLocation m_7981_(T value) {
        return byValue.getOrDefault(value, defaultKey);
    }

    /** get */
    public T m_7745_(ResourceLocation id) {
        T value = byId.get(id);
        return value != null || defaultKey == null ? value : byId.get(defaultKey);
    }

    /** getTag: empty when no selected pack defines the tag. */
    public Optional<Set<T>> m_203431_(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag.f_203868_()));
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }
}
