/*
 * Runs one server in this JVM, started once with level seed 4242 and fourteen extra stone recipes.
 * The tests run in Order sequence, feed it console lines through TestServer.run and check what it
 * prints. State carries forward: the reshuffle test leaves seed 77 active, and the debug, find,
 * dry-run, dump and config tests rely on it. The check test restores the default config and
 * reshuffles with 77 so that the tests after it see the same mapping. output reads a recipe's
 * result from the mod's /rrrecipe text, while resultInForce reads it from the running server's
 * recipes, so comparing the two shows that the shuffled result is the one in use.
 */
package com.cyvelor.randomizedrecipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.Pack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the running server, each through console lines, on one world (in order: each builds on the last). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerJobsTest {
    /**
     * Static because the single server and its folder are shared by every test in the class.
     */
    @TempDir
    static Path folder;
    static TestServer server;
    static String startup;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(folder, "4242");
        // Fourteen recipes that make stone, so that /rrfind has more than twelve answers for one item.
        for (int index = 0; index < 14; index++) {
            server.recipe("custom", "custom:stone_" + index, "{\"item\":\"minecraft:stone\"}");
        }
        startup = server.start().printed();
    }

    /** The output that the console's /rrrecipe names for a recipe. */
    static String output(String recipe) {
        // Group 2 captures the item id after "produces §fNx". The test fails here, naming the
        // recipe, if the console line is missing.
        Matcher matcher = Pattern.compile("produces §f(\\d+)x (\\S+)").matcher(server.run("rrrecipe " + recipe));
        assertTrue(matcher.find(), recipe);
        return matcher.group(2);
    }

    static String resultInForce(String recipe) {
        MinecraftServer minecraft = server.server();
        // Looks up the recipe by id in the running server and throws if it is absent, then returns
        // its result item's id as a string.
        return BuiltInRegistries.f_257033_.m_7981_(minecraft.m_129894_().m_44043_(ResourceLocation.parse(recipe))
                .orElseThrow().m_8043_(minecraft.m_206579_()).m_41720_()).toString();
    }

    static List<String> selectedPacks() {
        // Pack ids in the server's selection order. Later packs override earlier ones, so the
        // world-start test expects the generated pack last.
        return server.server().m_129891_().m_10524_().stream().map(Pack::m_10446_).toList();
    }

    @Test
    @Order(1)
    void loadWritesTheDefaultConfig() throws Exception {
        String config = Files.readString(folder.resolve("config/randomized_recipes-common.toml"));
        assertTrue(config.contains("randomize_recipes = true"), config);
        // The default item blacklist is written into the file, so the knowledge book entry appears
        // in it.
        assertTrue(config.contains("\"minecraft:knowledge_book\""), config);
    }

    @Test
    @Order(2)
    void worldStartWritesAndSelectsTheShuffledPack() throws Exception {
        Path pack = server.generated();
        // The seed file holds the level seed as plain text.
        assertEquals("4242", Files.readString(pack.resolve(RandomizedRecipesDatapackGenerator.SEED_FILE)));
        for (String file : List.of("pack.mcmeta", "randomized_recipes_config.txt", "randomized_recipes_dataset.txt",
                "randomized_recipes_manifest.json", "data/minecraft/recipes/stick.json")) {
            assertTrue(Files.exists(pack.resolve(file)), file);
        }
        assertEquals(RandomizedRecipesDatapackGenerator.PACK_ID, selectedPacks().get(selectedPacks().size() - 1));
        String shuffled = output("minecraft:stick");
        assertFalse(shuffled.equals("minecraft:stick"));
        // The shuffled stick output is the one the server's recipe actually produces.
        assertEquals(shuffled, resultInForce("minecraft:stick"));
    }

    @Test
    @Order(3)
    void firstJoinIsWelcomedOnce() throws Exception {
        // The welcome is shown on a player's first join only. The reset flag shows it once more
        // and is written back as false. server.config() with no lines brings back every default,
        // so Cleo is welcomed again.
        assertTrue(server.run("join Alex").contains("[Alex] Randomized Recipes is ready. Type /rrhelp for commands."));
        assertFalse(server.run("join Alex").contains("[Alex]"));
        server.config("reset_welcome_message = true");
        assertTrue(server.run("join Alex").contains("[Alex] Randomized Recipes is ready."));
        assertTrue(Files.readString(folder.resolve("config/randomized_recipes-common.toml"))
                .contains("reset_welcome_message = false"));
        assertFalse(server.run("join Alex").contains("[Alex]"));
        server.config("show_welcome_message = false");
        assertFalse(server.run("join Bea").contains("[Bea]"));
        server.config();
        assertTrue(server.run("join Cleo").contains("[Cleo] Randomized Recipes is ready."));
    }

    @Test
    @Order(4)
    void helpListsTheCommands() {
        String help = server.run("/rrhelp");
        for (String command : List.of("/rrstatus", "/rrfind", "/rrrecipe", "/rrreshuffle [seed]", "/rrdebug", "/rrcheck",
                "/rrdryrun [seed]", "/rrdump")) {
            assertTrue(help.contains(command), command);
        }
    }

    @Test
    @Order(5)
    void statusDescribesTheActiveMapping() {
        String status = server.run("rrstatus");
        // 34 shuffled is the 20 recipes the base datapack gives under BALANCED plus the 14 stone
        // recipes added at start.
        for (String line : List.of("Enabled: §ftrue", "Pack state: §factive", "Preset: §fBALANCED", "Seed: §f4242",
                "Shuffled: §f34", "Unsupported: §f0", "Configuration current: §ftrue")) {
            assertTrue(status.contains(line), status);
        }
    }

    @Test
    @Order(6)
    void reshuffleRebuildsWithTheSeedGivenAndRefusesWhileRebuilding() {
        assertTrue(server.run("rrreshuffle 77").contains("§aRandomized Recipes: Ready. §f34 §7recipes shuffled, §f0 §7unsupported, seed §f77§7."));
        assertTrue(server.run("rrstatus").contains("Seed: §f77"));
        assertTrue(server.run("rrreshuffle").contains("Ready."));
        // A player without permission gets "Unknown command", because the command's requirement
        // hides it.
        assertTrue(server.run("as Alex rrreshuffle 5").contains("[Alex] Unknown command: rrreshuffle"));

        MinecraftServer minecraft = server.server();
        CommandSourceStack console = minecraft.createCommandSourceStack();
        // All four commands are issued before runTasks, so the three after the first arrive while
        // its rebuild is still pending.
        minecraft.runCommand(console, "rrreshuffle 77");
        minecraft.runCommand(console, "rrreshuffle 78");
        minecraft.runCommand(console, "rrdryrun");
        minecraft.runCommand(console, "rrdebug");
        minecraft.runTasks();
        String printed = server.printed();
        assertTrue(printed.contains("A rebuild is already running."), printed);
        assertTrue(printed.contains("Wait for the current rebuild to finish."), printed);
        // With limit -1, split keeps trailing empty parts, so the number of parts minus one counts
        // every "Ready." exactly once.
        assertEquals(1, printed.split("Ready\\.", -1).length - 1, printed);
        assertTrue(printed.contains("seed §f77§7."), printed);
    }

    @Test
    @Order(7)
    void debugRebuildsWithTheActiveSeed() {
        assertTrue(server.run("rrdebug").contains("seed §f77§7."));
    }

    @Test
    @Order(8)
    void findListsTheRecipesThatNowMakeAnItem() {
        String bread = output("minecraft:bread");
        assertTrue(server.run("rrfind " + bread).contains(" §fminecraft:bread"));
        String stone = server.run("rrfind minecraft:stone");
        // The line count minus the header and the trailing "...and 2 more" line leaves 12 listed
        // recipes.
        assertEquals(12, stone.split("\n").length - 2, stone);
        assertTrue(stone.endsWith(" §8...and 2 more.\n"), stone);
        assertTrue(server.run("rrfind minecraft:unobtainium").contains("§cUnknown item: §fminecraft:unobtainium"));
        assertTrue(server.run("rrfind").contains("Usage: §f/rrfind <item>"));
        // A line ending in a tab prints the completions for the partial word, separated by spaces.
        assertEquals("minecraft:diamond minecraft:diamond_block minecraft:diamond_sword\n", server.run("rrfind diam\t"));
    }

    @Test
    @Order(9)
    void recipeShowsWhatARecipeNowMakes() {
        // (?s) lets the pattern match across the trailing newline, and matches needs the whole
        // output to be that one line.
        assertTrue(server.run("rrrecipe custom:dirt").matches("(?s)§6custom:dirt §7produces §f3x minecraft:\\w+\n"));
        assertTrue(server.run("rrrecipe minecraft:armor_dye").contains("That recipe is excluded, unsupported, or unknown."));
        assertTrue(server.run("rrrecipe").contains("Usage: §f/rrrecipe <recipe>"));
        assertEquals("custom:golden_apple\n", server.run("/rrrecipe custom:gold\t"));
    }

    @Test
    @Order(10)
    void checkNamesEachUnknownConfigEntry() throws Exception {
        assertTrue(server.run("rrcheck").contains("No invalid blacklist entries found."));
        // Each list gets entries the check should flag. The padded, capitalized item entry is
        // reported trimmed and in lowercase, and the known planks tag and forge are expected to go
        // unmentioned.
        server.config("item_blacklist = [\"minecraft:air\", \" Minecraft:Unobtainium \", \"Not An Id!\"]",
                "recipe_blacklist = [\"custom:nothing\"]", "recipe_type_allowlist = [\"minecraft:brewing\"]",
                "recipe_type_blacklist = [\"minecraft:fusing\"]", "item_tag_allowlist = [\"minecraft:planks\"]",
                "item_tag_blacklist = [\"minecraft:gems\"]", "mod_blacklist = [\"jei\", \"1mod\", \"forge\"]");
        String check = server.run("rrcheck");
        // Three item entries and three mod entries are each counted as 2. Coverage is 0 / 0
        // because the type allowlist names a type no recipe has.
        for (String line : List.of("Item blacklist: §f2", "Mod blacklist: §f2", "Coverage: §f0 / 0",
                "Unknown item: minecraft:unobtainium", "Unknown recipe: custom:nothing",
                "Unknown allowed recipe type: minecraft:brewing", "Unknown blocked recipe type: minecraft:fusing",
                "Unknown blocked item tag: minecraft:gems", "Unknown mod: jei")) {
            assertTrue(check.contains(line), check);
        }
        assertFalse(check.contains("planks") || check.contains("forge") || check.contains("No invalid"), check);
        assertTrue(server.run("as Alex rrcheck").contains("Unknown command"));
        // Restores the defaults and rebuilds with 77, so the later tests start from the same
        // mapping as before this test.
        server.config();
        server.run("rrreshuffle 77");
    }

    @Test
    @Order(11)
    void dryRunChangesNothing() throws Exception {
        Path manifest = server.generated().resolve(RandomizedRecipesDatapackGenerator.MANIFEST_FILE);
        String before = Files.readString(manifest);
        String preview = server.run("rrdryrun 5");
        // The preview uses the given seed 5 and reports counts only. The manifest and the active
        // seed 77 are checked afterwards to be untouched.
        for (String line : List.of("Seed: §f5", "Would shuffle: §f34", "Excluded: §f1",
                "No files, mappings, or pack selections were changed.")) {
            assertTrue(preview.contains(line), preview);
        }
        // Without a seed, the dry run previews the active seed 77.
        assertTrue(server.run("rrdryrun").contains("Seed: §f77"));
        assertEquals(before, Files.readString(manifest));
        assertTrue(server.run("rrstatus").contains("Seed: §f77"));
    }

    @Test
    @Order(12)
    void dumpWritesTheMappingBesideTheManifest() throws Exception {
        assertTrue(server.run("rrdump").contains("Dump written to"));
        String dump = Files.readString(server.generated().resolve("randomized_recipes_dump.txt"));
        // The dump starts with the active seed 77 and the 34 written mappings.
        assertTrue(dump.startsWith("Randomized Recipes mapping\nSeed: 77\nWritten: 34\n"), dump);
        assertTrue(dump.contains("custom:dirt -> 3x minecraft:"), dump);
    }

    @Test
    @Order(13)
    void configEditsResync() throws Exception {
        // Pulls the hexadecimal-looking word after "Config fingerprint: §f" out of the status text
        // so that it can be compared after the edit.
        String fingerprint = server.run("rrstatus").replaceAll("(?s).*Config fingerprint: §f(\\w+).*", "$1");
        // Order and repeats of list entries leave the fingerprint, and so the mapping, as it is.
        server.config("item_blacklist = [\"minecraft:knowledge_book\", \"minecraft:debug_stick\", \"minecraft:light\","
                + " \"minecraft:jigsaw\", \"minecraft:structure_void\", \"minecraft:structure_block\","
                + " \"minecraft:repeating_command_block\", \"minecraft:chain_command_block\", \"minecraft:command_block\","
                + " \"minecraft:bedrock\", \"minecraft:barrier\", \"minecraft:air\", \"minecraft:air\"]");
        String status = server.run("rrstatus");
        assertTrue(status.contains("Config fingerprint: §f" + fingerprint) && status.contains("current: §ftrue"), status);

        // Switching to CHAOS keeps seed 77 and leaves the configuration current. Joining players
        // are then warned that the filters are off.
        server.config("shuffle_preset = \"CHAOS\"");
        status = server.run("rrstatus");
        assertTrue(status.contains("Preset: §fCHAOS") && status.contains("Seed: §f77"), status);
        assertTrue(status.contains("Configuration current: §ftrue"), status);
        assertTrue(server.run("join Dan").contains("[Dan] Chaos Mode is active. All safety filters are disabled."));

        // Disabling the mod removes the pack folder and its selection, and the stick recipe makes
        // sticks again. Reshuffle is refused and no welcome is sent.
        server.config("randomize_recipes = false");
        status = server.run("rrstatus");
        assertTrue(status.contains("Enabled: §ffalse") && status.contains("Pack state: §finactive"), status);
        assertFalse(Files.exists(server.generated()));
        assertFalse(selectedPacks().contains(RandomizedRecipesDatapackGenerator.PACK_ID));
        assertEquals("minecraft:stick", resultInForce("minecraft:stick"));
        assertTrue(server.run("rrreshuffle 3").contains("§cRandomized Recipes is disabled in config."));
        assertFalse(server.run("join Eve").contains("[Eve]"));

        // config replaces the whole file, so randomize_recipes is back at its default and the pack
        // is active again. Now the stick recipe is excluded, while the torch keeps a shuffled
        // output that is in force.
        server.config("recipe_blacklist = [\"minecraft:stick\"]");
        assertTrue(server.run("rrstatus").contains("Pack state: §factive"));
        assertTrue(server.run("rrrecipe minecraft:stick").contains("excluded, unsupported, or unknown"));
        assertEquals(output("minecraft:torch"), resultInForce("minecraft:torch"));
    }
}
