/*
 * Captures every loaded recipe with its source JSON, output stack and serializer id, and
 * fingerprints the whole set with SHA-256. capture sorts the recipes by id. For each one it reads
 * the last matching resource outside the generated pack, rebuilds the recipe from that JSON when
 * possible, and feeds the id, serializer id and JSON text into one digest. The entries and the hex
 * digest are fixed at construction.
 */
package com.cyvelor.randomizedrecipes;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;

import org.slf4j.Logger;

public final class RecipeSnapshot {
  private static final Logger LOGGER = LogUtils.getLogger();
  private final List<Entry> entries;
  private final String datasetHash;

  private RecipeSnapshot(List<Entry> entries, String datasetHash) {
    // The copy is immutable, so entries() can hand the list out without callers changing it.
    this.entries = List.copyOf(entries);
    this.datasetHash = datasetHash;
  }

  public static RecipeSnapshot capture(MinecraftServer server) {
    RegistryAccess.Frozen frozen = server.m_206579_();
    var loaded = new ArrayList<Recipe<?>>(server.m_129894_().m_44051_());
    // Sorting by id string fixes the order of both the entries and the digest input, so the hash
    // follows content and not load order.
    loaded.sort(Comparator.comparing(recipe -> recipe.m_6423_().toString()));

    var entries = new ArrayList<Entry>();
    MessageDigest digest = digest();
    for (Recipe<?> loadedRecipe : loaded) {
      ResourceLocation id = loadedRecipe.m_6423_();
      JsonObject json = findOriginalJson(server, id);
      Recipe<?> recipe = deserializeOriginal(id, json, loadedRecipe);
      ItemStack output = safeOutput(recipe, frozen);
      String serializerId =
          String.valueOf(
              BuiltInRegistries.f_256769_.m_7981_(
                  recipe.m_7707_()));
      entries.add(new Entry(id, recipe, output, json, serializerId));
      update(digest, id.toString());
      update(digest, serializerId);
      // A recipe whose JSON was not found or could not be read still adds a fixed marker, so its
      // presence still changes the hash.
      update(digest, json == null ? "<programmatic>" : json.toString());
    }
    return new RecipeSnapshot(entries, HexFormat.of().formatHex(digest.digest()));
  }

  private static JsonObject findOriginalJson(MinecraftServer server, ResourceLocation recipeId) {
    var resourcePath = ResourceLocation.fromNamespaceAndPath(
        recipeId.m_135827_(), "recipes/" + recipeId.m_135815_() + ".json");
    var resources = server.m_177941_().m_213829_(resourcePath);
    // Walks from the end of the resource list. The first resource outside the generated pack wins,
    // and a read failure on it returns null instead of trying earlier ones.
    for (var index = resources.size() - 1; index >= 0; index--) {
      var resource = resources.get(index);
      // Skip the pack holding the generated, already randomized recipes.
      if (resource.m_215506_().contains("randomized_recipes_generated")) {
        continue;
      }
      try (Reader reader =
          new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
        return JsonParser.parseReader(reader).getAsJsonObject();
      } catch (Exception exception) {
        LOGGER.warn(
            "Could not read original recipe {} from {}.",
            recipeId,
            resource.m_215506_(),
            exception);
        return null;
      }
    }
    return null;
  }

  private static Recipe<?> deserializeOriginal(
      ResourceLocation id, JsonObject json, Recipe<?> loadedRecipe) {
    if (json == null) {
      return loadedRecipe;
    }
    try {
      // A deep copy goes to m_44045_, so the JSON kept in the Entry is a separate object from the
      // one being parsed.
      Recipe<?> recipe = RecipeManager.m_44045_(id, json.deepCopy());
      // A null or failing rebuild falls back to the recipe the server already loaded.
      return recipe == null ? loadedRecipe : recipe;
    } catch (Exception exception) {
      LOGGER.warn(
          "Could not deserialize original recipe {}. Compatibility rewriting will still be attempted.",
          id,
          exception);
      return loadedRecipe;
    }
  }

  private static ItemStack safeOutput(Recipe<?> recipe, RegistryAccess registryAccess) {
    try {
      return recipe.m_8043_(registryAccess).m_41777_();
    } catch (Exception exception) {
      LOGGER.warn("Could not inspect output for recipe {}.", recipe.m_6423_(), exception);
      // A recipe whose output lookup throws gets f_41583_, so one bad recipe does not abort the
      // whole capture.
      return ItemStack.f_41583_;
    }
  }

  private static MessageDigest digest() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (Exception exception) {
      // SHA-256 is a required algorithm on every Java platform, so this only wraps the checked
      // exception.
      throw new IllegalStateException(exception);
    }
  }

  private static void update(MessageDigest digest, String value) {
    digest.update(value.getBytes(StandardCharsets.UTF_8));
    // The zero byte separates fields: without it, "ab","c" and "a","bc" would feed identical bytes
    // and hash the same.
    digest.update((byte) 0);
  }

  public List<Entry> entries() {
    return entries;
  }

  public String datasetHash() {
    return datasetHash;
  }

  public record Entry(
      ResourceLocation id,
      Recipe<?> recipe,
      ItemStack originalOutput,
      JsonObject originalJson,
      String serializerId) {}
}
