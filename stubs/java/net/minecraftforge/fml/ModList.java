// Stand-in for Forge's ModList: the host's minecraft and forge, then each mod found in a META-INF/mods.toml.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

public final class ModList {
    public static final class ModInfo {
        private final String modId;
        private final String version;

        public ModInfo(String modId, String version) {
            this.modId = modId;
            this.version = version;
        }

        public String getModId() {
            return modId;
        }

        public String getVersion() {
            return version;
        }
    }

    private static final ModList INSTANCE = new ModList();
    /**
     * The versions are fixed here. Forge fills its list from the loaded mod files and has no add
     * method.
     */
    private final List<ModInfo> mods = new ArrayList<>(List.of(
            new ModInfo("minecraft", "1.20.1"), new ModInfo("forge", "47.4.0")));

    public static ModList get() {
        return INSTANCE;
    }

    public void add(ModInfo info) {
        mods.add(info);
    }

    public List<ModInfo> getMods() {
        return List.copyOf(mods);
    }
}
