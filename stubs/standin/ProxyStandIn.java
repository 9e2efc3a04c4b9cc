// Stand-in for the BungeeCord proxy: loads the jars in plugins/ with the API's own PluginManager, runs their
// tasks, answers group permissions from its own config.yml and reads console lines, each a proxy command run by
// the console (which holds every permission) or, after '@', what a Skype user does (SkypeClientStandIn).
package standin;

import fr.pellerex.skypeconnector.SkypeConnector;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ProxyStandIn extends ProxyServer
{
	private final File folder;
	private final Logger logger = Logger.getLogger("Proxy");
	private final Configuration config;
	private final SkypeClientStandIn skype;
	private final PluginManager pluginManager;
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	// Installs the Skype stand-in, loads and enables the plugins, then makes SkypeConnector ready.
	public ProxyStandIn(File folder) throws Exception
	{
		this.folder = folder;
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				System.out.println(record.getLevel() + ": " + new SimpleFormatter().formatMessage(record));
				if(record.getThrown() != null) record.getThrown().printStackTrace(System.out);
			}

			@Override public void flush() {}
			@Override public void close() {}
		});
		config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(folder, "config.yml"));
		setInstance(this);
		skype = SkypeClientStandIn.install();
		pluginManager = new PluginManager(this);
		pluginManager.detectPlugins(getPluginsFolder());
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
		SkypeConnector.connect();
	}

	public static void main(String[] args) throws Exception
	{
		final ProxyStandIn proxy = new ProxyStandIn(new File("."));
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null; )
			proxy.run(line);
		proxy.stop();
		System.exit(0);
	}

	public void run(String line)
	{
		if(line.startsWith("@")) skype.act(line);
		else if(!line.trim().isEmpty() && !pluginManager.dispatchCommand(console, line.trim()))
			console.sendMessage("Command not found: " + line);
	}

	// Disables every plugin.
	@Override
	public void stop()
	{
		// Only onDisable is called; BungeeCord's stop also cancels each plugin's scheduled tasks
		// and then shuts the proxy down.
		for(Plugin plugin : pluginManager.getPlugins())
		{
			plugin.onDisable();
			logger.info("Disabled plugin " + plugin.getDescription().getName());
		}
	}

	private final CommandSender console = new CommandSender()
	{
		@Override
		public String getName()
		{
			return "CONSOLE";
		}

		@Override
		public void sendMessage(String message)
		{
			System.out.println(message);
		}

		@Override
		public void sendMessage(BaseComponent... message)
		{
			sendMessage(TextComponent.toPlainText(message));
		}

		@Override
		public void sendMessage(BaseComponent message)
		{
			sendMessage(TextComponent.toPlainText(message));
		}

		@Override
		public boolean hasPermission(String permission)
		{
			return true;
		}

		// Prints nothing, unlike BungeeCord's console, which prints each message.
		@Override public void sendMessages(String... messages) {}
		@Override public Collection<String> getGroups() { return Collections.emptyList(); }
		@Override public void addGroups(String... groups) {}
		@Override public void removeGroups(String... groups) {}
		@Override public void setPermission(String permission, boolean value) {}
		@Override public Collection<String> getPermissions() { return Collections.emptyList(); }
	};

	private final ConfigurationAdapter configurationAdapter = new ConfigurationAdapter()
	{
		@Override
		public Collection<String> getPermissions(String group)
		{
			return config.getSection("permissions").getStringList(group);
		}

		@Override public void load() {}
		// These ignore the file and return the default, unlike BungeeCord's adapter, which reads
		// its config.yml.
		@Override public int getInt(String path, int def) { return def; }
		@Override public String getString(String path, String def) { return def; }
		@Override public boolean getBoolean(String path, boolean def) { return def; }
		@Override public Collection<?> getList(String path, Collection<?> def) { return def; }
		@Override public Map<String, ServerInfo> getServers() { return null; }
		@Override public Collection<ListenerInfo> getListeners() { return null; }
		@Override public Collection<String> getGroups(String player) { return null; }
	};

	private final TaskScheduler scheduler = new TaskScheduler()
	{
		private final Map<Plugin, List<Future<?>>> tasks = new HashMap<>();

		@Override
		public synchronized ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit)
		{
			tasks.computeIfAbsent(owner, p -> new ArrayList<>()).add(executor.scheduleAtFixedRate(task, delay, period, unit));
			// Returns null where BungeeCord returns the ScheduledTask it created.
			return null;
		}

		@Override
		public synchronized int cancel(Plugin owner)
		{
			final List<Future<?>> cancelled = tasks.getOrDefault(owner, new ArrayList<>());
			cancelled.forEach(task -> task.cancel(false));
			tasks.remove(owner);
			return cancelled.size();
		}

		// Cancelling one task, runAsync and the one-shot schedule do nothing here, while
		// BungeeCord cancels the task or runs it.
		@Override public void cancel(int id) {}
		@Override public void cancel(ScheduledTask task) {}
		@Override public ScheduledTask runAsync(Plugin owner, Runnable task) { return null; }
		@Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) { return null; }
		@Override public Unsafe unsafe() { return null; }
	};

	@Override public Logger getLogger() { return logger; }
	@Override public PluginManager getPluginManager() { return pluginManager; }
	@Override public ConfigurationAdapter getConfigurationAdapter() { return configurationAdapter; }
	@Override public TaskScheduler getScheduler() { return scheduler; }
	@Override public CommandSender getConsole() { return console; }
	@Override public File getPluginsFolder() { return new File(folder, "plugins"); }
	@Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
	/**
	 * Gives back the key unformatted, where BungeeCord looks it up in its message bundle and fills
	 * in the arguments.
	 */
	@Override public String getTranslation(String name, Object... args) { return name; }
	// Every setting that the plugin manager reads (isLogCommands) is off.
	@Override
	public ProxyConfig getConfig()
	{
		return (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(), new Class<?>[] { ProxyConfig.class },
				(proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
	}

	// Members that nothing calls do nothing.
	@Override public String getName() { return "ProxyStandIn"; }
	@Override public String getVersion() { return "1.0"; }
	@Override public Collection<ProxiedPlayer> getPlayers() { return Collections.emptyList(); }
	@Override public ProxiedPlayer getPlayer(String name) { return null; }
	@Override public ProxiedPlayer getPlayer(UUID uuid) { return null; }
	@Override public Map<String, ServerInfo> getServers() { return Collections.emptyMap(); }
	@Override public ServerInfo getServerInfo(String name) { return null; }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) {}
	@Override public ReconnectHandler getReconnectHandler() { return null; }
	@Override public void setReconnectHandler(ReconnectHandler handler) {}
	@Override public void stop(String reason) {}
	@Override public void registerChannel(String channel) {}
	@Override public void unregisterChannel(String channel) {}
	@Override public Collection<String> getChannels() { return Collections.emptyList(); }
	@Override public String getGameVersion() { return null; }
	@Override public int getProtocolVersion() { return 0; }
	@Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
	@Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
	@Override public int getOnlineCount() { return 0; }
	@Override public void broadcast(String message) {}
	@Override public void broadcast(BaseComponent... message) {}
	@Override public void broadcast(BaseComponent message) {}
	@Override public Collection<ProxiedPlayer> matchPlayer(String match) { return Collections.emptyList(); }
	@Override public Title createTitle() { return null; }
	@Override public Unsafe unsafe() { return null; }
}
