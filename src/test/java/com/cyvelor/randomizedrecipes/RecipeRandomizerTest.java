/*
 * Drives RecipeRandomizer.randomize directly over recipes captured once from a server that has
 * randomizing turned off. Each test builds a ConfigSnapshot, randomizes with the fixed seed 7 and
 * compares the sorted set of recipe ids that received a mapping. minus derives its expectations
 * from the balanced result of 20 recipes, so each filter test states only which recipes that
 * filter removes. Other tests look at the mapped stacks themselves: whether every output moved,
 * and whether counts follow the recipe or the item.
 */
package com.cyvelor.randomizedrecipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import com.cyvelor.randomizedrecipes.RandomizedRecipesMod.ConfigSnapshot;
import com.cyvelor.randomizedrecipes.RandomizedRecipesMod.ShufflePreset;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which recipes RecipeRandomizer takes in and what it hands out, over the recipes of a server left unshuffled. */
class RecipeRandomizerTest {
    /**
     * The folder is static because the server is started once for the class in BeforeAll, and
     * every test reads the same snapshot.
     */
    @TempDir
    static Path folder;
    static RecipeSnapshot snapshot;

    @BeforeAll
    static void start() throws Exception {
        // TestServer adds its own datapack with custom:golden_apple and custom:dirt, so both
        // namespaces appear in the captured recipes.
        TestServer server = new TestServer(folder, "1");
        // Randomizing is off, so the snapshot holds each recipe's original output, which the tests
        // compare mappings against.
        server.config("randomize_recipes = false");
        snapshot = RecipeSnapshot.capture(server.start().server());
    }

    /**
     * The first four constructor values are fixed here. The third is the flag that the
     * unchanged-output test turns off, and the fourth is the flag that the count test turns on.
     */
    static ConfigSnapshot config(ShufflePreset preset, Set<ResourceLocation> items, Set<ResourceLocation> recipes,
            Set<String> typeAllow, Set<String> typeBlock, Set<TagKey<Item>> tagAllow, Set<TagKey<Item>> tagBlock,
            Set<String> mods) {
        return new ConfigSnapshot(true, preset, true, false, items, recipes, typeAllow, typeBlock, tagAllow, tagBlock, mods);
    }

    static ConfigSnapshot balanced() {
        return config(ShufflePreset.BALANCED, Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of());
    }

    /**
     * Returns a new TreeSet on each call, so callers such as minus can change it freely. Because
     * the seed is always 7, repeated calls with the same config give the same set.
     */
    static Set<String> included(ConfigSnapshot config) {
        return RecipeRandomizer.randomize(snapshot, 7L, config).mappings().keySet().stream()
                .map(ResourceLocation::toString).collect(Collectors.toCollection(TreeSet::new));
    }

    static Set<String> minus(String... ids) {
        Set<String> result = included(balanced());
        List.of(ids).forEach(result::remove);
        return result;
    }

    @Test
    void safePresetLeavesProgressionOutputsAndPlanksOut() {
        // Balanced includes 20 recipes. SAFE drops the ten listed here: sticks, tools, torch,
        // chest, crafting table, furnace and the two planks recipes.
        assertEquals(20, included(balanced()).size());
        assertEquals(minus("minecraft:stick", "minecraft:crafting_table", "minecraft:furnace", "minecraft:wooden_pickaxe",
                        "minecraft:stone_pickaxe", "minecraft:iron_pickaxe", "minecraft:torch", "minecraft:chest",
                        "minecraft:oak_planks", "minecraft:birch_planks"),
                included(config(ShufflePreset.SAFE, Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of())));
    }

    @Test
    void chaosIgnoresTheListsAndDrawsFromEveryItem() {
        // Every list is filled with entries that would exclude recipes under BALANCED, including
        // blocking both namespaces. CHAOS must still include exactly the balanced set.
        ConfigSnapshot chaos = config(ShufflePreset.CHAOS, Set.of(ResourceLocation.parse("minecraft:stick")),
                Set.of(ResourceLocation.parse("custom:dirt")), Set.of("minecraft:smelting"), Set.of("minecraft:smelting"),
                Set.of(ItemTags.f_13168_), Set.of(ItemTags.f_13168_), Set.of("minecraft", "custom"));
        assertEquals(included(balanced()), included(chaos));
        // The set of items any captured recipe made originally. At least one chaos output lying
        // outside it shows the draw is not limited to a shuffle of existing outputs.
        Set<Item> outputs = snapshot.entries().stream().map(entry -> entry.originalOutput().m_41720_()).collect(Collectors.toSet());
        assertTrue(RecipeRandomizer.randomize(snapshot, 7L, chaos).mappings().values().stream()
                .anyMatch(stack -> !outputs.contains(stack.m_41720_())));
    }

    @Test
    void eachListKeepsItsRecipesOut() {
        ResourceLocation dirt = ResourceLocation.parse("minecraft:dirt");
        // The item list matches outputs, not ids: blocking dirt removes custom:dirt, the recipe
        // that makes dirt.
        assertEquals(minus("custom:dirt"), included(config(ShufflePreset.BALANCED, Set.of(dirt), Set.of(), Set.of(),
                Set.of(), Set.of(), Set.of(), Set.of())));
        assertEquals(minus("minecraft:bread"), included(config(ShufflePreset.BALANCED, Set.of(),
                Set.of(ResourceLocation.parse("minecraft:bread")), Set.of(), Set.of(), Set.of(), Set.of(), Set.of())));
        // Blocking the smelting type removes its two recipes, glass and the iron ingot from raw
        // iron.
        assertEquals(minus("minecraft:glass", "minecraft:iron_ingot_from_smelting_raw_iron"), included(config(
                ShufflePreset.BALANCED, Set.of(), Set.of(), Set.of(), Set.of("minecraft:smelting"), Set.of(), Set.of(), Set.of())));
        // An allowlist keeps only recipes of the listed type, here the two stonecutting ones.
        assertEquals(Set.of("minecraft:stone_bricks_from_stone_stonecutting", "minecraft:stone_slab_from_stone_stonecutting"),
                included(config(ShufflePreset.BALANCED, Set.of(), Set.of(), Set.of("minecraft:stonecutting"), Set.of(),
                        Set.of(), Set.of(), Set.of())));
        // Allowing this one item tag leaves only the oak and birch planks recipes.
        assertEquals(Set.of("minecraft:birch_planks", "minecraft:oak_planks"), included(config(ShufflePreset.BALANCED,
                Set.of(), Set.of(), Set.of(), Set.of(), Set.of(ItemTags.f_13168_), Set.of(), Set.of())));
        // The tag blacklist wins over the allowlist.
        assertEquals(0, RecipeRandomizer.randomize(snapshot, 7L, config(ShufflePreset.BALANCED, Set.of(), Set.of(),
                Set.of(), Set.of(), Set.of(ItemTags.f_13168_), Set.of(ItemTags.f_13168_), Set.of())).included());
        // The mod list matches the recipe's namespace, and the output's: custom:dirt makes a minecraft item.
        assertEquals(minus("custom:dirt", "custom:golden_apple"), included(config(ShufflePreset.BALANCED, Set.of(),
                Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of("custom"))));
        // Blocking minecraft leaves nothing, since every recipe either has that namespace or makes
        // a minecraft item.
        assertEquals(Set.of(), included(config(ShufflePreset.BALANCED, Set.of(), Set.of(), Set.of(), Set.of(), Set.of(),
                Set.of(), Set.of("minecraft"))));
    }

    @Test
    void avoidingUnchangedOutputsSearchesForAShuffleThatMovesEveryOutput() {
        ConfigSnapshot plain = new ConfigSnapshot(true, ShufflePreset.BALANCED, false, false, Set.of(), Set.of(), Set.of(),
                Set.of(), Set.of(), Set.of(), Set.of());
        // Searches upward from seed 0 for the first seed whose plain shuffle leaves at least one
        // output in place. The loop has no bound, so it relies on such a seed existing.
        long seed = 0;
        while (RecipeRandomizer.randomize(snapshot, seed, plain).unchanged() == 0) seed++;
        // The same seed with balanced(), which has the avoid flag set, must then move every
        // output.
        RecipeRandomizer.Result avoided = RecipeRandomizer.randomize(snapshot, seed, balanced());
        assertEquals(0, avoided.unchanged());
        avoided.mappings().forEach((id, stack) -> assertNotEquals(original(id).m_41720_(), stack.m_41720_(), id.toString()));
    }

    @Test
    void countsStayWithTheRecipeUnlessCountsAreShuffled() {
        // Without count shuffling, each mapped stack keeps the count of the recipe it was put on.
        RecipeRandomizer.randomize(snapshot, 7L, balanced()).mappings()
                .forEach((id, stack) -> assertEquals(original(id).m_41613_(), stack.m_41613_(), id.toString()));
        ConfigSnapshot shuffled = new ConfigSnapshot(true, ShufflePreset.BALANCED, true, true, Set.of(), Set.of(), Set.of(),
                Set.of(), Set.of(), Set.of(), Set.of());
        Map<ResourceLocation, ItemStack> mappings = RecipeRandomizer.randomize(snapshot, 7L, shuffled).mappings();
        // Each output keeps the count its own recipe made: stone slabs come two at a time wherever they land.
        mappings.values().forEach(stack -> assertEquals(snapshot.entries().stream()
                .filter(entry -> entry.originalOutput().m_41720_() == stack.m_41720_()).findFirst().orElseThrow()
                .originalOutput().m_41613_(), stack.m_41613_(), BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString()));
        // At least one count must differ from its recipe's own count; otherwise counts were never
        // moved.
        assertTrue(mappings.entrySet().stream().anyMatch(entry -> entry.getValue().m_41613_() != original(entry.getKey()).m_41613_()));
    }

    /**
     * Throws if the id is not in the snapshot, which fails the calling test.
     */
    static ItemStack original(ResourceLocation id) {
        return snapshot.entries().stream().filter(entry -> entry.id().equals(id)).findFirst().orElseThrow().originalOutput();
    }
}
