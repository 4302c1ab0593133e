// Stand-in for Minecraft's ServerPlayer: a connected player; messages to it print on the console as "[NAME] text".
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(MinecraftServer server, String name, UUID uuid) {
        super(server, name, uuid);
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
        m_20194_().print("[" + getName() + "] " + message.getString());
    }
}
