/*
 * Chooses which recipe snapshot entries take part in a shuffle and gives each one a new output
 * stack from a seeded shuffle. randomize filters the entries through isIncluded, builds a pool
 * with collectOutputs, orders that pool with shuffledOutputs and pairs the i-th included entry
 * with the i-th pooled stack. Every Random is seeded from the given seed, so the same seed, config
 * and inputs give the same result.
 */
package com.cyvelor.randomizedrecipes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class RecipeRandomizer {
  /**
   * Outputs withheld from shuffling in safe mode; isProgressionOutput also matches anything in
   * SAFE_OUTPUT_TAGS.
   */
  private static final Set<ResourceLocation> SAFE_OUTPUTS =
      Set.of(
          id("minecraft:stick"),
          id("minecraft:crafting_table"),
          id("minecraft:furnace"),
          id("minecraft:wooden_pickaxe"),
          id("minecraft:stone_pickaxe"),
          id("minecraft:iron_pickaxe"),
          id("minecraft:torch"),
          id("minecraft:chest"));
  private static final Set<TagKey<Item>> SAFE_OUTPUT_TAGS = Set.of(ItemTags.f_13168_);

  public static Result randomize(
      RecipeSnapshot snapshot,
      long seed,
      RandomizedRecipesMod.ConfigSnapshot config) {
    var included =
        snapshot.entries().stream().filter(entry -> isIncluded(entry, config)).toList();
    var candidates = collectOutputs(included, config);
    // Fewer than two candidates leaves nothing to swap, so no mappings are made. For example, one
    // included recipe outside chaos mode gives one candidate, and the result is included 1,
    // unchanged 0.
    if (included.isEmpty() || candidates.size() < 2) {
      return new Result(Map.of(), included.size(), snapshot.entries().size() - included.size(), 0);
    }

    var shuffled = shuffledOutputs(included, candidates, seed, config);
    var mappings = new LinkedHashMap<ResourceLocation, ItemStack>();
    var unchanged = 0;
    for (var index = 0; index < included.size(); index++) {
      var entry = included.get(index);
      // Outside chaos mode the pool has one stack per included entry, so index % size is just
      // index. In chaos mode the pool is the item registry, and the modulo wraps when included
      // recipes outnumber it.
      var replacement = shuffled.get(index % shuffled.size()).m_41777_();
      // With shuffleOutputCounts off, the replacement takes the original output's m_41613_ value,
      // so only the item moves.
      if (!config.shuffleOutputCounts()) {
        replacement.m_41764_(entry.originalOutput().m_41613_());
      }
      if (sameItem(entry.originalOutput(), replacement)) {
        unchanged++;
      }
      mappings.put(entry.id(), replacement);
    }
    return new Result(
        mappings,
        included.size(),
        snapshot.entries().size() - included.size(),
        unchanged);
  }

  private static List<ItemStack> collectOutputs(
      List<RecipeSnapshot.Entry> included, RandomizedRecipesMod.ConfigSnapshot config) {
    var output = new ArrayList<ItemStack>();
    // Chaos mode draws from every registered item instead of the included outputs, so the pool
    // size has nothing to do with the recipe count.
    if (config.chaosMode()) {
      for (Item item : BuiltInRegistries.f_257033_) {
        var stack = new ItemStack(item);
        if (!stack.m_41619_()) {
          output.add(stack);
        }
      }
      return output;
    }
    included.stream()
        .map(RecipeSnapshot.Entry::originalOutput)
        .filter(stack -> !stack.m_41619_())
        .map(ItemStack::m_41777_)
        .forEach(output::add);
    return output;
  }

  private static List<ItemStack> shuffledOutputs(
      List<RecipeSnapshot.Entry> included,
      List<ItemStack> outputs,
      long seed,
      RandomizedRecipesMod.ConfigSnapshot config) {
    // Retrying only pays off when the pool is exactly the included outputs, because then slot i
    // can repeat entry i's own output; in every other case a single shuffle is returned.
    if (!config.avoidUnchangedOutputs() || config.chaosMode() || included.size() != outputs.size()) {
      var shuffled = copy(outputs);
      Collections.shuffle(shuffled, new Random(seed));
      return shuffled;
    }

    List<ItemStack> best = copy(outputs);
    // Starts above any possible count, so the first attempt always replaces best.
    var bestUnchanged = Integer.MAX_VALUE;
    for (var attempt = 0; attempt < 64; attempt++) {
      var candidate = copy(outputs);
      // Each attempt derives its own seed from the base seed plus a multiple of attempt, so runs
      // repeat; attempt 0 uses the seed itself and matches the single-shuffle path. For outputs
      // a,b,c on recipes A,B,C, the order [b,a,c] leaves 1 unchanged, and a later [b,c,a] leaves 0
      // and ends the loop.
      Collections.shuffle(candidate, new Random(seed + 0x9E3779B97F4A7C15L * attempt));
      var unchanged = unchangedCount(included, candidate);
      if (unchanged < bestUnchanged) {
        best = candidate;
        bestUnchanged = unchanged;
      }
      if (unchanged == 0) {
        break;
      }
    }
    return best;
  }

  /**
   * Compares position by position, which is meaningful only because the pool was built from
   * included in the same order.
   */
  private static int unchangedCount(List<RecipeSnapshot.Entry> included, List<ItemStack> outputs) {
    var unchanged = 0;
    for (var index = 0; index < included.size(); index++) {
      if (sameItem(included.get(index).originalOutput(), outputs.get(index))) {
        unchanged++;
      }
    }
    return unchanged;
  }

  private static List<ItemStack> copy(List<ItemStack> stacks) {
    return stacks.stream().map(ItemStack::m_41777_)
        .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
  }

  private static boolean isIncluded(
      RecipeSnapshot.Entry entry, RandomizedRecipesMod.ConfigSnapshot config) {
    var output = entry.originalOutput();
    if (output.m_41619_()) {
      return false;
    }
    // Chaos mode skips every filter below, including safe mode and all blacklists and allowlists.
    if (config.chaosMode()) {
      return true;
    }

    var outputId = BuiltInRegistries.f_257033_.m_7981_(output.m_41720_());
    if (outputId == null) {
      return false;
    }
    if (config.safeMode() && isProgressionOutput(output, outputId)) {
      return false;
    }
    // Blacklists are checked before allowlists, so an entry matched by both is excluded; the mod
    // blacklist matches the m_135827_ part of either the recipe id or the output id.
    if (config.recipeBlacklist().contains(entry.id())
        || config.itemBlacklist().contains(outputId)
        || config.modBlacklist().contains(entry.id().m_135827_())
        || config.modBlacklist().contains(outputId.m_135827_())) {
      return false;
    }
    if (config.itemTagBlacklist().stream().anyMatch(output::m_204117_)
        || (!config.itemTagAllowlist().isEmpty()
            && config.itemTagAllowlist().stream().noneMatch(output::m_204117_))) {
      return false;
    }
    if (config.recipeTypeBlacklist().contains(entry.serializerId())) {
      return false;
    }
    // An empty recipe type allowlist admits every serializer that is not already blacklisted.
    return config.recipeTypeAllowlist().isEmpty()
        || config.recipeTypeAllowlist().contains(entry.serializerId());
  }

  private static boolean isProgressionOutput(ItemStack output, ResourceLocation outputId) {
    return SAFE_OUTPUTS.contains(outputId)
        || SAFE_OUTPUT_TAGS.stream().anyMatch(output::m_204117_);
  }

  private static boolean sameItem(ItemStack first, ItemStack second) {
    return first.m_41720_() == second.m_41720_();
  }

  private static ResourceLocation id(String value) {
    return ResourceLocation.parse(value);
  }

  public record Result(
      Map<ResourceLocation, ItemStack> mappings,
      int included,
      int excluded,
      int unchanged) {}
}
