// Stand-in for Minecraft's PackRepository: the built-in "vanilla" pack plus file/<folder> for each folder of the
// world's datapacks folder that holds a pack.mcmeta, and which of them are selected, in order.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class PackRepository {
    private final Pack vanilla;
    private final Path datapacks;
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private List<Pack> selected = List.of();

    public PackRepository(Pack vanilla, Path datapacks) {
        this.vanilla = vanilla;
        this.datapacks = datapacks;
        m_10506_();
    }

    /** reload: rescans which packs exist; the selection keeps those still there. */
    public void m_10506_() {
        available.clear();
        available.put(vanilla.m_10446_(), vanilla);
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> folders = Files.list(datapacks)) {
                folders.filter(folder -> Files.isRegularFile(folder.resolve("pack.mcmeta"))).sorted()
                        .forEach(folder -> available.put("file/" + folder.getFileName(), new Pack("file/" + folder.getFileName(), folder)));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        setSelected(selected.stream().map(Pack::m_10446_).toList());
    }

    /** Selects the available packs among these ids, in this order. */
    public void setSelected(Collection<String> ids) {
        List<Pack> packs = new ArrayList<>();
        ids.stream().distinct().filter(available::containsKey).forEach(id -> packs.add(available.get(id)));
        selected = List.copyOf(packs);
    }

    public Collection<String> getAvailableIds() {
        return List.copyOf(available.keySet());
    }

    /** getSelectedPacks: in order; a later pack overrides an earlier one. */
    public Collection<Pack> m_10524_() {
        return selected;
    }
}
