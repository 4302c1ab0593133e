// Stand-in for Minecraft's MinecraftServer: one world with its packs, recipes and item tags, the command
// dispatcher, connected players and a queue of tasks run on the server's own thread.
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

public class MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path world;
    private final WorldData worldData;
    private final PrintStream out;
    private final PackRepository packRepository;
    private final RecipeManager recipeManager = new RecipeManager();
    private final RegistryAccess.Frozen registryAccess = new RegistryAccess.Frozen() {
    };
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private ResourceManager resourceManager;

    public MinecraftServer(Path world, long seed, PrintStream out) {
        this.world = world;
        this.worldData = new WorldData(new WorldOptions(seed));
        this.out = out;
        try {
            Path vanilla = Path.of(MinecraftServer.class.getResource("/vanilla").toURI());
            packRepository = new PackRepository(new Pack("vanilla", vanilla), m_129843_(LevelResource.f_78180_));
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        packRepository.setSelected(packRepository.getAvailableIds());
        loadData();
    }

    /** Registers the commands, becomes the current server, announces the start and runs the queued tasks. */
    public void start() {
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        ServerLifecycleHooks.setCurrentServer(this);
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        runTasks();
    }

    /** registryAccess */
    public RegistryAccess.Frozen m_206579_() {
        return registryAccess;
    }

    /** getRecipeManager */
    public RecipeManager m_129894_() {
        return recipeManager;
    }

    /** getResourceManager */
    public ResourceManager m_177941_() {
        return resourceManager;
    }

    /** getPackRepository */
    public PackRepository m_129891_() {
        return packRepository;
    }

    /** reloadResources: selects these packs in this order and loads their data, as a task after the one at hand. */
    public CompletableFuture<Void> m_129861_(Collection<String> packIds) {
        List<String> ids = List.copyOf(packIds);
        CompletableFuture<Void> reload = new CompletableFuture<>();
        // Minecraft's reload finishes on the server's own loop; here the pack selection and load
        // run, and this future completes, only when something next calls runTasks.
        execute(() -> {
            try {
                packRepository.setSelected(ids);
                loadData();
                reload.complete(null);
            } catch (RuntimeException exception) {
                reload.completeExceptionally(exception);
            }
        });
        return reload;
    }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) {
        return world.resolve(resource.id());
    }

    /** getWorldData */
    public WorldData m_129910_() {
        return worldData;
    }

    public void execute(Runnable task) {
        // Tasks only queue here and run when runTasks is called, not on a server thread that
        // drains them each tick as in Minecraft.
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            try {
                task.run();
            } catch (RuntimeException exception) {
                LOGGER.error("Error executing task", exception);
            }
        }
    }

    public void print(String text) {
        out.println(text);
    }

    /** Runs a command; its error goes back to the source. */
    public void runCommand(CommandSourceStack source, String command) {
        String error;
        try {
            dispatcher.execute(command, source);
            return;
        } catch (CommandSyntaxException exception) {
            error = exception.getMessage();
        } catch (RuntimeException exception) {
            LOGGER.error("Command failed: {}", command, exception);
            error = "An unexpected error occurred trying to execute that command: " + exception;
        }
        String message = error;
        source.m_288197_(() -> Component.m_237113_(message), false);
    }

    public List<String> complete(CommandSourceStack source, String partial) {
        return dispatcher.getCompletionSuggestions(partial, source);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4);
    }

    /** Connects a player, with the offline UUID from its name. */
    public void join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this, name, uuid);
        players.put(name, player);
        print(name + " joined the game");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public ServerPlayer getPlayer(String name) {
        return players.get(name);
    }

    /** Loads recipes and item tags from the selected packs: a later pack's file with the same id wins. */
    private void loadData() {
        // Only recipes and item tags are loaded here, whereas Minecraft's reload also loads other
        // data kinds such as functions, advancements and loot tables.
        List<Pack> packs = List.copyOf(packRepository.m_10524_());
        Map<ResourceLocation, Path> recipeFiles = new LinkedHashMap<>();
        Map<ResourceLocation, Set<Item>> tags = new HashMap<>();
        for (Pack pack : packs) {
            forEachJson(pack, "recipes", recipeFiles::put);
            forEachJson(pack, "tags/items", (id, file) -> {
                JsonObject json = read(file);
                Set<Item> items = tags.computeIfAbsent(id, key -> new LinkedHashSet<>());
                if (json.has("replace") && json.get("replace").getAsBoolean()) items.clear();
                JsonArray values = json.getAsJsonArray("values");
                for (JsonElement value : values == null ? new JsonArray() : values) {
                    ResourceLocation itemId = ResourceLocation.m_135820_(value.getAsString());
                    // A string entry that does not parse or names no registered item is skipped
                    // silently. Minecraft instead fails the whole tag when a required entry is
                    // missing, and it also accepts '#' tag references and object entries.
                    if (itemId != null && BuiltInRegistries.f_257033_.m_7804_(itemId)) {
                        items.add(BuiltInRegistries.f_257033_.m_7745_(itemId));
                    }
                }
            });
        }
        Map<ResourceLocation, Recipe<?>> recipes = new LinkedHashMap<>();
        recipeFiles.forEach((id, file) -> {
            try {
                recipes.put(id, RecipeManager.m_44045_(id, read(file)));
            } catch (RuntimeException exception) {
                LOGGER.error("Parsing error loading recipe {}: {}", id, exception.getMessage());
            }
        });
        BuiltInRegistries.f_257033_.bindTags(tags);
        recipeManager.replaceRecipes(recipes);
        resourceManager = new ResourceManager(packs);
        LOGGER.info("Loaded {} recipes from {}", recipes.size(), packs.stream().map(Pack::m_10446_).toList());
    }

    /** Calls action with ns:path and the file for each data/<ns>/<folder>/<path>.json of the pack. */
    private static void forEachJson(Pack pack, String folder, BiConsumer<ResourceLocation, Path> action) {
        Path data = pack.root().resolve("data");
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path namespace : namespaces.sorted().toList()) {
                Path base = namespace.resolve(folder);
                if (!Files.isDirectory(base)) continue;
                try (Stream<Path> files = Files.walk(base)) {
                    for (Path file : files.filter(path -> path.toString().endsWith(".json")).sorted().toList()) {
                        String path = base.relativize(file).toString().replace('\\', '/');
                        ResourceLocation id = ResourceLocation.m_135820_(
                                namespace.getFileName() + ":" + path.substring(0, path.length() - 5));
                        if (id == null) LOGGER.error("Invalid data file name {}", file);
                        else action.accept(id, file);
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static JsonObject read(Path file) {
        try {
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
