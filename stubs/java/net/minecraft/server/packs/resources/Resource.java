// Stand-in for Minecraft's Resource: one pack's copy of a data file.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Resource {
    private final String packId;
    private final Path file;

    public Resource(String packId, Path file) {
        this.packId = packId;
        this.file = file;
    }

    /** sourcePackId */
    public String m_215506_() {
        return packId;
    }

    /** open */
    public InputStream m_215507_() throws IOException {
        return Files.newInputStream(file);
    }
}
