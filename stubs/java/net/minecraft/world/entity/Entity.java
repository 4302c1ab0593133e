// Stand-in for Minecraft's Entity: here only the server it is on and its UUID.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public abstract class Entity {
    private final MinecraftServer server;
    private final UUID uuid;

    protected Entity(MinecraftServer server, UUID uuid) {
        this.server = server;
        this.uuid = uuid;
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return server;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }
}
