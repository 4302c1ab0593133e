package com.cyvelor.randomizedrecipes;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

/**
 * A server folder whose world holds a datapack of its own recipes, and the stand-in server run on it: in this JVM
 * (one per test class, as the mod keeps static state) or as a process of its own.
 */
final class TestServer {
    final Path root;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Main main;

    TestServer(Path root, String seed) throws IOException {
        this.root = root;
        write(root.resolve("server.properties"), "level-seed=" + seed);
        write(datapack("custom").resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"test\"}}");
        recipe("custom", "custom:golden_apple",
                "{\"item\":\"minecraft:golden_apple\",\"count\":2,\"nbt\":\"{display:{Name:'\\\"Shiny\\\"'}}\"}");
        recipe("custom", "custom:dirt", "{\"item\":\"minecraft:dirt\",\"count\":3}");
    }

    Path datapack(String name) {
        return root.resolve("world/datapacks/" + name);
    }

    Path generated() {
        return datapack(RandomizedRecipesDatapackGenerator.PACK_DIR);
    }

    void recipe(String pack, String id, String result) throws IOException {
        String[] parts = id.split(":");
        write(datapack(pack).resolve("data/" + parts[0] + "/recipes/" + parts[1] + ".json"),
                "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[],\"result\":" + result + "}");
    }

    /** Writes the config file with these lines under [general]; the rest keep their defaults. */
    void config(String... lines) throws IOException {
        write(root.resolve("config/randomized_recipes-common.toml"), "[general]\n" + String.join("\n", lines) + "\n");
    }

    TestServer start() throws Exception {
        main = new Main(root, new PrintStream(out, true, UTF_8));
        return this;
    }

    MinecraftServer server() {
        return main.server();
    }

    /** Feeds console lines and returns what the server printed since the last call. */
    String run(String... lines) {
        for (String line : lines) main.line(line);
        return printed();
    }

    String printed() {
        String text = out.toString(UTF_8);
        out.reset();
        return text;
    }

    /** Runs the server as its own process with these console lines; its log and console text, then its exit code. */
    String process(String input, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true).start();
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(UTF_8));
        }
        String output = new String(process.getInputStream().readAllBytes(), UTF_8);
        return output + "exit " + process.waitFor();
    }

    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, UTF_8);
    }
}
