// Stand-in for Minecraft's GameTestHelper: a game test's level and its succeed and fail calls.
package net.minecraft.gametest.framework;

import net.minecraft.server.level.ServerLevel;

public class GameTestHelper {
    private final ServerLevel level;
    private boolean succeeded;

    public GameTestHelper(ServerLevel level) {
        this.level = level;
    }

    /** getLevel */
    public ServerLevel m_177100_() {
        return level;
    }

    /** succeed */
    public void m_177412_() {
        succeeded = true;
    }

    /** fail */
    public void m_177284_(String message) {
        throw new GameTestAssertException(message);
    }

    public boolean hasSucceeded() {
        return succeeded;
    }
}
