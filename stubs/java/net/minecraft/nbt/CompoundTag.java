// Stand-in for Minecraft's CompoundTag: named values, each kept as its SNBT text; toString gives the SNBT.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public final class CompoundTag {
    private final Map<String, String> values = new LinkedHashMap<>();

    void put(String key, String snbt) {
        values.put(key, snbt);
    }

    @Override
    public String toString() {
        return values.entrySet().stream()
                .map(entry -> (entry.getKey().matches(TagParser.BARE) ? entry.getKey() : TagParser.quote(entry.getKey()))
                        + ":" + entry.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
