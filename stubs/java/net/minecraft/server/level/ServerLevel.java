// Stand-in for Minecraft's ServerLevel: here only the server that runs it.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;

public class ServerLevel {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    /** getServer */
    public MinecraftServer m_7654_() {
        return server;
    }
}
