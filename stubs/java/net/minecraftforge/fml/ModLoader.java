// Stand-in for FML's mod loading: finds each META-INF/mods.toml on the class path, scans the classes beside it,
// registers @Mod.EventBusSubscriber classes, constructs @Mod classes, loads their configs and reloads those
// changed on disk.
package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.gametest.GameTestHolder;

import org.slf4j.Logger;

public final class ModLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path configDir;
    private final Map<String, IEventBus> modBuses = new HashMap<>();
    private final List<Class<?>> gameTestHolders = new ArrayList<>();

    public ModLoader(Path configDir) {
        this.configDir = configDir;
    }

    public void loadMods() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            List<String> modIds = new ArrayList<>();
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                List<Config> mods = new TomlParser().parse(reader).get("mods");
                for (Config mod : mods) {
                    modIds.add(mod.get("modId"));
                    ModList.get().add(new ModList.ModInfo(mod.get("modId"), mod.get("version")));
                    modBuses.put(mod.get("modId"), new EventBus());
                }
            }
            List<Class<?>> classes = new ArrayList<>();
            // Every class beside mods.toml is loaded here, though not initialized. Forge reads
            // annotations from scanned bytecode instead.
            for (String name : classesBeside(url.toURI())) classes.add(Class.forName(name, false, loader));
            for (Class<?> type : classes) {
                // This annotation has no dist, so subscribers register on every side, unlike
                // Forge, which skips the other side.
                Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                if (subscriber != null) {
                    String modId = subscriber.modid().isEmpty() ? modIds.get(0) : subscriber.modid();
                    (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBuses.get(modId)
                            : MinecraftForge.EVENT_BUS).register(type);
                }
                if (type.isAnnotationPresent(GameTestHolder.class)) gameTestHolders.add(type);
            }
            for (Class<?> type : classes) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod == null) continue;
                ModLoadingContext.get().setActiveModId(mod.value());
                type.getDeclaredConstructor().newInstance();
                LOGGER.info("Constructed mod {}", mod.value());
            }
            ModLoadingContext.get().setActiveModId(null);
        }
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            // Configs are read here without posting ModConfigEvent.Loading, which Forge posts on
            // the mod's bus at the first load.
            config.getSpec().load(configDir.resolve(config.getFileName()));
        }
    }

    /** Reads again each config whose file changed on disk, and posts ModConfigEvent.Reloading on its mod's bus. */
    public void reloadChangedConfigs() {
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            if (!config.getSpec().isChangedOnDisk()) continue;
            try {
                config.getSpec().load(configDir.resolve(config.getFileName()));
            } catch (RuntimeException exception) {
                LOGGER.error("Could not read config {}", config.getFileName(), exception);
                continue;
            }
            LOGGER.info("Config {} changed on disk; reloaded", config.getFileName());
            modBuses.get(config.getModId()).post(new ModConfigEvent.Reloading(config));
        }
    }

    public List<Class<?>> getGameTestHolders() {
        return gameTestHolders;
    }

    /** The class names under the folder or jar that holds META-INF/mods.toml. */
    private static List<String> classesBeside(URI modsToml) throws Exception {
        if (modsToml.getScheme().equals("jar")) {
            try (FileSystem jar = FileSystems.newFileSystem(modsToml, Map.of())) {
                return classNames(jar.getPath("/"));
            }
        }
        return classNames(Path.of(modsToml).getParent().getParent());
    }

    private static List<String> classNames(Path root) throws Exception {
        try (Stream<Path> files = Files.walk(root)) {
            return files.map(file -> root.relativize(file).toString().replace('\\', '/'))
                    .filter(name -> name.endsWith(".class") && !name.startsWith("META-INF"))
                    .sorted()
                    .map(name -> name.substring(0, name.length() - 6).replace('/', '.'))
                    .toList();
        }
    }
}
