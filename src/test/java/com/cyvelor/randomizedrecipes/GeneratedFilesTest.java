/*
 * Checks two pieces of the generated pack without a server:
 * RandomizedRecipesDatapackGenerator.rewriteResults, which rewrites a recipe's output inside its
 * JSON, and the ShuffleManifest round trip through write and read. The rewrite helper turns each
 * case into one string, the rewritten JSON followed by the number of outputs changed, so that
 * every assertion compares a single value. The manifest tests write a manifest and read it back,
 * or read one written by hand. They compare mappings through describe, which flattens them into
 * one string, and they cover what read drops or fills in.
 */
package com.cyvelor.randomizedrecipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The recipe rewrite that the generated pack is made of, and the manifest that a restart reads back. */
class GeneratedFilesTest {
    /**
     * Every rewrite call turns STONE into DIAMOND, so the expected strings only need to show where
     * stone stood.
     */
    static final ResourceLocation STONE = ResourceLocation.parse("minecraft:stone");
    static final ResourceLocation DIAMOND = ResourceLocation.parse("minecraft:diamond");

    /** Rewrites stone into diamond in the recipe JSON; the rewritten JSON, then the number of outputs rewritten. */
    static String rewrite(String json, int count) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // rewriteResults changes root in place and returns only a count, which is why root itself
        // is serialized next. The fifth argument is null in every case here.
        int changed = RandomizedRecipesDatapackGenerator.rewriteResults(root, STONE, DIAMOND, count, null);
        // Gson prints a JsonObject compactly and keeps its keys in insertion order, so the
        // expected strings keep each input's key order.
        return root + " " + changed;
    }

    @Test
    void rewriteReplacesTheOutputWhereverAResultHoldsIt() {
        // A bare string result is replaced, and the stone in the ingredient is not, because only
        // outputs change. The sibling "count" stays 2 although 5 was asked for.
        assertEquals("{\"ingredient\":{\"item\":\"minecraft:stone\"},\"result\":\"minecraft:diamond\",\"count\":2} 1",
                rewrite("{\"ingredient\":{\"item\":\"minecraft:stone\"},\"result\":\"minecraft:stone\",\"count\":2}", 5));
        // Inside an outputs array, the dirt object is left alone. The object keyed by "id" gets
        // the new id and a "count" of 3 it did not have before, and the bare string is replaced,
        // giving 2 changes.
        assertEquals("{\"outputs\":[{\"item\":\"minecraft:dirt\"},{\"id\":\"minecraft:diamond\",\"count\":3},"
                + "\"minecraft:diamond\"]} 2",
                rewrite("{\"outputs\":[{\"item\":\"minecraft:dirt\"},{\"id\":\"minecraft:stone\"},\"minecraft:stone\"]}", 3));
        // A result nested two levels down under output and name is still found, and counts as 1
        // change.
        assertEquals("{\"data\":{\"result\":{\"output\":{\"name\":\"minecraft:diamond\"}}}} 1",
                rewrite("{\"data\":{\"result\":{\"output\":{\"name\":\"minecraft:stone\"}}}}", 1));
    }

    @Test
    void rewriteSetsEveryCountKeyAndDropsTheOldNbt() {
        // Both "amount" and "Count" are set to 4, the "nbt" key is removed, and no lowercase
        // "count" is added beside them.
        assertEquals("{\"result\":{\"item\":\"minecraft:diamond\",\"amount\":4,\"Count\":4}} 1",
                rewrite("{\"result\":{\"item\":\"minecraft:stone\",\"amount\":1,\"Count\":1,\"nbt\":\"{a:1b}\"}}", 4));
        // An existing count of 6 is replaced by 1, not kept or added to.
        assertEquals("{\"result\":{\"item\":\"minecraft:diamond\",\"count\":1}} 1",
                rewrite("{\"result\":{\"item\":\"minecraft:stone\",\"count\":6}}", 1));
    }

    @Test
    void rewriteWithoutTheOriginalOutputChangesNothing() {
        // Stone appears only as an ingredient here, so the JSON must come back unchanged with 0
        // rewrites.
        String json = "{\"ingredient\":{\"item\":\"minecraft:stone\"},\"result\":{\"item\":\"minecraft:dirt\",\"count\":2}}";
        assertEquals(json + " 0", rewrite(json, 3));
    }

    @Test
    void manifestIsReadBackAsWritten(@TempDir Path folder) throws Exception {
        // The torch mapping differs from the dirt one by the tag set on it next, so the round trip
        // covers a stack with a tag as well as a plain one.
        ItemStack named = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(DIAMOND), 2);
        named.m_41751_(TagParser.m_129359_("{display:{Name:'\"Gem\"'}}"));
        // describe keeps the mapping's iteration order, so comparing its strings also requires
        // read to return the mappings in the order they were written.
        Map<ResourceLocation, ItemStack> mappings = new LinkedHashMap<>();
        mappings.put(ResourceLocation.parse("custom:dirt"), new ItemStack(BuiltInRegistries.f_257033_.m_7745_(STONE), 3));
        mappings.put(ResourceLocation.parse("minecraft:torch"), named);
        // The arguments line up with the accessors checked below: seed -5 (a negative, so the sign
        // must survive), the two hashes, then the counts 4, 1, 2, 1, 0, 1, skipped recipes, failed
        // recipes and the mappings.
        ShuffleManifest written = new ShuffleManifest(-5L, "config", "dataset", 4, 1, 2, 1, 0, 1,
                List.of(ResourceLocation.parse("minecraft:bread")), List.of(), mappings);
        Path file = folder.resolve("manifest.json");
        written.write(file);
        ShuffleManifest read = ShuffleManifest.read(file);
        assertEquals(List.of(-5L, "config", "dataset", 4, 1, 2, 1, 0, 1, written.skippedRecipes(), List.of()),
                List.of(read.seed(), read.configHash(), read.datasetHash(), read.included(), read.excluded(),
                        read.written(), read.skipped(), read.failed(), read.unchanged(), read.skippedRecipes(),
                        read.failedRecipes()));
        // Stacks are compared through describe rather than directly, because ItemStack does not
        // override equals.
        assertEquals(describe(written), describe(read));
    }

    @Test
    void manifestReadDropsUnknownItemsAndBadIdsAndNeedsASeed(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("manifest.json");
        // Of the four mappings, only minecraft:chest has both a valid recipe id and a known item.
        // The stick points to an unknown item, one key is not an id and the torch's item is not an
        // id. The skipped list also holds one entry that is not an id.
        Files.writeString(file, "{\"seed\":3,\"skipped_recipes\":[\"minecraft:bread\",\"Not An Id\"],\"mappings\":{"
                + "\"minecraft:stick\":{\"item\":\"minecraft:unobtainium\"},\"Bad Id\":{\"item\":\"minecraft:stone\"},"
                + "\"minecraft:torch\":{\"item\":\"minecraft:Bad Item\"},\"minecraft:chest\":{\"item\":\"minecraft:stone\"}}}");
        ShuffleManifest read = ShuffleManifest.read(file);
        // The single survivor reads as count 1 with a null tag, because no count or nbt was given.
        assertEquals("{minecraft:chest=1x minecraft:stone null}", describe(read));
        assertEquals(List.of(ResourceLocation.parse("minecraft:bread")), read.skippedRecipes());
        // Missing hashes read back as empty strings, and a missing written count reads back as 0.
        assertEquals(List.of("", "", 0), List.of(read.configHash(), read.datasetHash(), read.written()));

        // Without a seed, read must fail. Any exception type is accepted.
        Files.writeString(file, "{\"config_hash\":\"config\",\"mappings\":{}}");
        assertThrows(Exception.class, () -> ShuffleManifest.read(file));
    }

    /**
     * Builds a string such as "{minecraft:chest=1x minecraft:stone null}": each recipe id maps to
     * a count, the item id and the tag.
     */
    static String describe(ShuffleManifest manifest) {
        Map<ResourceLocation, String> result = new LinkedHashMap<>();
        manifest.mappings().forEach((id, stack) -> result.put(id, stack.m_41613_() + "x "
                + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()) + " " + stack.m_41783_()));
        return result.toString();
    }
}
