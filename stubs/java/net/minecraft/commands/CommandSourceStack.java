// Stand-in for Minecraft's CommandSourceStack: who runs a command (the console, or a player) and with what
// permission level.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getEntity: null for the console */
    public Entity m_81373_() {
        return entity;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        if (entity instanceof ServerPlayer player) player.m_213846_(message.get());
        else server.print(message.get().getString());
    }
}
