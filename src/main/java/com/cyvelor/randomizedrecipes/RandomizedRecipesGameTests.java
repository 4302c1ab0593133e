/*
 * Game tests in the randomized_recipes batch that capture a snapshot from the running server,
 * randomize it with fixed seeds and configs, and compare mappings by item id, count and tag
 * string. Other tests cover the pack-selection helpers, the JSON result rewriter on an inline
 * recipe, preview's counts, and replacePack's recovery in a temporary directory. Each test calls
 * helper.m_177412_() after its checks, and require passes any failing message to helper.m_177284_.
 */
package com.cyvelor.randomizedrecipes;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("randomized_recipes")
@PrefixGameTestTemplate(false)
public final class RandomizedRecipesGameTests {
    /**
     * This batch name is shared by every test in the holder.
     */
    private static final String BATCH = "randomized_recipes";

    /**
     * Two randomizations of the same snapshot with seed 913_579 must produce equal identity maps,
     * compared as strings keyed by recipe id.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = BATCH)
    public static void deterministicSeeds(GameTestHelper helper) {
        RecipeSnapshot snapshot = snapshot(helper);
        RecipeRandomizer.Result first = RecipeRandomizer.randomize(snapshot, 913_579L, balanced());
        RecipeRandomizer.Result second = RecipeRandomizer.randomize(snapshot, 913_579L, balanced());
        require(helper, identities(first.mappings()).equals(identities(second.mappings())),
                "The same seed produced different recipe mappings");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH)
    public static void blacklistExcludesOriginalOutputs(GameTestHelper helper) {
        RecipeSnapshot snapshot = snapshot(helper);
        // Picks the first entry for which m_41619_() is false and blocks that output's item id by
        // placing it in the first of the seven config sets.
        RecipeSnapshot.Entry target = snapshot.entries().stream()
                .filter(entry -> !entry.originalOutput().m_41619_())
                .findFirst()
                .orElseThrow();
        ResourceLocation blockedItem = BuiltInRegistries.f_257033_.m_7981_(target.originalOutput().m_41720_());
        RandomizedRecipesMod.ConfigSnapshot config = new RandomizedRecipesMod.ConfigSnapshot(
                true, RandomizedRecipesMod.ShufflePreset.BALANCED, true, false,
                Set.of(blockedItem), Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of());
        RecipeRandomizer.Result result = RecipeRandomizer.randomize(snapshot, 42L, config);
        // Every recipe with the blocked output is checked, not only the chosen one, since any of
        // them left in the mapping fails the test.
        boolean blockedRecipePresent = snapshot.entries().stream()
                .filter(entry -> BuiltInRegistries.f_257033_.m_7981_(entry.originalOutput().m_41720_()).equals(blockedItem))
                .anyMatch(entry -> result.mappings().containsKey(entry.id()));
        require(helper, !blockedRecipePresent, "A blacklisted output remained in the mapping");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH)
    public static void disablingRemovesGeneratedPackSelection(GameTestHelper helper) {
        // The generated pack starts out selected, is removed, and is then added back. The final
        // list must hold PACK_ID exactly once, so adding it must not create a duplicate.
        List<String> selected = List.of("vanilla", RandomizedRecipesDatapackGenerator.PACK_ID, "mod/example");
        List<String> disabled = RandomizedRecipesMod.withoutGeneratedPack(selected);
        List<String> enabled = RandomizedRecipesMod.withGeneratedPack(disabled);
        require(helper, !disabled.contains(RandomizedRecipesDatapackGenerator.PACK_ID),
                "Disabling retained the generated pack");
        require(helper, enabled.stream().filter(RandomizedRecipesDatapackGenerator.PACK_ID::equals).count() == 1,
                "Enabling did not select exactly one generated pack");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH)
    public static void repeatedReshufflesUseOriginalBaseline(GameTestHelper helper) {
        // Two captures taken with the same seed must agree, the second after the first one's pack
        // is generated and active. If capture read the outputs currently in force instead of the
        // originals, the dataset hash or the mappings would differ.
        MinecraftServer server = helper.m_177100_().m_7654_();
        // Both captures use seed 77_123, so any difference comes from the captured dataset and not
        // from the seed.
        RecipeSnapshot firstSnapshot = snapshot(helper);
        RecipeRandomizer.Result first = RecipeRandomizer.randomize(firstSnapshot, 77_123L, balanced());
        try {
            RandomizedRecipesDatapackGenerator.generate(server, firstSnapshot, first, 77_123L, "gametest");
        } catch (IOException exception) {
            helper.m_177284_("The generated pack could not be written: " + exception.getMessage());
        }
        // The reload finishes on a later server task, so the second capture waits for it.
        RandomizedRecipesMod.ensurePackEnabled(server, true).thenRun(() -> {
            RecipeSnapshot secondSnapshot = snapshot(helper);
            RecipeRandomizer.Result second = RecipeRandomizer.randomize(secondSnapshot, 77_123L, balanced());
            require(helper, firstSnapshot.datasetHash().equals(secondSnapshot.datasetHash()),
                    "The original recipe dataset changed after the generated pack was active");
            require(helper, identities(first.mappings()).equals(identities(second.mappings())),
                    "Repeated reshuffling compounded the active mapping");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH)
    public static void nbtOutputReplacement(GameTestHelper helper) {
        // An inline shapeless recipe whose result holds an item and an old nbt string but no count
        // key.
        JsonObject root = JsonParser.parseString("""
                {
                  "type": "minecraft:crafting_shapeless",
                  "result": {
                    "item": "minecraft:stone",
                    "nbt": "{old:1b}"
                  }
                }
                """).getAsJsonObject();
        // The expected outcome is one change, item diamond, a count key added because 2 is not 1,
        // and the old nbt replaced by {new:1b}.
        int changed = RandomizedRecipesDatapackGenerator.rewriteResults(root,
                ResourceLocation.parse("minecraft:stone"), ResourceLocation.parse("minecraft:diamond"),
                2, "{new:1b}");
        JsonObject result = root.getAsJsonObject("result");
        require(helper, changed == 1, "NBT result was not rewritten");
        require(helper, result.get("item").getAsString().equals("minecraft:diamond"), "Replacement item was incorrect");
        require(helper, result.get("count").getAsInt() == 2, "Replacement count was incorrect");
        require(helper, result.get("nbt").getAsString().equals("{new:1b}"), "Replacement NBT was incorrect");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH)
    public static void unsupportedSerializersAreReported(GameTestHelper helper) {
        RecipeSnapshot snapshot = snapshot(helper);
        // With seed 11_881, at least one recipe must be rewritable and none may throw. The
        // unsupported count must also equal the size of its id list.
        RecipeRandomizer.Result randomized = RecipeRandomizer.randomize(snapshot, 11_881L, balanced());
        RandomizedRecipesDatapackGenerator.Preview preview = RandomizedRecipesDatapackGenerator.preview(snapshot, randomized);
        require(helper, preview.compatible() > 0, "No compatible recipes were detected");
        require(helper, preview.failed() == 0, "Recipe inspection unexpectedly failed");
        require(helper, preview.unsupported() == preview.unsupportedRecipes().size(),
                "Unsupported recipe diagnostics were incomplete");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH)
    public static void failedPackSwapRestoresPreviousPack(GameTestHelper helper) {
        // The building directory is never created, so moving it fails after target has already
        // been moved to backup. The marker file must then be back in target.
        Path root = null;
        try {
            root = Files.createTempDirectory("randomized-recipes-gametest-");
            Path target = root.resolve("target");
            Path building = root.resolve("missing-building");
            Path backup = root.resolve("backup");
            Files.createDirectories(target);
            Files.writeString(target.resolve("marker.txt"), "previous", StandardCharsets.UTF_8);
            try {
                RandomizedRecipesDatapackGenerator.replacePack(target, building, backup);
                // This line is reached only if replacePack returns normally, which counts as a
                // failure.
                helper.m_177284_("A missing building pack did not fail");
            } catch (IOException expected) {
                require(helper, Files.readString(target.resolve("marker.txt")).equals("previous"),
                        "The previous pack was not restored after failure");
                helper.m_177412_();
                return;
            }
        } catch (Exception exception) {
            helper.m_177284_("Recovery test failed: " + exception.getMessage());
            return;
        } finally {
            // The temporary tree is removed however the test ends. root stays null if creating it
            // failed, and deleteTree accepts that.
            deleteTree(root);
        }
    }

    /**
     * Each call captures a fresh snapshot from the server reached through the helper.
     */
    private static RecipeSnapshot snapshot(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        return RecipeSnapshot.capture(server);
    }

    private static RandomizedRecipesMod.ConfigSnapshot balanced() {
        // The balanced preset with flags true, true, false and all seven sets empty.
        return new RandomizedRecipesMod.ConfigSnapshot(
                true, RandomizedRecipesMod.ShufflePreset.BALANCED, true, false,
                Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of());
    }

    /**
     * Joins each stack's item id, m_41613_() value and m_41783_() string with "@", keeping
     * insertion order. A null tag appears as "null" through string concatenation.
     */
    private static Map<ResourceLocation, String> identities(Map<ResourceLocation, ItemStack> mappings) {
        Map<ResourceLocation, String> result = new LinkedHashMap<>();
        mappings.forEach((id, stack) -> result.put(id, BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())
                + "@" + stack.m_41613_() + "@" + stack.m_41783_()));
        return result;
    }

    /**
     * Calls m_177284_ only when the condition is false. A true condition has no effect.
     */
    private static void require(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.m_177284_(message);
        }
    }

    /**
     * Uses the same child-first deletion as the generator, but swallows any IOException so that
     * cleanup in a finally block cannot replace the test's outcome.
     */
    private static void deleteTree(Path root) {
        if (root == null || !Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        } catch (IOException ignored) {
        }
    }
}
