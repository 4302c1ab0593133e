/*
 * Persists the outcome of a shuffle as pretty-printed JSON: its seed, config and dataset hashes,
 * counters, skipped and failed recipe ids, and the recipe-to-stack mappings. write emits a schema
 * 2 object with the mappings sorted by recipe id. read rebuilds a manifest from such a file and
 * fills absent fields with defaults. The compact constructor gives every instance unmodifiable
 * collections, whichever path created it.
 */
package com.cyvelor.randomizedrecipes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ShuffleManifest(
    long seed,
    String configHash,
    String datasetHash,
    int included,
    int excluded,
    int written,
    int skipped,
    int failed,
    int unchanged,
    List<ResourceLocation> skippedRecipes,
    List<ResourceLocation> failedRecipes,
    Map<ResourceLocation, ItemStack> mappings) {
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  public ShuffleManifest {
    // A new LinkedHashMap keeps the caller's iteration order and stops later changes to the passed
    // map from reaching the record; each stack also goes through m_41777_.
    var copies = new LinkedHashMap<ResourceLocation, ItemStack>();
    mappings.forEach((id, stack) -> copies.put(id, stack.m_41777_()));
    mappings = Collections.unmodifiableMap(copies);
    skippedRecipes = List.copyOf(skippedRecipes);
    failedRecipes = List.copyOf(failedRecipes);
  }

  public static ShuffleManifest empty() {
    // All counters are zero, both hashes are empty, and there are no ids or mappings.
    return new ShuffleManifest(
        0L,
        "",
        "",
        0,
        0,
        0,
        0,
        0,
        0,
        List.of(),
        List.of(),
        Map.of());
  }

  public static ShuffleManifest read(Path path) throws IOException {
    JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8))
        .getAsJsonObject();
    var mappings = new LinkedHashMap<ResourceLocation, ItemStack>();
    JsonObject mappingJson = root.getAsJsonObject("mappings");
    if (mappingJson != null) {
      for (Map.Entry<String, JsonElement> entry : mappingJson.entrySet()) {
        ResourceLocation recipeId = ResourceLocation.m_135820_(entry.getKey());
        JsonObject value = entry.getValue().getAsJsonObject();
        ResourceLocation itemId = ResourceLocation.m_135820_(value.get("item").getAsString());
        // Entries whose ids give null from m_135820_, or whose item is not registered, are dropped
        // silently, so one stale entry does not stop the rest from loading.
        if (recipeId == null || itemId == null || !BuiltInRegistries.f_257033_.m_7804_(itemId)) {
          continue;
        }
        Item item = BuiltInRegistries.f_257033_.m_7745_(itemId);
        // The count defaults to 1 when the file omits it.
        var stack = new ItemStack(item, value.has("count") ? value.get("count").getAsInt() : 1);
        if (value.has("nbt")) {
          try {
            stack.m_41751_(TagParser.m_129359_(value.get("nbt").getAsString()));
          } catch (Exception ignored) {
            // Invalid NBT for one item should not discard every other mapping.
          }
        }
        mappings.put(recipeId, stack);
      }
    }
    return new ShuffleManifest(
        root.get("seed").getAsLong(),
        text(root, "config_hash"),
        text(root, "dataset_hash"),
        number(root, "included"),
        number(root, "excluded"),
        number(root, "written"),
        number(root, "skipped"),
        number(root, "failed"),
        number(root, "unchanged"),
        resourceLocations(root, "skipped_recipes"),
        resourceLocations(root, "failed_recipes"),
        mappings);
  }

  public void write(Path path) throws IOException {
    var root = new JsonObject();
    // The schema number is written for readers of the file; read itself never checks it.
    root.addProperty("schema", 2);
    root.addProperty("seed", seed);
    root.addProperty("config_hash", configHash);
    root.addProperty("dataset_hash", datasetHash);
    root.addProperty("included", included);
    root.addProperty("excluded", excluded);
    root.addProperty("written", written);
    root.addProperty("skipped", skipped);
    root.addProperty("failed", failed);
    root.addProperty("unchanged", unchanged);
    root.add("skipped_recipes", GSON.toJsonTree(skippedRecipes.stream()
        .map(ResourceLocation::toString).toList()));
    root.add("failed_recipes", GSON.toJsonTree(failedRecipes.stream()
        .map(ResourceLocation::toString).toList()));

    JsonObject mappingJson = new JsonObject();
    // Sorting by recipe id makes the file order independent of the map's insertion order, so equal
    // manifests write identical text.
    mappings.entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .forEach(entry -> {
          JsonObject value = new JsonObject();
          value.addProperty("item",
              BuiltInRegistries.f_257033_.m_7981_(entry.getValue().m_41720_()).toString());
          value.addProperty("count", entry.getValue().m_41613_());
          // The nbt field appears only when m_41782_ is true, and read parses it back with
          // TagParser.
          if (entry.getValue().m_41782_()) {
            value.addProperty("nbt", entry.getValue().m_41783_().toString());
          }
          mappingJson.add(entry.getKey().toString(), value);
        });
    root.add("mappings", mappingJson);
    Files.writeString(path, GSON.toJson(root), StandardCharsets.UTF_8);
  }

  private static String text(JsonObject root, String key) {
    // Missing keys yield "" here and 0 in number, so partial files still load.
    return root.has(key) ? root.get(key).getAsString() : "";
  }

  private static int number(JsonObject root, String key) {
    return root.has(key) ? root.get(key).getAsInt() : 0;
  }

  private static List<ResourceLocation> resourceLocations(JsonObject root, String key) {
    // A missing key or a non-array value yields an empty list, and ids for which m_135820_ gives
    // null are filtered out.
    if (!root.has(key) || !root.get(key).isJsonArray()) {
      return List.of();
    }
    return root.getAsJsonArray(key).asList().stream()
        .map(JsonElement::getAsString)
        .map(ResourceLocation::m_135820_)
        .filter(Objects::nonNull)
        .toList();
  }
}
