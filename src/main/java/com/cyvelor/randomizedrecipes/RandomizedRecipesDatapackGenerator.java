/*
 * Turns a recipe snapshot and a randomized map of recipe ids to replacement stacks into a datapack
 * of rewritten recipe JSON files; preview runs the same checks and only counts the outcomes. Each
 * mapped recipe's stored JSON is deep-copied and passed to rewriteResults, which replaces matching
 * item ids under result-like keys and sets count and nbt. Recipes with no match are skipped, and
 * exceptions are counted as failures. Files are written into a separate building directory
 * together with the seed, config hash, dataset hash and manifest, and replacePack then swaps that
 * directory into place.
 */
package com.cyvelor.randomizedrecipes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

public final class RandomizedRecipesDatapackGenerator {
    public static final String PACK_DIR = "randomized_recipes_generated";
    /**
     * PACK_ID is the directory name prefixed with "file/", and it is the string the game tests
     * look for in selected-pack lists.
     */
    public static final String PACK_ID = "file/" + PACK_DIR;
    public static final String SEED_FILE = "randomized_recipes_seed.txt";
    public static final String CONFIG_FILE = "randomized_recipes_config.txt";
    public static final String DATASET_FILE = "randomized_recipes_dataset.txt";
    public static final String MANIFEST_FILE = "randomized_recipes_manifest.json";
    /**
     * Both are sibling directories of PACK_DIR. Generation writes only into the building
     * directory, and the live pack sits in the backup directory during the swap, so a half-written
     * pack never appears under PACK_DIR.
     */
    private static final String BUILDING_PACK_DIR = "randomized_recipes_generated_building";
    private static final String BACKUP_PACK_DIR = "randomized_recipes_generated_backup";
    /**
     * A value under one of these keys is treated as a recipe output at any depth. Other keys are
     * only descended into, so a string under "ingredient" that equals the original id is left
     * unchanged.
     */
    private static final Set<String> RESULT_KEYS = Set.of(
            "result", "output", "outputs", "result_item", "output_item", "recipe");
    /**
     * Inside a result object, the first of these keys that holds the original id is rewritten.
     * Every COUNT_KEYS spelling already present is then overwritten.
     */
    private static final List<String> ITEM_KEYS = List.of("item", "id", "name");
    private static final List<String> COUNT_KEYS = List.of("count", "amount", "Count");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Mapping keys are looked up among the snapshot's entries by recipe id, so the snapshot and
     * the result must come from the same capture. When there are mappings but none could be
     * written, the method throws IOException before the swap and leaves the previous pack in
     * place.
     */
    public static ShuffleManifest generate(
            MinecraftServer server,
            RecipeSnapshot snapshot,
            RecipeRandomizer.Result randomized,
            long seed,
            String configHash) throws IOException {
        Path datapackDir = server.m_129843_(LevelResource.f_78180_);
        Path targetPath = datapackDir.resolve(PACK_DIR);
        Path buildingPath = datapackDir.resolve(BUILDING_PACK_DIR);
        Path backupPath = datapackDir.resolve(BACKUP_PACK_DIR);

        // Clears leftovers from an interrupted run, so recipe files from an earlier seed cannot
        // end up in the new pack.
        deleteTree(buildingPath);
        Files.createDirectories(buildingPath);
        Files.writeString(buildingPath.resolve("pack.mcmeta"), GSON.toJson(packMetadata()), StandardCharsets.UTF_8);

        Map<ResourceLocation, RecipeSnapshot.Entry> entries = new LinkedHashMap<>();
        // Indexes entries by recipe id. If an id appears twice, put keeps the later entry.
        snapshot.entries().forEach(entry -> entries.put(entry.id(), entry));
        Map<ResourceLocation, ItemStack> writtenMappings = new LinkedHashMap<>();
        List<ResourceLocation> skippedRecipes = new ArrayList<>();
        List<ResourceLocation> failedRecipes = new ArrayList<>();
        int skipped = 0;
        int failed = 0;
        for (Map.Entry<ResourceLocation, ItemStack> mapping : randomized.mappings().entrySet()) {
            RecipeSnapshot.Entry entry = entries.get(mapping.getKey());
            // A mapping with no snapshot entry, or with no stored JSON, is recorded as skipped and
            // produces no file, so the existing recipe stays in force.
            if (entry == null || entry.originalJson() == null) {
                skipped++;
                skippedRecipes.add(mapping.getKey());
                continue;
            }
            try {
                // The rewrite works on a deep copy because rewriteResults mutates its argument,
                // and the snapshot's JSON must stay the original baseline.
                JsonObject root = entry.originalJson().deepCopy();
                ResourceLocation originalId = BuiltInRegistries.f_257033_.m_7981_(entry.originalOutput().m_41720_());
                ResourceLocation replacementId = BuiltInRegistries.f_257033_.m_7981_(mapping.getValue().m_41720_());
                // nbt is the string of m_41783_() when m_41782_() is true, and null otherwise. A
                // null value makes rewriteCandidate remove any existing nbt key without adding a
                // new one.
                String nbt = mapping.getValue().m_41782_() ? mapping.getValue().m_41783_().toString() : null;
                // A recipe is written only when at least one result-like value held the original
                // id. Zero matches counts as skipped rather than writing an unchanged copy.
                if (originalId == null || replacementId == null
                        || rewriteResults(root, originalId, replacementId, mapping.getValue().m_41613_(), nbt) == 0) {
                    skipped++;
                    skippedRecipes.add(mapping.getKey());
                    continue;
                }
                // The file path follows the recipe id, data/<m_135827_>/recipes/<m_135815_>.json,
                // inside the building pack.
                Path output = buildingPath.resolve("data").resolve(entry.id().m_135827_())
                        .resolve("recipes").resolve(entry.id().m_135815_() + ".json");
                Files.createDirectories(output.getParent());
                Files.writeString(output, GSON.toJson(root), StandardCharsets.UTF_8);
                // Only recipes whose file was written enter writtenMappings. That map feeds the
                // manifest's written count and countUnchanged.
                writtenMappings.put(entry.id(), mapping.getValue().m_41777_());
            } catch (Exception exception) {
                failed++;
                failedRecipes.add(mapping.getKey());
                LOGGER.warn("Could not shuffle recipe {}. The original recipe will be kept.", entry.id(), exception);
            }
        }

        // An empty mapping still produces a pack that holds only metadata and bookkeeping files.
        // Only a non-empty mapping that yields no file is an error, and the building directory is
        // removed before the throw.
        if (!randomized.mappings().isEmpty() && writtenMappings.isEmpty()) {
            deleteTree(buildingPath);
            throw new IOException("No compatible recipe files could be generated");
        }

        ShuffleManifest manifest = new ShuffleManifest(seed, configHash, snapshot.datasetHash(),
                randomized.included(), randomized.excluded(), writtenMappings.size(), skipped, failed,
                countUnchanged(entries, writtenMappings), skippedRecipes, failedRecipes, writtenMappings);
        // The bookkeeping files go inside the building directory, so they are swapped in together
        // with the recipes they describe.
        Files.writeString(buildingPath.resolve(SEED_FILE), String.valueOf(seed), StandardCharsets.UTF_8);
        Files.writeString(buildingPath.resolve(CONFIG_FILE), configHash, StandardCharsets.UTF_8);
        Files.writeString(buildingPath.resolve(DATASET_FILE), snapshot.datasetHash(), StandardCharsets.UTF_8);
        manifest.write(buildingPath.resolve(MANIFEST_FILE));
        // The swap comes last, after every file is written, so the live pack changes only once the
        // new one is complete.
        replacePack(targetPath, buildingPath, backupPath);
        return manifest;
    }

    /**
     * Repeats generate's lookup and rewrite on throwaway copies without touching disk. Here a
     * missing entry, missing JSON and a rewrite with zero matches all count as unsupported.
     * Failures are not logged, and the unchanged count comes from the randomizer result.
     */
    public static Preview preview(
            RecipeSnapshot snapshot,
            RecipeRandomizer.Result randomized) {
        Map<ResourceLocation, RecipeSnapshot.Entry> entries = new LinkedHashMap<>();
        snapshot.entries().forEach(entry -> entries.put(entry.id(), entry));
        List<ResourceLocation> unsupportedRecipes = new ArrayList<>();
        List<ResourceLocation> failedRecipes = new ArrayList<>();
        int compatible = 0;
        for (Map.Entry<ResourceLocation, ItemStack> mapping : randomized.mappings().entrySet()) {
            RecipeSnapshot.Entry entry = entries.get(mapping.getKey());
            if (entry == null || entry.originalJson() == null) {
                unsupportedRecipes.add(mapping.getKey());
                continue;
            }
            try {
                ResourceLocation originalId = BuiltInRegistries.f_257033_.m_7981_(entry.originalOutput().m_41720_());
                ResourceLocation replacementId = BuiltInRegistries.f_257033_.m_7981_(mapping.getValue().m_41720_());
                String nbt = mapping.getValue().m_41782_() ? mapping.getValue().m_41783_().toString() : null;
                if (originalId != null && replacementId != null && rewriteResults(entry.originalJson().deepCopy(),
                        originalId, replacementId, mapping.getValue().m_41613_(), nbt) != 0) {
                    compatible++;
                } else {
                    unsupportedRecipes.add(mapping.getKey());
                }
            } catch (Exception exception) {
                failedRecipes.add(mapping.getKey());
            }
        }
        return new Preview(randomized.included(), randomized.excluded(), compatible,
                unsupportedRecipes.size(), failedRecipes.size(), randomized.unchanged(),
                unsupportedRecipes, failedRecipes);
    }

    /**
     * Mutates root in place and returns how many occurrences of the id were replaced. Example: for
     * {"result":{"item":"minecraft:stone","nbt":"{old:1b}"}} with minecraft:diamond, count 2 and
     * nbt {new:1b}, the result gets item diamond, a new count of 2 (no count key existed and 2 is
     * not 1) and nbt {new:1b}, and 1 is returned.
     */
    static int rewriteResults(JsonObject root, ResourceLocation originalId, ResourceLocation replacementId,
                              int replacementCount, String replacementNbt) {
        // A one-element array serves as a counter shared across all the recursive calls.
        int[] changed = {0};
        rewriteNested(root, originalId.toString(), replacementId.toString(), replacementCount, replacementNbt, changed);
        return changed[0];
    }

    private static void rewriteNested(JsonObject object, String originalId, String replacementId,
                                      int replacementCount, String replacementNbt, int[] changed) {
        // The keys are copied first because values are reassigned while the loop runs.
        for (String key : new ArrayList<>(object.keySet())) {
            JsonElement value = object.get(key);
            // A result-like key hands its whole value to rewriteCandidate. A primitive under any
            // other key is never changed.
            if (RESULT_KEYS.contains(key)) {
                object.add(key, rewriteCandidate(value, originalId, replacementId, replacementCount,
                        replacementNbt, changed));
            } else if (value.isJsonObject()) {
                rewriteNested(value.getAsJsonObject(), originalId, replacementId, replacementCount, replacementNbt, changed);
            } else if (value.isJsonArray()) {
                rewriteNestedArray(value.getAsJsonArray(), originalId, replacementId, replacementCount, replacementNbt, changed);
            }
        }
    }

    private static void rewriteNestedArray(JsonArray array, String originalId, String replacementId,
                                           int replacementCount, String replacementNbt, int[] changed) {
        // Arrays outside result keys are searched only for nested objects and arrays. Their
        // primitive elements stay as they are.
        for (JsonElement value : array) {
            if (value.isJsonObject()) {
                rewriteNested(value.getAsJsonObject(), originalId, replacementId, replacementCount, replacementNbt, changed);
            } else if (value.isJsonArray()) {
                rewriteNestedArray(value.getAsJsonArray(), originalId, replacementId, replacementCount, replacementNbt, changed);
            }
        }
    }

    private static JsonElement rewriteCandidate(JsonElement value, String originalId, String replacementId,
                                                int replacementCount, String replacementNbt, int[] changed) {
        // A bare string equal to the original id, as in "result": "minecraft:stone", is replaced.
        // The replacement count and nbt are not applied in this form.
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isString() && primitive.getAsString().equals(originalId)) {
                changed[0]++;
                return new JsonPrimitive(replacementId);
            }
            return value;
        }
        // Each element is rewritten in place, so a list of outputs can yield several matches, and
        // each one is counted.
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            for (int index = 0; index < array.size(); index++) {
                array.set(index, rewriteCandidate(array.get(index), originalId, replacementId,
                        replacementCount, replacementNbt, changed));
            }
            return array;
        }
        if (!value.isJsonObject()) {
            return value;
        }
        JsonObject object = value.getAsJsonObject();
        // Once an item key matches, the object is returned without searching deeper, and later
        // item keys in the same object are not checked.
        for (String itemKey : ITEM_KEYS) {
            if (object.has(itemKey) && object.get(itemKey).isJsonPrimitive()) {
                JsonPrimitive itemValue = object.getAsJsonPrimitive(itemKey);
                if (itemValue.isString() && itemValue.getAsString().equals(originalId)) {
                    object.addProperty(itemKey, replacementId);
                    boolean countWritten = false;
                    for (String countKey : COUNT_KEYS) {
                        if (object.has(countKey)) {
                            object.addProperty(countKey, replacementCount);
                            countWritten = true;
                        }
                    }
                    // A count key is added only when the count differs from 1. For example,
                    // {"item":"x"} with count 1 gets no count key, while count 3 adds "count": 3.
                    if (!countWritten && replacementCount != 1) {
                        object.addProperty("count", replacementCount);
                    }
                    // The old nbt is removed first, so the original output's tag never carries
                    // over to the new item.
                    object.remove("nbt");
                    if (replacementNbt != null) {
                        object.addProperty("nbt", replacementNbt);
                    }
                    changed[0]++;
                    return object;
                }
            }
        }
        // When no item key matched, only result-like keys nested inside this object can still
        // produce a match.
        rewriteNested(object, originalId, replacementId, replacementCount, replacementNbt, changed);
        return object;
    }

    /**
     * Removes the live pack and any leftover building or backup directory. A directory that does
     * not exist is ignored.
     */
    public static void deleteGeneratedPack(MinecraftServer server) throws IOException {
        Path datapackDir = server.m_129843_(LevelResource.f_78180_);
        deleteTree(datapackDir.resolve(PACK_DIR));
        deleteTree(datapackDir.resolve(BUILDING_PACK_DIR));
        deleteTree(datapackDir.resolve(BACKUP_PACK_DIR));
    }

    /**
     * Counts written recipes whose original and replacement m_41720_() values are the same
     * reference. Mappings without a snapshot entry are not counted.
     */
    private static int countUnchanged(Map<ResourceLocation, RecipeSnapshot.Entry> entries,
                                      Map<ResourceLocation, ItemStack> mappings) {
        int unchanged = 0;
        for (Map.Entry<ResourceLocation, ItemStack> mapping : mappings.entrySet()) {
            RecipeSnapshot.Entry entry = entries.get(mapping.getKey());
            if (entry != null && entry.originalOutput().m_41720_() == mapping.getValue().m_41720_()) {
                unchanged++;
            }
        }
        return unchanged;
    }

    /**
     * Builds the pack.mcmeta content: one "pack" object with a fixed pack_format of 15 and a
     * description.
     */
    private static JsonObject packMetadata() {
        JsonObject pack = new JsonObject();
        pack.addProperty("pack_format", 15);
        pack.addProperty("description", "Randomized Recipes generated recipe overrides");
        JsonObject root = new JsonObject();
        root.add("pack", pack);
        return root;
    }

    /**
     * The order matters. The target is moved to backup first, then building is moved into target,
     * and backup is deleted only after that succeeds. If a step throws after target was moved and
     * target is now absent, the backup is moved back. The exception is always rethrown.
     */
    static void replacePack(Path target, Path building, Path backup) throws IOException {
        // Clears an old backup first, since a move with REPLACE_EXISTING cannot replace a
        // non-empty directory.
        deleteTree(backup);
        boolean movedTarget = false;
        try {
            if (Files.exists(target)) {
                Files.move(target, backup, StandardCopyOption.REPLACE_EXISTING);
                movedTarget = true;
            }
            Files.move(building, target, StandardCopyOption.REPLACE_EXISTING);
            deleteTree(backup);
        } catch (IOException exception) {
            if (movedTarget && !Files.exists(target) && Files.exists(backup)) {
                Files.move(backup, target, StandardCopyOption.REPLACE_EXISTING);
            }
            throw exception;
        }
    }

    /**
     * Reverse path order lists each path after all of its descendants, so each directory is
     * already empty when it is deleted. A missing root does nothing.
     */
    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    public record Preview(
            int included,
            int excluded,
            int compatible,
            int unsupported,
            int failed,
            int unchanged,
            List<ResourceLocation> unsupportedRecipes,
            List<ResourceLocation> failedRecipes) {
        /**
         * Both lists are copied into unmodifiable lists. List.copyOf throws if a list or any of
         * its elements is null.
         */
        public Preview {
            unsupportedRecipes = List.copyOf(unsupportedRecipes);
            failedRecipes = List.copyOf(failedRecipes);
        }
    }
}
