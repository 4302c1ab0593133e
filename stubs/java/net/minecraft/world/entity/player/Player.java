// Stand-in for Minecraft's Player: a named player entity.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
    private final String name;

    protected Player(MinecraftServer server, String name, UUID uuid) {
        super(server, uuid);
        this.name = name;
    }

    /**
     * Returns a String here; Minecraft's returns a Component.
     */
    public String getName() {
        return name;
    }
}
