/*
 * Shuffles crafting-recipe outputs for a Forge server by generating a datapack in the world
 * folder, putting it at the end of the pack selection and remembering the result in a manifest. On
 * server start and on each reload of this mod's config, synchronizeWorld compares a SHA-256
 * fingerprint of the config and loaded mods, plus the recipe dataset hash, with the manifest saved
 * in the pack. It reuses that manifest when both match and otherwise calls rebuild. rebuild runs
 * RecipeRandomizer and the datapack generator, then reloads the pack selection, guarded by the
 * REBUILDING flag. The chat commands read the shared currentManifest for status, lookups and
 * dumps; the operator commands trigger rebuilds or a preview that changes nothing. The nested
 * Config class defines the Forge config values and copies them into an immutable ConfigSnapshot
 * for hashing and randomizing.
 */
package com.cyvelor.randomizedrecipes;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Keeps all of its state in static fields, so the instance event handlers, the command lambdas and
 * the ConfigEvents reload hook all share one manifest and one rebuild flag.
 */
@Mod(RandomizedRecipesMod.MODID)
public class RandomizedRecipesMod {
    public static final String MODID = "randomized_recipes";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Entry that the generated pack has in the server's pack-selection list. Its suffix is the
     * folder name used by generatedPackRoot, which ties the selection entry to the files on disk.
     */
    private static final String PACK_ID = "file/randomized_recipes_generated";
    /**
     * readManifest looks for this file inside the generated pack folder.
     */
    private static final String MANIFEST_FILE = "randomized_recipes_manifest.json";
    /**
     * Set only by rebuild's compareAndSet. It is cleared in the reload callback or in rebuild's
     * catch block, so it stays true for the whole asynchronous reload. synchronizeWorld, dryRun
     * and packState read it.
     */
    private static final AtomicBoolean REBUILDING = new AtomicBoolean();

    /**
     * Declared volatile so that a manifest published from a reload callback is visible to command
     * handlers and login events without locking. It starts as the empty manifest, so commands have
     * something to read before the first sync finishes.
     */
    private static volatile ShuffleManifest currentManifest = ShuffleManifest.empty();

    public RandomizedRecipesMod() {
        Config.register();
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerAboutToStart(ServerAboutToStartEvent event) {
        // A null source means the outcome is only logged, with no chat feedback; the reason string
        // appears in the log lines.
        synchronizeWorld(event.getServer(), "world startup", null);
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Greets nobody when no shuffle is in effect: the entity is not a server player, the
        // welcome or the randomizer is switched off, or the manifest has no written recipes.
        if (!(event.getEntity() instanceof ServerPlayer player) || !Config.showWelcome()
                || !Config.randomizeRecipes() || currentManifest.written() == 0) {
            return;
        }

        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        // One marker file per player under welcomeRoot. Its name is a value taken from the player
        // followed by ".txt"; the file's existence is what counts as "already welcomed".
        Path marker = welcomeRoot(server).resolve(player.m_20148_() + ".txt");
        // When reset_welcome_message is on, the player is greeted even if a marker already exists.
        boolean firstJoin = Config.resetWelcome() || !Files.exists(marker);
        if (!firstJoin) return;

        // If writing the marker fails, the failure is only logged and the greeting is still sent,
        // so the same player is greeted again at the next login.
        try {
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, "welcomed", StandardCharsets.UTF_8);
        } catch (IOException exception) {
            LOGGER.warn("Could not save Randomized Recipes welcome marker.", exception);
        }
        // The reset flag is cleared and saved after the first greeting it forces. Example: with
        // the reset on and two returning players, the first to log in is greeted and turns the
        // flag off; the second still has a marker and is skipped.
        if (Config.resetWelcome()) Config.clearResetWelcome();

        player.m_213846_(buildAnnouncement());
        // chaosMode comes from preset(), so this warning also appears when chaos_mode is false but
        // shuffle_preset is CHAOS.
        if (Config.chaosMode()) {
            player.m_213846_(Component.m_237113_(
                    "Chaos Mode is active. All safety filters are disabled.")
                    .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
        }
    }

    /**
     * Registers all nine commands each time the event fires; the names are distinct, so the order
     * does not matter.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        registerHelp(dispatcher);
        registerStatus(dispatcher);
        registerReshuffle(dispatcher);
        registerDebug(dispatcher);
        registerFind(dispatcher);
        registerRecipe(dispatcher);
        registerCheck(dispatcher);
        registerDryRun(dispatcher);
        registerDump(dispatcher);
    }

    /**
     * Matches the typed text anywhere in the id, not only as a prefix: typing "ore" suggests every
     * item id that contains it. The whole item registry is scanned on each request.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_ITEMS = (context, builder) -> {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (ResourceLocation id : BuiltInRegistries.f_257033_.m_6566_()) {
            if (id.toString().contains(remaining)) builder.suggest(id.toString());
        }
        return builder.buildFuture();
    };

    /**
     * Uses the same substring matching over the id string of every recipe the server returns. The
     * suggestions feed the ResourceLocation argument of /rrrecipe.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_RECIPES = (context, builder) -> {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (Recipe<?> recipe : context.getSource().m_81377_().m_129894_().m_44051_()) {
            if (recipe.m_6423_().toString().contains(remaining)) builder.suggest(recipe.m_6423_().toString());
        }
        return builder.buildFuture();
    };

    /**
     * Decides between three paths. If the randomizer is disabled, it removes the pack. If the
     * saved manifest still matches the config and the recipe data, it reuses that manifest.
     * Otherwise it rebuilds.
     */
    private static void synchronizeWorld(MinecraftServer server, String reason, CommandSourceStack source) {
        if (!Config.randomizeRecipes()) {
            deactivate(server, reason, source);
            return;
        }
        // Early exit so that no snapshot is captured or hashed while a rebuild is running. rebuild
        // checks the flag again atomically, so this test only saves work and gives feedback.
        if (REBUILDING.get()) {
            if (source != null) send(source, "§eRandomized Recipes: A rebuild is already running.");
            return;
        }

        // The dataset hash of the live recipes catches changes in recipe content that leave the
        // config untouched, such as a datapack or mod that adds recipes.
        RecipeSnapshot snapshot = RecipeSnapshot.capture(server);
        String configHash = buildConfigHash();
        ShuffleManifest stored = readManifest(server);
        // Reuse needs both hashes to match. The stored manifest is adopted at once, and a reload
        // happens only if the pack is missing from the selection, because forceReload is false.
        if (stored != null && stored.configHash().equals(configHash)
                && stored.datasetHash().equals(snapshot.datasetHash())) {
            currentManifest = stored;
            ensurePackEnabled(server, false).whenComplete((ignored, error) -> {
                if (error != null) LOGGER.error("Could not enable the existing Randomized Recipes datapack.", error);
            });
            LOGGER.info("Loaded {} saved recipe mappings with seed {}.", stored.written(), stored.seed());
            return;
        }

        // Keeping the stored seed means a config change reshuffles under the same seed. A seed
        // read from the server's world data is used only when no manifest could be read.
        long seed = stored == null ? server.m_129910_().m_246337_().m_245499_() : stored.seed();
        rebuild(server, snapshot, seed, configHash, reason, source);
    }

    /**
     * Builds the overrides on the calling thread, then reloads asynchronously. currentManifest is
     * replaced only in the success branch of the reload callback, so a failed build or reload
     * leaves the old mapping in memory.
     */
    private static void rebuild(MinecraftServer server, RecipeSnapshot snapshot,
                                long seed, String configHash, String reason, CommandSourceStack source) {
        // Claims the flag atomically. A second caller, such as /rrreshuffle during a startup
        // build, is turned away instead of running two generations at once.
        if (!REBUILDING.compareAndSet(false, true)) {
            if (source != null) send(source, "§eRandomized Recipes: A rebuild is already running.");
            return;
        }
        if (source != null) send(source, "§6Randomized Recipes: §7Building recipe overrides...");

        try {
            // Taken once so that randomizing sees one consistent set of values, even if the config
            // reloads while the build is running.
            ConfigSnapshot config = Config.snapshot();
            RecipeRandomizer.Result randomized = RecipeRandomizer.randomize(snapshot, seed, config);
            ShuffleManifest generated = RandomizedRecipesDatapackGenerator.generate(
                    server, snapshot, randomized, seed, configHash);

            // The reload is forced because the pack files were just rewritten. An already-selected
            // pack would otherwise keep serving the old recipes until some later reload.
            ensurePackEnabled(server, true).whenComplete((ignored, error) -> {
                // Cleared before the error check, so the flag is released on the failure path too.
                REBUILDING.set(false);
                if (error != null) {
                    LOGGER.error("Randomized Recipes reload failed after {}.", reason, error);
                    if (source != null) send(source, "§cRandomized Recipes: Reload failed. Check the server log.");
                    return;
                }

                // Published only after the reload succeeded, so commands never show a mapping that
                // the server has not loaded.
                currentManifest = generated;
                LOGGER.info("Randomized Recipes ready after {}: seed={} written={} skipped={} failed={} unchanged={}.",
                        reason, generated.seed(), generated.written(), generated.skipped(),
                        generated.failed(), generated.unchanged());
                if (source != null) {
                    send(source, "§aRandomized Recipes: Ready. §f" + generated.written()
                            + " §7recipes shuffled, §f" + generated.skipped()
                            + " §7unsupported, seed §f" + seed + "§7.");
                }
            });
        } catch (Exception exception) {
            // No callback will run after a synchronous exception, so the flag must be released
            // here or every later rebuild would be refused.
            REBUILDING.set(false);
            LOGGER.error("Could not rebuild Randomized Recipes after {}.", reason, exception);
            if (source != null) send(source, "§cRandomized Recipes: Build failed. The previous mapping was preserved.");
        }
    }

    /**
     * Removes the pack from the selection, then deletes its files and empties the manifest only
     * after the reload has succeeded. If the reload fails, both the files and the manifest are
     * left as they were. It does not consult REBUILDING.
     */
    private static void deactivate(MinecraftServer server, String reason, CommandSourceStack source) {
        // Same rescan as in ensurePackEnabled, so the selection read next matches the packs on
        // disk.
        server.m_129891_().m_10506_();
        List<String> currentSelection = selectedPacks(server);
        boolean wasSelected = currentSelection.contains(PACK_ID);
        List<String> selected = withoutGeneratedPack(currentSelection);
        // Example: the selection [vanilla, file/randomized_recipes_generated] reloads with
        // [vanilla]. The selection [vanilla] skips the reload, and the callback runs at once, so
        // the files are still deleted.
        CompletableFuture<Void> reload = wasSelected
                ? server.m_129861_(selected)
                : CompletableFuture.completedFuture(null);
        reload.whenComplete((ignored, error) -> {
            if (error != null) {
                LOGGER.error("Could not disable Randomized Recipes after {}.", reason, error);
                if (source != null) send(source, "§cRandomized Recipes: Could not disable the generated datapack.");
                return;
            }
            try {
                RandomizedRecipesDatapackGenerator.deleteGeneratedPack(server);
                currentManifest = ShuffleManifest.empty();
                LOGGER.info("Randomized Recipes disabled and generated datapack removed after {}.", reason);
                if (source != null) send(source, "§aRandomized Recipes: Disabled and original recipes restored.");
            } catch (IOException exception) {
                LOGGER.error("Randomized Recipes was disabled, but its generated files could not be removed.",
                        exception);
            }
        });
    }

    /**
     * Returns a future that completes when any needed reload is done. Example: if the pack is not
     * selected, added is true and the reload runs even with forceReload false. If it is already
     * selected and forceReload is false, the result is an already-completed future.
     */
    static CompletableFuture<Void> ensurePackEnabled(MinecraftServer server, boolean forceReload) {
        // Rescan available packs so a freshly written generated pack can be selected
        server.m_129891_().m_10506_();
        List<String> currentSelection = selectedPacks(server);
        boolean added = !currentSelection.contains(PACK_ID);
        List<String> selected = withGeneratedPack(currentSelection);
        return forceReload || added ? server.m_129861_(selected) : CompletableFuture.completedFuture(null);
    }

    private static List<String> selectedPacks(MinecraftServer server) {
        // Returns the ids of the repository's current selection, in the repository's order, as a
        // mutable copy.
        return new ArrayList<>(server.m_129891_().m_10524_().stream().map(Pack::m_10446_).toList());
    }

    /**
     * Keeps the order of the other packs and drops every occurrence of the generated pack id.
     */
    static List<String> withoutGeneratedPack(Iterable<String> packs) {
        List<String> result = new ArrayList<>();
        packs.forEach(pack -> {
            if (!pack.equals(PACK_ID)) result.add(pack);
        });
        return result;
    }

    /**
     * Removes the id first and then appends it, so it appears exactly once and last. Later packs
     * in the selection override earlier ones. Example: [vanilla,
     * file/randomized_recipes_generated, file/other] becomes [vanilla, file/other,
     * file/randomized_recipes_generated].
     */
    static List<String> withGeneratedPack(Iterable<String> packs) {
        List<String> result = withoutGeneratedPack(packs);
        result.add(PACK_ID);
        return result;
    }

    /**
     * A missing or unreadable file yields null. synchronizeWorld then rebuilds and takes the seed
     * from the world data instead of a stored one.
     */
    private static ShuffleManifest readManifest(MinecraftServer server) {
        Path path = generatedPackRoot(server).resolve(MANIFEST_FILE);
        if (!Files.exists(path)) return null;
        try {
            return ShuffleManifest.read(path);
        } catch (Exception exception) {
            LOGGER.warn("Could not read the saved Randomized Recipes manifest. It will be rebuilt.", exception);
            return null;
        }
    }

    /**
     * Prints text only and returns 1; no permission check applies to it.
     */
    private static void registerHelp(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("rrhelp").executes(context -> {
            CommandSourceStack source = context.getSource();
            send(source, "§8§m                                    ");
            send(source, " §6§lRandomized Recipes §8- §7Shuffled recipe outputs");
            send(source, "§8§m                                    ");
            send(source, " §f/rrstatus             §8» §7Show the active seed and coverage");
            send(source, " §f/rrfind §3<item>       §8» §7Find recipes producing an item");
            send(source, " §f/rrrecipe §3<recipe>   §8» §7Show a recipe's current output");
            send(source, "§8§m                                    ");
            send(source, " §8§oAdmin commands - requires OP");
            send(source, " §7/rrreshuffle [seed]   §8» §8Create a new mapping");
            send(source, " §7/rrdebug              §8» §8Rebuild with the current seed");
            send(source, " §7/rrcheck              §8» §8Validate config and coverage");
            send(source, " §7/rrdryrun [seed]      §8» §8Preview without changing the world");
            send(source, " §7/rrdump               §8» §8Export the active mapping");
            send(source, "§8§m                                    ");
            return 1;
        }));
    }

    private static void registerStatus(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("rrstatus").executes(context -> {
            // Read once into a local, so every line comes from the same manifest even if a rebuild
            // publishes a new one while this runs.
            ShuffleManifest manifest = currentManifest;
            MinecraftServer server = context.getSource().m_81377_();
            String currentFingerprint = buildConfigHash();
            String packState = packState(server);
            send(context.getSource(), "§6Randomized Recipes status");
            send(context.getSource(), " §7Enabled: §f" + Config.randomizeRecipes());
            send(context.getSource(), " §7Pack state: §f" + packState);
            send(context.getSource(), " §7Preset: §f" + Config.preset());
            send(context.getSource(), " §7Seed: §f" + manifest.seed());
            send(context.getSource(), " §7Shuffled: §f" + manifest.written());
            send(context.getSource(), " §7Unsupported: §f" + manifest.skipped());
            send(context.getSource(), " §7Failed: §f" + manifest.failed());
            send(context.getSource(), " §7Unchanged outputs: §f" + manifest.unchanged());
            send(context.getSource(), " §7Config fingerprint: §f" + shortHash(currentFingerprint));
            send(context.getSource(), " §7Active fingerprint: §f" + shortHash(manifest.configHash()));
            // Prints false when the config has changed since the active manifest was built, for
            // example after a rebuild failed or before the reload hook has run.
            send(context.getSource(), " §7Configuration current: §f"
                    + currentFingerprint.equals(manifest.configHash()));
            return 1;
        }));
    }

    private static void registerReshuffle(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Needs permission level 2, which the help text describes as OP. Without an argument, a
        // fresh java.util.Random supplies an unpredictable seed.
        dispatcher.register(Commands.m_82127_("rrreshuffle")
                .requires(source -> source.m_6761_(2))
                .executes(context -> reshuffle(context.getSource(), new Random().nextLong()))
                .then(Commands.m_82129_("seed", LongArgumentType.longArg())
                        .executes(context -> reshuffle(context.getSource(),
                                LongArgumentType.getLong(context, "seed")))));
    }

    /**
     * Always rebuilds and never compares hashes, so the same config can be reshuffled on demand.
     * It returns 1 even when the rebuild is refused or fails later; those results arrive in chat
     * from rebuild.
     */
    private static int reshuffle(CommandSourceStack source, long seed) {
        if (!Config.randomizeRecipes()) {
            send(source, "§cRandomized Recipes is disabled in config.");
            return 1;
        }
        MinecraftServer server = source.m_81377_();
        rebuild(server, RecipeSnapshot.capture(server), seed, buildConfigHash(), "/rrreshuffle", source);
        return 1;
    }

    private static void registerDebug(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("rrdebug")
                .requires(source -> source.m_6761_(2))
                .executes(context -> {
                    MinecraftServer server = context.getSource().m_81377_();
                    // A manifest seed of exactly 0 counts as "no manifest yet" and falls back to
                    // the world-data seed. The same rule is used in /rrdryrun.
                    long seed = currentManifest.seed() == 0 ? server.m_129910_().m_246337_().m_245499_()
                            : currentManifest.seed();
                    rebuild(server, RecipeSnapshot.capture(server), seed, buildConfigHash(),
                            "/rrdebug", context.getSource());
                    return 1;
                }));
    }

    private static void registerFind(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("rrfind")
                .executes(context -> {
                    send(context.getSource(), "§eUsage: §f/rrfind <item>");
                    return 1;
                })
                .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                        .suggests(SUGGEST_ITEMS)
                        .executes(context -> {
                    CommandSourceStack source = context.getSource();
                    ResourceLocation itemId = ResourceLocationArgument.m_107011_(context, "item");
                    // Checked against the item registry so that a mistyped id gets its own message
                    // instead of "no recipe produces it".
                    if (!BuiltInRegistries.f_257033_.m_7804_(itemId)) {
                        send(source, "§cUnknown item: §f" + itemId);
                        return 1;
                    }
                    // Scans every mapping and compares the registry id of each output item with
                    // the requested id. The matching recipe ids are sorted. Example: with 15
                    // matches, 12 lines are printed plus "...and 3 more."
                    List<ResourceLocation> matches = currentManifest.mappings().entrySet().stream()
                            .filter(entry -> BuiltInRegistries.f_257033_.m_7981_(entry.getValue().m_41720_()).equals(itemId))
                            .map(Map.Entry::getKey)
                            .sorted()
                            .toList();
                    send(source, "§6Recipes producing §f" + itemId + "§6:");
                    if (matches.isEmpty()) send(source, " §7No shuffled recipe currently produces that item.");
                    else {
                        matches.stream().limit(12).forEach(id -> send(source, " §f" + id));
                        if (matches.size() > 12) {
                            send(source, " §8...and " + (matches.size() - 12) + " more.");
                        }
                    }
                    return 1;
                })));
    }

    private static void registerRecipe(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("rrrecipe")
                .executes(context -> {
                    send(context.getSource(), "§eUsage: §f/rrrecipe <recipe>");
                    return 1;
                })
                .then(Commands.m_82129_("recipe", ResourceLocationArgument.m_106984_())
                        .suggests(SUGGEST_RECIPES)
                        .executes(context -> {
                    ResourceLocation recipeId = ResourceLocationArgument.m_107011_(context, "recipe");
                    // An absent entry and an empty stack get the same reply, so excluded,
                    // unsupported and unknown ids are not told apart.
                    ItemStack output = currentManifest.mappings().get(recipeId);
                    if (output == null || output.m_41619_()) {
                        send(context.getSource(), "§7That recipe is excluded, unsupported, or unknown.");
                    } else {
                        send(context.getSource(), "§6" + recipeId + " §7produces §f"
                                + output.m_41613_() + "x " + BuiltInRegistries.f_257033_.m_7981_(output.m_41720_()));
                    }
                    return 1;
                })));
    }

    private static void registerCheck(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("rrcheck")
                .requires(source -> source.m_6761_(2))
                .executes(context -> {
                    CommandSourceStack source = context.getSource();
                    // Validates each config list against live data, prints the list sizes and
                    // coverage, then prints at most 12 problems in total.
                    ConfigSnapshot config = Config.snapshot();
                    List<String> problems = new ArrayList<>();
                    config.itemBlacklist().stream()
                            .filter(id -> !BuiltInRegistries.f_257033_.m_7804_(id))
                            .sorted()
                            .forEach(id -> problems.add("Unknown item: " + id));
                    config.recipeBlacklist().stream()
                            .filter(id -> source.m_81377_().m_129894_().m_44043_(id).isEmpty())
                            .sorted()
                            .forEach(id -> problems.add("Unknown recipe: " + id));
                    // The type lists are kept as strings in the snapshot, so each entry is parsed
                    // here before the recipe-type registry lookup.
                    config.recipeTypeAllowlist().stream()
                            .map(ResourceLocation::parse)
                            .filter(id -> !BuiltInRegistries.f_256769_.m_7804_(id))
                            .sorted()
                            .forEach(id -> problems.add("Unknown allowed recipe type: " + id));
                    config.recipeTypeBlacklist().stream()
                            .map(ResourceLocation::parse)
                            .filter(id -> !BuiltInRegistries.f_256769_.m_7804_(id))
                            .sorted()
                            .forEach(id -> problems.add("Unknown blocked recipe type: " + id));
                    // A tag is reported when the registry's lookup for that item tag comes back
                    // empty.
                    config.itemTagAllowlist().stream()
                            .filter(tag -> BuiltInRegistries.f_257033_.m_203431_(tag).isEmpty())
                            .map(TagKey::f_203868_)
                            .sorted()
                            .forEach(id -> problems.add("Unknown allowed item tag: " + id));
                    config.itemTagBlacklist().stream()
                            .filter(tag -> BuiltInRegistries.f_257033_.m_203431_(tag).isEmpty())
                            .map(TagKey::f_203868_)
                            .sorted()
                            .forEach(id -> problems.add("Unknown blocked item tag: " + id));
                    Set<String> installedMods = new HashSet<>();
                    ModList.get().getMods().forEach(info -> installedMods.add(info.getModId()));
                    // The blacklisted mod ids were already trimmed and lowercased by
                    // Config.strings; they are compared here with the ids of the loaded mods.
                    config.modBlacklist().stream()
                            .filter(id -> !installedMods.contains(id))
                            .sorted()
                            .forEach(id -> problems.add("Unknown mod: " + id));

                    send(source, "§6Randomized Recipes check");
                    send(source, " §7Item blacklist: §f" + config.itemBlacklist().size());
                    send(source, " §7Recipe blacklist: §f" + config.recipeBlacklist().size());
                    send(source, " §7Recipe-type allowlist: §f" + config.recipeTypeAllowlist().size());
                    send(source, " §7Recipe-type blacklist: §f" + config.recipeTypeBlacklist().size());
                    send(source, " §7Item-tag allowlist: §f" + config.itemTagAllowlist().size());
                    send(source, " §7Item-tag blacklist: §f" + config.itemTagBlacklist().size());
                    send(source, " §7Mod blacklist: §f" + config.modBlacklist().size());
                    send(source, " §7Coverage: §f" + currentManifest.written()
                            + " / " + currentManifest.included());

                    // The skipped and failed recipes are added after the config problems, and the
                    // display limit below applies to the combined list. Example: with 5 unknown
                    // items and 12 skipped recipes, only 7 of the skipped recipes appear.
                    currentManifest.skippedRecipes().stream().limit(12)
                            .forEach(id -> problems.add("Unsupported recipe layout: " + id));
                    currentManifest.failedRecipes().stream().limit(12)
                            .forEach(id -> problems.add("Failed recipe: " + id));

                    // The success line appears only when there are no config problems and no
                    // skipped or failed recipes either.
                    if (problems.isEmpty()) {
                        send(source, " §aNo invalid blacklist entries found.");
                    } else {
                        problems.stream().limit(12).forEach(problem -> send(source, " §e" + problem));
                    }
                    return 1;
                }));
    }

    private static void registerDryRun(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("rrdryrun")
                .requires(source -> source.m_6761_(2))
                .executes(context -> {
                    MinecraftServer server = context.getSource().m_81377_();
                    long seed = currentManifest.seed() == 0 ? server.m_129910_().m_246337_().m_245499_()
                            : currentManifest.seed();
                    return dryRun(context.getSource(), seed);
                })
                .then(Commands.m_82129_("seed", LongArgumentType.longArg()).executes(context ->
                        dryRun(context.getSource(), LongArgumentType.getLong(context, "seed")))));
    }

    private static int dryRun(CommandSourceStack source, long seed) {
        // Refuses while a rebuild is running but does not claim the flag itself. It runs the
        // randomizer and the preview synchronously and touches neither the manifest, the files nor
        // the pack selection.
        if (REBUILDING.get()) {
            send(source, "§eRandomized Recipes: Wait for the current rebuild to finish.");
            return 1;
        }
        RecipeSnapshot snapshot = RecipeSnapshot.capture(source.m_81377_());
        RecipeRandomizer.Result randomized = RecipeRandomizer.randomize(snapshot, seed, Config.snapshot());
        RandomizedRecipesDatapackGenerator.Preview preview =
                RandomizedRecipesDatapackGenerator.preview(snapshot, randomized);
        send(source, "§6Randomized Recipes dry run");
        send(source, " §7Seed: §f" + seed);
        send(source, " §7Preset: §f" + Config.preset());
        send(source, " §7Would shuffle: §f" + preview.compatible());
        send(source, " §7Excluded: §f" + preview.excluded());
        send(source, " §7Unsupported: §f" + preview.unsupported());
        send(source, " §7Failed inspection: §f" + preview.failed());
        send(source, " §7Unchanged outputs: §f" + preview.unchanged());
        send(source, " §7Fingerprint: §f" + shortHash(buildConfigHash()));
        preview.unsupportedRecipes().stream().limit(12)
                .forEach(id -> send(source, " §eUnsupported: §f" + id));
        send(source, " §aNo files, mappings, or pack selections were changed.");
        return 1;
    }

    private static void registerDump(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("rrdump")
                .requires(source -> source.m_6761_(2))
                .executes(context -> {
                    // The dump goes inside the generated pack folder, next to the manifest file.
                    Path dump = generatedPackRoot(context.getSource().m_81377_())
                            .resolve("randomized_recipes_dump.txt");
                    StringBuilder text = new StringBuilder();
                    text.append("Randomized Recipes mapping\n");
                    text.append("Seed: ").append(currentManifest.seed()).append('\n');
                    text.append("Written: ").append(currentManifest.written()).append('\n');
                    text.append("Skipped: ").append(currentManifest.skipped()).append('\n');
                    text.append("Failed: ").append(currentManifest.failed()).append("\n\n");
                    // Lines are sorted by recipe id and read "recipe -> countx item", with the
                    // item shown by its registry id.
                    currentManifest.mappings().entrySet().stream()
                            .sorted(Map.Entry.comparingByKey())
                            .forEach(entry -> text.append(entry.getKey()).append(" -> ")
                                    .append(entry.getValue().m_41613_()).append("x ")
                                    .append(BuiltInRegistries.f_257033_.m_7981_(entry.getValue().m_41720_()))
                                    .append('\n'));
                    try {
                        Files.createDirectories(dump.getParent());
                        Files.writeString(dump, text.toString(), StandardCharsets.UTF_8);
                        send(context.getSource(), "§aRandomized Recipes: Dump written to §f"
                                + dump.toAbsolutePath());
                    } catch (IOException exception) {
                        LOGGER.error("Could not write Randomized Recipes dump.", exception);
                        send(context.getSource(), "§cRandomized Recipes: Could not write the dump.");
                    }
                    return 1;
                }));
    }

    /**
     * Welcome line with the /rrhelp command highlighted between grey text.
     */
    private static Component buildAnnouncement() {
        return Component.m_237113_("Randomized Recipes is ready. ")
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)
                .m_7220_(Component.m_237113_("Type ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("/rrhelp").m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD))
                .m_7220_(Component.m_237113_(" for commands.").m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Builds the fingerprint from config and mod state. The TreeSet sorts and removes duplicates,
     * so reordering a config list leaves the hash unchanged. The prefixes keep identical ids from
     * different lists apart, for example "item=x" and "recipe=x". Every loaded mod id and version
     * is included, so updating any mod forces a rebuild. Changing the "schema=" value invalidates
     * every saved manifest.
     */
    private static String buildConfigHash() {
        ConfigSnapshot config = Config.snapshot();
        TreeSet<String> values = new TreeSet<>();
        values.add("schema=3");
        values.add("enabled=" + config.randomizeRecipes());
        values.add("preset=" + config.preset());
        values.add("avoid_unchanged=" + config.avoidUnchangedOutputs());
        values.add("shuffle_counts=" + config.shuffleOutputCounts());
        config.itemBlacklist().forEach(id -> values.add("item=" + id));
        config.recipeBlacklist().forEach(id -> values.add("recipe=" + id));
        config.recipeTypeAllowlist().forEach(id -> values.add("type_allow=" + id));
        config.recipeTypeBlacklist().forEach(id -> values.add("type_block=" + id));
        config.itemTagAllowlist().forEach(tag -> values.add("tag_allow=" + tag.f_203868_()));
        config.itemTagBlacklist().forEach(tag -> values.add("tag_block=" + tag.f_203868_()));
        config.modBlacklist().forEach(id -> values.add("mod=" + id));
        ModList.get().getMods().forEach(info -> values.add("loaded=" + info.getModId()
                + "@" + info.getVersion()));
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            values.forEach(value -> {
                digest.update(value.getBytes(StandardCharsets.UTF_8));
                // A zero byte after each entry separates the entries, so "ab" followed by "c"
                // hashes differently from "a" followed by "bc".
                digest.update((byte) 0);
            });
            // Lowercase hex, 64 characters for SHA-256; shortHash shows the first 16.
            return HexFormat.of().formatHex(digest.digest());
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static Path generatedPackRoot(MinecraftServer server) {
        // Path of the generated pack folder under the world directory that the server returns for
        // LevelResource.f_78180_. The folder name matches the suffix of PACK_ID.
        return server.m_129843_(LevelResource.f_78180_).resolve("randomized_recipes_generated");
    }

    private static Path welcomeRoot(MinecraftServer server) {
        // Welcome markers live in their own folder beside the generated pack folder, not inside
        // it.
        return server.m_129843_(LevelResource.f_78180_).resolve(".randomized_recipes_players");
    }

    /**
     * "rebuilding" takes priority. Otherwise two facts, whether the pack is selected and whether
     * its folder exists, map to four states, for example "selected but missing" when the selection
     * names the pack but the folder is gone.
     */
    private static String packState(MinecraftServer server) {
        if (REBUILDING.get()) return "rebuilding";
        boolean selected = selectedPacks(server).contains(PACK_ID);
        boolean present = Files.exists(generatedPackRoot(server));
        if (selected && present) return "active";
        if (selected) return "selected but missing";
        if (present) return "present but inactive";
        return "inactive";
    }

    private static String shortHash(String value) {
        // Null or blank gives "none". Otherwise the first 16 characters are returned, and a
        // shorter value is returned whole.
        return value == null || value.isBlank() ? "none" : value.substring(0, Math.min(16, value.length()));
    }

    private static void send(CommandSourceStack source, String message) {
        // Players receive the text directly as a chat message. Other sources, such as the console,
        // get it through the source's feedback method with a lazily built component. The § codes
        // inside the messages are Minecraft's legacy formatting codes.
        if (source.m_81373_() instanceof ServerPlayer player) {
            player.m_213846_(Component.m_237113_(message));
        } else {
            source.m_288197_(() -> Component.m_237113_(message), false);
        }
    }

    /**
     * Lives on the MOD bus because that is where Forge posts ModConfigEvent.
     */
    @Mod.EventBusSubscriber(modid = MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ConfigEvents {
        @SubscribeEvent
        public static void onConfigReload(ModConfigEvent.Reloading event) {
            // The identity check ignores reload events for other mods' configs.
            if (event.getConfig().getSpec() != Config.SPEC) return;
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // With no running server there is nothing to sync; the next server start runs
            // synchronizeWorld anyway.
            if (server != null) {
                // Queued onto the server thread, so the recipe capture, the hashing and the pack
                // reload run there rather than on the thread that delivered the event.
                server.execute(() -> synchronizeWorld(server, "config reload", null));
            }
        }
    }

    /**
     * Every field is null until register runs, so each getter and snapshot depends on the
     * constructor having called register first.
     */
    public static final class Config {
        private static ForgeConfigSpec.BooleanValue RANDOMIZE_RECIPES;
        /**
         * chaos_mode and safe_mode override shuffle_preset; preset() decides which one wins.
         */
        private static ForgeConfigSpec.BooleanValue CHAOS_MODE;
        private static ForgeConfigSpec.BooleanValue SAFE_MODE;
        private static ForgeConfigSpec.EnumValue<ShufflePreset> SHUFFLE_PRESET;
        private static ForgeConfigSpec.BooleanValue AVOID_UNCHANGED_OUTPUTS;
        private static ForgeConfigSpec.BooleanValue SHUFFLE_OUTPUT_COUNTS;
        private static ForgeConfigSpec.BooleanValue SHOW_WELCOME;
        private static ForgeConfigSpec.BooleanValue RESET_WELCOME;
        private static ForgeConfigSpec.ConfigValue<List<? extends String>> ITEM_BLACKLIST;
        private static ForgeConfigSpec.ConfigValue<List<? extends String>> RECIPE_BLACKLIST;
        private static ForgeConfigSpec.ConfigValue<List<? extends String>> RECIPE_TYPE_ALLOWLIST;
        private static ForgeConfigSpec.ConfigValue<List<? extends String>> RECIPE_TYPE_BLACKLIST;
        private static ForgeConfigSpec.ConfigValue<List<? extends String>> ITEM_TAG_ALLOWLIST;
        private static ForgeConfigSpec.ConfigValue<List<? extends String>> ITEM_TAG_BLACKLIST;
        private static ForgeConfigSpec.ConfigValue<List<? extends String>> MOD_BLACKLIST;
        /**
         * Package-private because ConfigEvents compares against it by identity and
         * clearResetWelcome saves through it.
         */
        static ForgeConfigSpec SPEC;

        /**
         * Defines every key under the "general" section and registers the spec as a COMMON config.
         * Each list element must pass its validator.
         */
        static void register() {
            ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
            builder.push("general");
            RANDOMIZE_RECIPES = builder.define("randomize_recipes", true);
            CHAOS_MODE = builder.define("chaos_mode", false);
            SAFE_MODE = builder.define("safe_mode", false);
            SHUFFLE_PRESET = builder.defineEnum("shuffle_preset", ShufflePreset.BALANCED);
            AVOID_UNCHANGED_OUTPUTS = builder.define("avoid_unchanged_outputs", true);
            SHUFFLE_OUTPUT_COUNTS = builder.define("shuffle_output_counts", false);
            SHOW_WELCOME = builder.define("show_welcome_message", true);
            RESET_WELCOME = builder.define("reset_welcome_message", false);
            // Default item blacklist; an empty list is allowed, so all defaults can be removed.
            ITEM_BLACKLIST = builder.defineListAllowEmpty("item_blacklist", List.of(
                    "minecraft:air", "minecraft:barrier", "minecraft:bedrock",
                    "minecraft:command_block", "minecraft:chain_command_block",
                    "minecraft:repeating_command_block", "minecraft:structure_block",
                    "minecraft:structure_void", "minecraft:jigsaw", "minecraft:light",
                    "minecraft:debug_stick", "minecraft:knowledge_book"), Config::validResourceLocation);
            RECIPE_BLACKLIST = builder.defineListAllowEmpty("recipe_blacklist", List.of(), Config::validResourceLocation);
            RECIPE_TYPE_ALLOWLIST = builder.defineListAllowEmpty("recipe_type_allowlist", List.of(), Config::validResourceLocation);
            RECIPE_TYPE_BLACKLIST = builder.defineListAllowEmpty("recipe_type_blacklist", List.of(), Config::validResourceLocation);
            ITEM_TAG_ALLOWLIST = builder.defineListAllowEmpty("item_tag_allowlist", List.of(), Config::validResourceLocation);
            ITEM_TAG_BLACKLIST = builder.defineListAllowEmpty("item_tag_blacklist", List.of(), Config::validResourceLocation);
            // Mod ids use their own pattern instead of the resource-location check.
            MOD_BLACKLIST = builder.defineListAllowEmpty("mod_blacklist", List.of(), Config::validModId);
            builder.pop();
            SPEC = builder.build();
            ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC);
        }

        /**
         * Reads every value once into unmodifiable, normalized sets, so later config edits cannot
         * change a snapshot already handed to the randomizer or to the hash.
         */
        static ConfigSnapshot snapshot() {
            return new ConfigSnapshot(randomizeRecipes(), preset(), avoidUnchangedOutputs(),
                    shuffleOutputCounts(), resourceLocations(ITEM_BLACKLIST.get()),
                    resourceLocations(RECIPE_BLACKLIST.get()), strings(RECIPE_TYPE_ALLOWLIST.get()),
                    strings(RECIPE_TYPE_BLACKLIST.get()), itemTags(ITEM_TAG_ALLOWLIST.get()),
                    itemTags(ITEM_TAG_BLACKLIST.get()), strings(MOD_BLACKLIST.get()));
        }

        public static boolean randomizeRecipes() { return RANDOMIZE_RECIPES.get(); }
        public static boolean chaosMode() { return preset() == ShufflePreset.CHAOS; }
        public static boolean safeMode() { return preset() == ShufflePreset.SAFE; }
        /**
         * Chaos wins over safe, and safe wins over the enum. Example: chaos_mode=true,
         * safe_mode=true and shuffle_preset=SAFE give CHAOS.
         */
        public static ShufflePreset preset() { return CHAOS_MODE.get() ? ShufflePreset.CHAOS
                : SAFE_MODE.get() ? ShufflePreset.SAFE : SHUFFLE_PRESET.get(); }
        public static boolean avoidUnchangedOutputs() { return AVOID_UNCHANGED_OUTPUTS.get(); }
        public static boolean shuffleOutputCounts() { return SHUFFLE_OUTPUT_COUNTS.get(); }
        public static boolean showWelcome() { return SHOW_WELCOME.get(); }
        public static boolean resetWelcome() { return RESET_WELCOME.get(); }
        /**
         * Saving writes the cleared flag to the config file, so the reset does not repeat after a
         * restart.
         */
        public static void clearResetWelcome() { RESET_WELCOME.set(false); SPEC.save(); }

        /**
         * Trims and lowercases each entry, drops entries that parse to null and collapses
         * duplicates. The result is unmodifiable; buildConfigHash sorts it anyway.
         */
        private static Set<ResourceLocation> resourceLocations(List<? extends String> values) {
            Set<ResourceLocation> result = new LinkedHashSet<>();
            for (String value : values) {
                ResourceLocation id = ResourceLocation.m_135820_(value.trim().toLowerCase(Locale.ROOT));
                if (id != null) result.add(id);
            }
            return Set.copyOf(result);
        }

        /**
         * Only normalizes, without checking validity. For example, " Create" and "create" collapse
         * into one entry.
         */
        private static Set<String> strings(List<? extends String> values) {
            Set<String> result = new LinkedHashSet<>();
            for (String value : values) result.add(value.trim().toLowerCase(Locale.ROOT));
            return Set.copyOf(result);
        }

        /**
         * Reuses resourceLocations, so unparsable entries are dropped before each id becomes a tag
         * key in the item registry.
         */
        private static Set<TagKey<Item>> itemTags(List<? extends String> values) {
            Set<TagKey<Item>> result = new LinkedHashSet<>();
            for (ResourceLocation id : resourceLocations(values)) {
                result.add(TagKey.m_203882_(Registries.f_256913_, id));
            }
            return Set.copyOf(result);
        }

        /**
         * Applies the same trim and lowercase as resourceLocations, so any entry accepted here
         * also parses when the snapshot is read.
         */
        private static boolean validResourceLocation(Object value) {
            return value instanceof String text && ResourceLocation.m_135820_(
                    text.trim().toLowerCase(Locale.ROOT)) != null;
        }

        /**
         * Ids must be 1 to 64 characters and start with a letter, followed by letters, digits, "_"
         * or "-". For example, "create" passes and "2mod" fails.
         */
        private static boolean validModId(Object value) {
            return value instanceof String text && text.trim().toLowerCase(Locale.ROOT).matches("[a-z][a-z0-9_-]{0,63}");
        }
    }

    /**
     * Stored in the config by name; preset() can also reach SAFE or CHAOS through the two boolean
     * overrides.
     */
    public enum ShufflePreset { SAFE, BALANCED, CHAOS }

    /**
     * Immutable copy of the config, handed to the randomizer, to /rrcheck and to the hash.
     */
    public record ConfigSnapshot(boolean randomizeRecipes, ShufflePreset preset,
            boolean avoidUnchangedOutputs, boolean shuffleOutputCounts,
            Set<ResourceLocation> itemBlacklist, Set<ResourceLocation> recipeBlacklist,
            Set<String> recipeTypeAllowlist, Set<String> recipeTypeBlacklist,
            Set<TagKey<Item>> itemTagAllowlist, Set<TagKey<Item>> itemTagBlacklist,
            Set<String> modBlacklist) {
        /**
         * Derived from preset alone, mirroring Config.chaosMode and Config.safeMode.
         */
        public boolean chaosMode() { return preset == ShufflePreset.CHAOS; }
        public boolean safeMode() { return preset == ShufflePreset.SAFE; }
    }
}
