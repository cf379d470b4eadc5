// Stand-in for the server that loads and runs plugins, the host's part and no more: it reads
// plugins/*.jar (or class folders) with their plugin.yml, enables them, runs their scheduled
// tasks and disables them when the console says "stop".
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, BukkitScheduler {
    private static final long TICK_MILLIS = 50L;
    private static final Logger LOGGER = Logger.getLogger("Server");

    private final Path pluginsFolder;
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private final List<JavaPlugin> enabled = new ArrayList<>();

    public StandInServer(Path serverFolder) {
        this.pluginsFolder = serverFolder.resolve("plugins");
    }

    /** Usage: java -jar stand-in-server.jar [server folder, default "server"]. */
    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "server"));
        server.enablePlugins();
        LOGGER.info("Done; type \"stop\" to stop the server.");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = console.readLine();
        } while (line != null && !line.trim().equals("stop"));
        server.disablePlugins();
    }

    /**
     * Loads each JAR or class folder in plugins/ that holds a plugin.yml through one class loader,
     * then enables the plugins, each plugin's depend entries first. Returns them in enable order.
     */
    public List<JavaPlugin> enablePlugins() throws IOException {
        Files.createDirectories(pluginsFolder);
        Map<String, Map<String, Object>> pending = new LinkedHashMap<>();
        List<URL> locations = new ArrayList<>();
        List<Path> entries;
        try (Stream<Path> list = Files.list(pluginsFolder)) {
            entries = list.sorted().toList();
        }
        for (Path entry : entries) {
            Map<String, Object> yml = readPluginYml(entry);
            if (yml != null) {
                pending.put(String.valueOf(yml.get("name")), yml);
                locations.add(entry.toUri().toURL());
            }
        }
        // All plugins share one class loader and can see each other's classes, whereas Bukkit
        // gives each plugin a loader of its own.
        ClassLoader loader = new URLClassLoader(locations.toArray(URL[]::new), StandInServer.class.getClassLoader());
        List<String> loaded = new ArrayList<>();
        boolean progress = true;
        while (progress) {
            progress = false;
            for (Iterator<Map.Entry<String, Map<String, Object>>> it = pending.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Map<String, Object>> plugin = it.next();
                // Only depend orders loading here. softdepend and loadbefore, which Bukkit also
                // honours, are ignored.
                if (loaded.containsAll((List<?>) plugin.getValue().getOrDefault("depend", List.of()))) {
                    it.remove();
                    loaded.add(plugin.getKey());
                    enable(plugin.getKey(), plugin.getValue(), loader);
                    progress = true;
                }
            }
        }
        pending.keySet().forEach(name -> LOGGER.severe("Cannot enable " + name + ": a plugin it depends on is missing."));
        return List.copyOf(enabled);
    }

    /** Disables the enabled plugins in reverse order and stops the scheduler. */
    public void disablePlugins() {
        for (int i = enabled.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = enabled.get(i);
            LOGGER.info("Disabling " + plugin.getName());
            try {
                plugin.setEnabled(false);
            } catch (RuntimeException | LinkageError e) {
                LOGGER.log(Level.SEVERE, "Error while disabling " + plugin.getName(), e);
            }
        }
        enabled.clear();
        // Bukkit cancels a plugin's scheduled tasks as it disables that plugin. Here every task
        // keeps running until shutdownNow stops the shared executor, after all plugins are
        // disabled.
        executor.shutdownNow();
    }

    private void enable(String name, Map<String, Object> yml, ClassLoader loader) {
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, new PluginDescriptionFile(name, String.valueOf(yml.get("version"))),
                    pluginsFolder.resolve(name).toFile(), Logger.getLogger(name));
            LOGGER.info("Enabling " + name + " v" + plugin.getDescription().getVersion());
            plugin.setEnabled(true);
            enabled.add(plugin);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOGGER.log(Level.SEVERE, "Cannot enable " + name, e);
        }
    }

    private static Map<String, Object> readPluginYml(Path entry) throws IOException {
        if (Files.isDirectory(entry)) {
            Path yml = entry.resolve("plugin.yml");
            if (!Files.isRegularFile(yml)) {
                return null;
            }
            try (InputStream input = Files.newInputStream(yml)) {
                return new Yaml().load(input);
            }
        }
        if (!entry.getFileName().toString().endsWith(".jar")) {
            return null;
        }
        try (JarFile jar = new JarFile(entry.toFile())) {
            var yml = jar.getJarEntry("plugin.yml");
            return yml == null ? null : new Yaml().load(jar.getInputStream(yml));
        }
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Future<?> future = executor.submit(logged(plugin, task));
        return () -> future.cancel(false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        Future<?> future = executor.scheduleAtFixedRate(
                logged(plugin, task), delayTicks * TICK_MILLIS, periodTicks * TICK_MILLIS, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    /** A task that throws is logged, and a repeating one keeps its schedule. */
    private static Runnable logged(Plugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "A task of " + plugin.getName() + " failed", e);
            }
        };
    }
}
