// Stand-in for the dedicated server's start: reads server.properties, loads the mods as FML does, starts the
// world, then takes console lines until "stop" (or, with --gametest, runs the mods' game tests).
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModLoader;

public final class Main {
    private final ModLoader modLoader;
    private final MinecraftServer server;

    /** Starts a server in the folder root, printing console text to out. */
    public Main(Path root, PrintStream out) throws Exception {
        Properties properties = new Properties();
        Path file = root.resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        String levelName = properties.getProperty("level-name", "").trim();
        String seedText = properties.getProperty("level-seed", "").trim();
        long seed = seedText.isEmpty() ? new Random().nextLong() : parseSeed(seedText);
        modLoader = new ModLoader(root.resolve("config"));
        modLoader.loadMods();
        server = new MinecraftServer(root.resolve(levelName.isEmpty() ? "world" : levelName), seed, out);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        Main main = new Main(Path.of("").toAbsolutePath(), System.out);
        if (Arrays.asList(args).contains("--gametest")) {
            System.exit(main.runGameTests() == 0 ? 0 : 1);
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null && main.line(line); line = console.readLine()) {
            // each line is handled by line()
        }
        main.server.print("Stopping the server");
    }

    public MinecraftServer server() {
        return server;
    }

    /** Handles one console line; false when it is "stop". */
    public boolean line(String line) {
        modLoader.reloadChangedConfigs();
        server.runTasks();
        CommandSourceStack console = server.createCommandSourceStack();
        // The real console has no tab completion, join or as; this stub treats a trailing tab as a
        // request for completions, passes the name after join to the server, and runs the rest
        // after as for that player at permission level 0.
        if (line.endsWith("\t")) {
            server.print(String.join(" ", server.complete(console, withoutSlash(line.substring(0, line.length() - 1)))));
            return true;
        }
        String command = withoutSlash(line.trim());
        if (command.equals("stop")) return false;
        String[] words = command.split(" +", 3);
        if (words[0].equals("join") && words.length == 2) {
            server.join(words[1]);
        } else if (words[0].equals("as") && words.length == 3) {
            ServerPlayer player = server.getPlayer(words[1]);
            if (player == null) server.print("No player named " + words[1] + " has joined");
            else server.runCommand(new CommandSourceStack(server, player, 0), withoutSlash(words[2]));
        } else if (!command.isEmpty()) {
            server.runCommand(console, command);
        }
        server.runTasks();
        return true;
    }

    /** Runs every static @GameTest method of the game test holders; 0 when all passed, else the number failed. */
    public int runGameTests() {
        int passed = 0;
        int failed = 0;
        for (Class<?> holder : modLoader.getGameTestHolders()) {
            // The template and batch of @GameTest are ignored here; each holder's tests run sorted
            // by method name, each with a new helper and level.
            List<Method> tests = Arrays.stream(holder.getDeclaredMethods())
                    .filter(method -> method.isAnnotationPresent(GameTest.class) && Modifier.isStatic(method.getModifiers()))
                    .sorted(Comparator.comparing(Method::getName)).toList();
            for (Method test : tests) {
                GameTestHelper helper = new GameTestHelper(new ServerLevel(server));
                String error = null;
                try {
                    test.setAccessible(true);
                    test.invoke(null, helper);
                    server.runTasks();
                    // Minecraft waits ticks until a test succeeds or times out; this stub checks
                    // once after running pending tasks, so a test must have succeeded by then.
                    if (!helper.hasSucceeded()) error = "neither succeeded nor failed";
                } catch (InvocationTargetException exception) {
                    error = exception.getCause() instanceof GameTestAssertException assertion
                            ? assertion.getMessage() : String.valueOf(exception.getCause());
                } catch (IllegalAccessException exception) {
                    error = exception.toString();
                }
                String name = holder.getSimpleName() + "." + test.getName();
                server.print(error == null ? "PASS " + name : "FAIL " + name + ": " + error);
                if (error == null) passed++;
                else failed++;
            }
        }
        server.print(passed + " passed, " + failed + " failed");
        return failed;
    }

    private static String withoutSlash(String text) {
        return text.startsWith("/") ? text.substring(1) : text;
    }

    private static long parseSeed(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException exception) {
            return text.hashCode();
        }
    }
}
