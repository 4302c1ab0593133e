// Stand-in for Minecraft's ResourceManager: the data files of the packs selected at the last reload.
package net.minecraft.server.packs.resources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;

public final class ResourceManager {
    private final List<Pack> packs;

    public ResourceManager(List<Pack> packs) {
        this.packs = List.copyOf(packs);
    }

    /** getResourceStack: for ns:p, data/ns/p of every pack that has it, lowest priority first. */
    public List<Resource> m_213829_(ResourceLocation location) {
        return packs.stream()
                .filter(pack -> Files.isRegularFile(file(pack, location)))
                .map(pack -> new Resource(pack.m_10446_(), file(pack, location)))
                .toList();
    }

    private static Path file(Pack pack, ResourceLocation location) {
        return pack.root().resolve("data").resolve(location.m_135827_()).resolve(location.m_135815_());
    }
}
