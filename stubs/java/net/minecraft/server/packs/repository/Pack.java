// Stand-in for Minecraft's Pack: a data pack's id and the folder that holds its data/ tree.
package net.minecraft.server.packs.repository;

import java.nio.file.Path;

public final class Pack {
    private final String id;
    private final Path root;

    public Pack(String id, Path root) {
        this.id = id;
        this.root = root;
    }

    /** getId */
    public String m_10446_() {
        return id;
    }

    public Path root() {
        return root;
    }
}
