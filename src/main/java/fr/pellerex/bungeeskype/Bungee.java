/*
 * Connects a Skype account to a BungeeCord proxy. On enable it loads config.yml, hooks Skype chat,
 * call and group-chat listeners, and registers a /skype command. Each received message of type
 * SAID is wrapped in a BungeeSkypeChatEvent and fired through the proxy's plugin manager. This
 * class also handles that event: content starting with the configured prefix runs as a proxy
 * command on behalf of a SkypeSender. The static config, plugin and proxy fields are set in
 * onEnable and read by the static helpers that SkypeSender calls, so those helpers depend on
 * onEnable having run first.
 */
package fr.pellerex.bungeeskype;

import com.skype.Call;
import com.skype.CallListener;
import com.skype.Chat;
import com.skype.ChatMessage;
import com.skype.ChatMessageListener;
import com.skype.GlobalChatListener;
import com.skype.Profile;
import com.skype.Skype;
import com.skype.SkypeException;
import com.skype.User;

import fr.pellerex.skypeconnector.SkypeConnector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Cancellable;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Event;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class Bungee extends Plugin implements Listener
{
	// General configuration
	public static Configuration config;
	// Static instance of the plugin
	private static Bungee plugin;
	// Listener
	private ChatMessageListener msgListener;
	/**
	 * Kept so unregisterListeners can remove the very instance that was added; null means none is
	 * registered.
	 */
	private CallListener callListener;
	private GlobalChatListener globalListener;
	// Proxy instance
	private static ProxyServer proxy;

	@Override
	public void onEnable()
	{
		// Set before anything else because the listeners and the static helpers such as
		// getPermissions read plugin and proxy.
		plugin = this;
		proxy = getProxy();

		// Config must exist before registerListeners, whose listeners and always-online check read
		// it.
		reload();
		registerListeners();

		// Subscribes this instance to its own onConnection and onSkypeCmd handlers.
		getProxy().getPluginManager().registerListener(this, this);

		getProxy().getPluginManager().registerCommand(this, new Command("skype")
		{
			@Override
			public void execute(final CommandSender sender, String[] args)
			{
				if(args.length >= 1)
				{
					String subcommand = args[0].toLowerCase();
					switch (subcommand)
					{
						case "reload":
							// getName() here is the command's name, so the permission checked is
							// "skype.reload"; the help and rename cases follow the same pattern.
							if(sender.hasPermission(getName() + "." + subcommand))
							{
								// New config is loaded first, then the old listeners and tasks are
								// removed before fresh ones are added, so settings like
								// always-online take the new values without duplicate listeners.
								reload();
								unregisterListeners();
								registerListeners();
								sender.sendMessage(text("Config reloaded"));
							}

							else sender.sendMessage(text("§cYou don't have permission."));
						return;
						case "id":
							// Only a SkypeSender carries a Skype chat; this case has no permission
							// check.
							if(sender instanceof SkypeSender)
							{
								final SkypeSender skypesender = (SkypeSender) sender;
								sender.sendMessage(text(skypesender.getChat().getId()));
							}

							else sender.sendMessage(text("You are not a Skype user"));								
							return;
						case "help":
							if(sender.hasPermission(getName() + "." + subcommand))
							{
								sender.sendMessage(text("Help:"));
								sender.sendMessage(text("- reload"));
							}
							
							else sender.sendMessage(text("§cYou don't have permission."));
							return;
						case "rename":
							if(sender.hasPermission(getName() + "." + subcommand))
							{
								String name = "";							
								for(String word : args) name += word + " ";
								// Drops the leading subcommand and its space: args
								// {"rename","John","Doe"} gives "rename John Doe " and then "John
								// Doe " with the trailing space kept; a bare "rename" gives "".
								name = name.substring("rename ".length());
								try {
									Skype.getProfile().setFullName(name);
									sender.sendMessage(text("Name set!"));
								} catch (SkypeException e) {
									sender.sendMessage(text("An error has occured while processing your command"));
								}
							}
							
							else sender.sendMessage(text("§cYou don't have permission."));							
							return;
					}
				}
				
				// Reached with no arguments or an unmatched subcommand, since every matched case
				// returns.
				sender.sendMessage(text("/" + getName() + " <command> [args]"));
			}
		});
	}

	@Override
	public void onDisable()
	{
		unregisterListeners();
	}

	public static Bungee instance()
	{
		return plugin;
	}

	public void reload()
	{
		// loadConfig yields null when the YAML cannot be read.
		config = loadConfig("config.yml");
	}
	
	// Config loader
	private Configuration loadConfig(String name)
	{
		if (!getDataFolder().exists())
			getDataFolder().mkdir();

		final File file = new File(getDataFolder(), name);

		// Copies the bundled default only on first run; an existing file is never overwritten.
		if (!file.exists())
			try (InputStream resource = getResourceAsStream(name)) {
				Files.copy(resource, file.toPath());
			} catch (final IOException e) {
				e.printStackTrace();
			}

		try {
			return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
		} catch (final IOException e) {
			e.printStackTrace();
		}

		// Only reached when loading the YAML threw.
		return null;
	}

	/**
	 * registerListeners does nothing until SkypeConnector is ready, so this picks up registration
	 * once the connector reports a connection.
	 */
	@EventHandler
	public void onConnection(fr.pellerex.skypeconnector.Bungee.BungeeSkypeConnectorEvent e)
	{
		registerListeners();
	}

	@EventHandler
	public void onSkypeCmd(BungeeSkypeChatEvent e)
	{
		try {
			final ChatMessage cm = e.getMessage();

			if(e.isCommand())
			{
				// In a chat whose id starts with "19:", replies go to the sender's private chat;
				// otherwise they go back to the chat the message came from.
				final SkypeSender sender = new SkypeSender(cm.getSender(), isCloud(cm.getChat()) ? cm.getSender().chat() : cm.getChat());
				// Strips the prefix: with prefix "!", "!glist" becomes "glist".
				final String command = cm.getContent().substring(getCmdPrefix().length());

				// A prefix match, so with help-command "help" both "help" and "helpme" get the
				// help message.
				if(command.toLowerCase().startsWith(config.getString("help-command", "help")))
					sender.sendMessage(config.getString("help-message", "No help"));
				
				else if(!getProxy().getPluginManager().dispatchCommand(sender, command))
					sender.sendMessage(config.getString("unknown-command", "Command not found"));
			}
		} catch (SkypeException e1) {
			getLogger().warning(e1.getMessage());
		}
	}

	public static boolean isCloud(Chat chat)
	{
		if(chat.getId().startsWith("19:")) return true;
		else return false;
	}
	
	public class BungeeSkypeChatEvent extends Event implements Cancellable
	{
		private boolean cancelled;
		private ChatMessage cm;
		private SkypeSender sender;
		
		public BungeeSkypeChatEvent(SkypeSender sender, ChatMessage cm)
		{
			this.sender = sender;
			this.cm = cm;
		}
		
		@Override
		public boolean isCancelled() {
			return cancelled;
		}

		@Override
		public void setCancelled(boolean cancel) {
			cancelled = cancel;
		}
		
		public ChatMessage getMessage()
		{
			return cm;
		}
		
		/**
		 * Returns false when the content cannot be read, so such a message is never treated as a
		 * command.
		 */
		public boolean isCommand()
		{
			try {
				return cm.getContent().startsWith(getCmdPrefix());
			} catch (SkypeException e) {
				getLogger().warning(e.getMessage());
			} return false;
		}
		
		public SkypeSender getSender()
		{
			return sender;
		}
	}
	
	public void registerListeners()
	{
		// A no-op before the connector is ready.
		if(SkypeConnector.isReady())
		{
			Skype.setDaemon(true);

			// Message Listener

			try {
				msgListener = new ChatMessageListener()
				{
					@Override
					public void chatMessageSent(ChatMessage cm) throws SkypeException {
					}

					@Override
					public void chatMessageReceived(ChatMessage cm) throws SkypeException
					{						
						final SkypeSender sender = new SkypeSender(cm.getSender(), cm.getChat());
						// Authorizes unknown senders. The welcome goes out only when the message
						// came from their private chat, with %user-id%, %user-name% and
						// %user-displayname% filled in.
						if(config.getBoolean("auto-add-friend") && !cm.getSender().isAuthorized())
						{
							cm.getSender().setAuthorized(true);
							if(!Bungee.this.empty(config.getString("welcome-message")) && cm.getChat().equals(cm.getSender().chat()))
								cm.getSender().send(config.getString("welcome-message")
										.replace("%user-id%", cm.getSender().getId())
										.replace("%user-name%", cm.getSender().getFullName())
										.replace("%user-displayname%", cm.getSender().getDisplayName())
									);
						}
						
						// Authorization above applies to every message type, but only SAID
						// messages become events.
						if(cm.getType().equals(ChatMessage.Type.SAID))
						{
							// Event launcher
							getProxy().getPluginManager().callEvent(new BungeeSkypeChatEvent(sender, cm));
						}
					}
				};

				Skype.addChatMessageListener(msgListener);

				// Call Listener

				callListener = new CallListener()
				{
					@Override
					public void callReceived(Call call) throws SkypeException
					{
						// The partner's private chat is used for replies; answering needs
						// "skype.call.answer" through the config groups.
						final SkypeSender sender = new SkypeSender(call.getPartner());
						
						if(config.getBoolean("auto-answer-calls", true) && sender.hasPermission("skype.call.answer"))
							call.answer();
						
						if(config.getBoolean("record-calls", true))
						{
							final File records = new File(getDataFolder(), "records");
							records.mkdir();
							
							// Picks the first unused number: if "alice-1.wav" and "alice-2.wav"
							// exist, the call records to "alice-3.wav", named by Skype id.
							File file; int id = 1;
							while((file = new File(records, sender.getName() + "-" + id + ".wav")).exists())
								id++;
							
							try {
								file.createNewFile();
								call.setFileOutput(file);
							} catch (IOException e) {
								// If the file cannot be created, the call simply goes unrecorded.
								return;
							}
						}
					}

					@Override
					public void callMaked(Call call) throws SkypeException {
					}
				};
				
				Skype.addCallListener(callListener);

				// Groupchat listener

				globalListener = new GlobalChatListener()
				{
					@Override
					public void userLeft(Chat chat, User user) {
						// Adder placeholders are matched as %adder-id, %adder-name and
						// %adder-display, without a closing percent sign; user placeholders keep
						// theirs.
						if(!Bungee.this.empty(config.getString("user-left-message")))
						{
							try {
								chat.send(config.getString("user-left-message")
										.replace("%user-id%", user.getId())
										.replace("%user-name%", user.getFullName())
										.replace("%user-displayname%", user.getDisplayName())
										.replace("%adder-id", chat.getAdder().getId())
										.replace("%adder-name", chat.getAdder().getFullName())
										.replace("%adder-display", chat.getAdder().getDisplayName())
								);
							} catch (SkypeException e) {
								getLogger().warning(e.getMessage());
							}
						}
					}

					@Override
					public void userAdded(Chat chat, User user) {
						if(!Bungee.this.empty(config.getString("user-added-message")))
						{
							try {
								chat.send(config.getString("user-added-message")
										.replace("%user-id%", user.getId())
										.replace("%user-name%", user.getFullName())
										.replace("%user-displayname%", user.getDisplayName())
										.replace("%adder-id", chat.getAdder().getId())
										.replace("%adder-name", chat.getAdder().getFullName())
										.replace("%adder-display", chat.getAdder().getDisplayName())
								);
							} catch (SkypeException e) {
								getLogger().warning(e.getMessage());
							}
						}
					}

					@Override
					public void newChatStarted(Chat chat, User[] users) {
						// Only adder placeholders apply here, since no single user is involved.
						if(!Bungee.this.empty(config.getString("new-chat-message")))
						{
							try {
								chat.send(config.getString("new-chat-message")
										.replace("%adder-id", chat.getAdder().getId())
										.replace("%adder-name", chat.getAdder().getFullName())
										.replace("%adder-display", chat.getAdder().getDisplayName())
								);
							} catch (SkypeException e) {
								getLogger().warning(e.getMessage());
							}
						}
					}
				};
				
				Skype.addGlobalChatListener(globalListener);
				
				// Online scheduler
				
				if(config.getBoolean("always-online", true))
					getProxy().getScheduler().schedule(plugin, new Runnable()
					{
						@Override
						public void run()
						{
							try {
								if(!Skype.getProfile().getStatus().equals(Profile.Status.ONLINE))
									Skype.getProfile().setStatus(Profile.Status.ONLINE);
							} catch (SkypeException e) {
								getLogger().warning(e.getMessage());
							}
						}
					}, 5, 5, TimeUnit.SECONDS);
			} catch (SkypeException e) {
				getLogger().warning(e.getMessage());
			}
			
			getLogger().info("Successfully registered Skype bot");
		}
	}

	public void unregisterListeners()
	{
		if(SkypeConnector.isReady())
		{
			// Cancel scheduler
			getProxy().getScheduler().cancel(plugin);

			// Cancel message listener
			if(msgListener != null)
			{
				Skype.removeChatMessageListener(msgListener);
				msgListener = null;
			}

			// Cancel call listener
			if(callListener != null)
			{
				Skype.removeCallListener(callListener);
				callListener  = null;
			}

			// Cancel groupchat listener
			if(globalListener != null)
			{
				Skype.removeGlobalChatListener(globalListener);
				globalListener  = null;
			}
		}
	}

	public static Configuration getGroups()
	{
		return config.getSection("groups");
	}
	
	public static Collection<String> getPermissions(String group)
	{
		// Reads the proxy's own permission list for the group name, so config groups share
		// permissions with proxy groups of the same name.
		return proxy.getConfigurationAdapter().getPermissions(group);
	}
	
	public static Collection<String> getUsers(String group)
	{
		// Lists the user ids under groups.<group>; an unknown group gives an empty list, so no one
		// matches it.
		if(getGroups().getKeys().contains(group))
			return getGroups().getStringList(group);
		
		return new ArrayList<String>();
	}

	public BaseComponent[] text(String text) {
		return TextComponent.fromLegacyText(text);
	}

	public boolean empty(String str)
	{
		// True for null or "", so a missing or blank config message turns that reply off.
		if(str == null || str != null && str.isEmpty()) return true;
		else return false;
	}
	
	public static Configuration getConfig()
	{
		return config;
	}
	
	public static String getCmdPrefix()
	{
		// Defaults to "!" when the key is absent.
		return config.getString("prefix", "!");
	}
}
