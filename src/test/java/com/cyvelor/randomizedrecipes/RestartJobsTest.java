/*
 * Tests behaviour that needs fresh server processes, each started through TestServer.process with
 * console input and read back from its combined output and exit code. The first test runs several
 * starts in turn on one folder. It checks that a saved manifest is reused as it stands, that a
 * changed recipe set or config rebuilds with the stored seed, and that disabling the mod deletes
 * the generated pack. The second runs the game tests in their own process.
 */
package com.cyvelor.randomizedrecipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs that span server starts, and the game test run: each server is a process of its own. */
class RestartJobsTest {
    /**
     * Not static, so each test gets its own folder and world.
     */
    @TempDir
    Path folder;

    @Test
    void restartsReuseOrRebuildTheSavedMappingAndDisablingRemovesIt() throws Exception {
        TestServer server = new TestServer(folder, "99");
        // The first start shuffles with the level seed 99 and writes 20 recipes. The "stop" line
        // ends the process so that its output can be read.
        assertTrue(server.process("stop\n").contains("ready after world startup: seed=99 written=20"));
        String manifest = Files.readString(server.generated().resolve(RandomizedRecipesDatapackGenerator.MANIFEST_FILE));
        // The golden apple's display-name tag is kept in the manifest as a string, escaped once
        // for the tag and once more for JSON.
        assertTrue(manifest.contains("\"nbt\": \"{display:{Name:\\\"\\\\\\\"Shiny\\\\\\\"\\\"}}\""), manifest);

        String restart = server.process("rrrecipe custom:dirt\n");
        assertTrue(restart.contains("Loaded 20 saved recipe mappings with seed 99."), restart);
        assertTrue(restart.contains("custom:dirt §7produces §f3x"), restart);
        // Reusing the saved mapping must not rewrite the manifest at all.
        assertEquals(manifest, Files.readString(server.generated().resolve(RandomizedRecipesDatapackGenerator.MANIFEST_FILE)));

        // A changed recipe set rebuilds with the stored seed, whatever the world's own seed now is.
        TestServer.write(folder.resolve("server.properties"), "level-seed=5");
        // One more recipe brings the written count from 20 to 21, still under seed 99 although the
        // level seed is now 5.
        server.recipe("custom", "custom:more_dirt", "{\"item\":\"minecraft:dirt\",\"count\":8}");
        assertTrue(server.process("").contains("ready after world startup: seed=99 written=21"));
        // config rewrites the whole file, so only safe_mode is set here, which cuts the written
        // recipes to 11.
        server.config("safe_mode = true");
        assertTrue(server.process("").contains("ready after world startup: seed=99 written=11"));

        server.config("randomize_recipes = false");
        assertTrue(server.process("").contains("Randomized Recipes disabled and generated datapack removed after world startup."));
        assertFalse(Files.exists(server.generated()));
    }

    @Test
    void gameTestsPass() throws Exception {
        String run = new TestServer(folder, "1").process("", "--gametest");
        // process appends "exit" and the exit code, so the run must end with the summary line and
        // exit code 0.
        assertTrue(run.endsWith("7 passed, 0 failed\nexit 0"), run);
    }
}
