/*
 * Boots one proxy over a fresh folder under target that holds the built BungeeSkype jar, a second
 * compiled plugin that prints every chat event, and the proxy's config.yml. The tests then drive
 * it with console lines and read back the captured standard output. Every println is stored in
 * lines: run looks only at lines added after its command, while count looks at all of them. All
 * tests share the one proxy, the output and the config file, so each test uses its own user names
 * and restores any setting later tests need. After the last test the proxy is stopped, and Skype
 * actions must then print nothing.
 */
package fr.pellerex.bungeeskype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.tools.ToolProvider;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ProxyStandIn;

// Drives the plugin as the stand-in proxy loads it: console lines, and what Skype users do ("@...").
public class BungeeSkypeIT
{
	private static File folder;
	private static File config;
	/**
	 * Written from whatever thread prints while the tests stream over it; a copy-on-write list
	 * lets each stream read a snapshot without a ConcurrentModificationException.
	 */
	private static final List<String> lines = new CopyOnWriteArrayList<>();
	private static ProxyStandIn proxy;

	@BeforeClass
	public static void start() throws Exception
	{
		// Only println(String) is recorded, so print or other println overloads escape run and
		// count; it is installed before the proxy exists so the enable messages are caught.
		System.setOut(new PrintStream(System.out, true)
		{
			@Override
			public void println(String line)
			{
				super.println(line);
				lines.add(line);
			}
		});
		folder = Files.createTempDirectory(Paths.get("target"), "it").toFile();
		config = new File(folder, "plugins/BungeeSkype/config.yml");
		new File(folder, "plugins").mkdir();
		Files.copy(Paths.get("target/BungeeSkype.jar"), folder.toPath().resolve("plugins/BungeeSkype.jar"));
		Files.copy(Paths.get("stubs/config.yml"), folder.toPath().resolve("config.yml"));
		// The listener jar must be in plugins before the proxy is built, because its constructor
		// detects, loads and enables the plugins there.
		buildListenerPlugin();
		proxy = new ProxyStandIn(folder);
	}

	// Another plugin that listens for the chat event and prints each one.
	private static void buildListenerPlugin() throws Exception
	{
		final File source = new File(folder, "listener/ChatListener.java");
		source.getParentFile().mkdirs();
		Files.write(source.toPath(), ("public class ChatListener extends net.md_5.bungee.api.plugin.Plugin"
				+ " implements net.md_5.bungee.api.plugin.Listener {"
				+ " public void onEnable() { getProxy().getPluginManager().registerListener(this, this); }"
				+ " @net.md_5.bungee.event.EventHandler public void on(fr.pellerex.bungeeskype.Bungee.BungeeSkypeChatEvent e)"
				+ " throws Exception { System.out.println(\"chat event: \" + e.getSender().getName() + \": \" + e.getMessage().getContent()); } }").getBytes());
		// Needs a JDK's compiler; the plugin jar on the class path supplies the event class, and
		// run returns 0 only on success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
				System.getProperty("java.class.path") + File.pathSeparator + "target/BungeeSkype.jar", source.getPath()));
		// create=true makes a new jar, and closing the file system writes it out, which must
		// happen before the proxy reads plugins.
		try(FileSystem jar = FileSystems.newFileSystem(URI.create("jar:" + new File(folder, "plugins/ChatListener.jar").toURI()),
				Collections.singletonMap("create", "true")))
		{
			Files.copy(new File(folder, "listener/ChatListener.class").toPath(), jar.getPath("ChatListener.class"));
			// depends makes the plugin manager load BungeeSkype before this plugin, whose listener
			// uses BungeeSkype's event class.
			Files.write(jar.getPath("plugin.yml"), "name: ChatListener\nmain: ChatListener\ndepends: [BungeeSkype]\n".getBytes());
		}
	}

	// Runs a console line and waits, at most 10 s, for new output lines that contain each expected text.
	private static void run(String line, String... expected) throws InterruptedException
	{
		// Older lines are skipped, so an earlier identical reply cannot end the wait; each text is
		// sought among all new lines, so their order is not checked.
		final int from = lines.size();
		proxy.run(line);
		for(String text : expected)
			for(int wait = 0; lines.stream().skip(from).noneMatch(out -> out.contains(text)); wait++)
			{
				// The check comes before each 100 ms sleep, so wait reaches 100 after about 10 s
				// without a match.
				if(wait == 100) fail("No line with \"" + text + "\" after " + line);
				Thread.sleep(100);
			}
	}

	// Lets whatever is still on its way arrive, then counts the output lines that contain the text.
	private static long count(String text) throws InterruptedException
	{
		// Counts the output of every test so far, which is why the texts name users that only one
		// test uses.
		Thread.sleep(500);
		return lines.stream().filter(line -> line.contains(text)).count();
	}

	// Sets one key of the plugin's config file and reloads it from the console.
	private static void configure(String key, Object value) throws Exception
	{
		final Configuration settings = ConfigurationProvider.getProvider(YamlConfiguration.class).load(config);
		settings.set(key, value);
		ConfigurationProvider.getProvider(YamlConfiguration.class).save(settings, config);
		// Waiting for the reply makes sure the new file is read before the next step.
		run("skype reload", "Config reloaded");
	}

	@Test
	public void enableCopiesTheDefaultConfigAndRegistersTheBot() throws Exception
	{
		assertEquals(new String(Files.readAllBytes(Paths.get("src/main/resources/config.yml"))),
				new String(Files.readAllBytes(config.toPath())));
		// The exact line as the proxy's log handler prints it: level, colon, then the message.
		assertTrue(lines.contains("INFO: [BungeeSkype] Successfully registered Skype bot"));
	}

	@Test
	public void consoleCommands() throws Exception
	{
		run("skype", "/skype <command> [args]");
		run("skype help", "Help:");
		run("skype id", "You are not a Skype user");
		run("skype rename Bot X", "[Skype] SET PROFILE FULLNAME Bot X", "Name set!");
	}

	@Test
	public void skypeCommandsRunAndAnswerInTheChat() throws Exception
	{
		run("@say alice !skype id", "[Skype] CHATMESSAGE #alice/$bot #alice/$bot");
		run("@say alice !help", "[Skype] CHATMESSAGE #alice/$bot Commands: !skype id, !skype help");
		run("@say alice !nope", "[Skype] CHATMESSAGE #alice/$bot Command not found");
	}

	@Test
	public void permissionsComeFromTheSkypeGroupAndConfigGroups() throws Exception
	{
		// The plugin's refusal is "§cYou don't...": this also checks that replies lose their colour codes.
		run("@say frank !skype reload", "[Skype] CHATMESSAGE #frank/$bot You don't have permission.");
		run("@say frank !skype help", "[Skype] CHATMESSAGE #frank/$bot Help:");
		configure("groups.admin", Arrays.asList("frank"));
		run("@say frank !skype reload", "[Skype] CHATMESSAGE #frank/$bot Config reloaded");
	}

	@Test
	public void aLeadingSlashInAReplyBecomesThePrefix() throws Exception
	{
		run("@say gus !skype", "[Skype] CHATMESSAGE #gus/$bot !skype <command> [args]");
	}

	@Test
	public void cloudChatRepliesGoToTheOneToOneChat() throws Exception
	{
		run("@say hal@19:abc@thread.skype !skype id", "[Skype] CHATMESSAGE #hal/$bot #hal/$bot");
		run("@say hal@lounge !skype id", "[Skype] CHATMESSAGE lounge lounge");
	}

	@Test
	public void newUserIsAuthorisedAndWelcomed() throws Exception
	{
		run("@say gina hi", "[Skype] SET USER gina ISAUTHORIZED TRUE", "[Skype] CHATMESSAGE #gina/$bot Welcome Gina! Type !help for help.");
		run("@say ro$a hi", "[Skype] CHATMESSAGE #ro$a/$bot Welcome Ro$a! Type !help for help.", "chat event: ro$a: hi");
	}

	@Test
	public void welcomeIsSentOnceAndOnlyInTheOneToOneChat() throws Exception
	{
		run("@say ida !skype id", "[Skype] CHATMESSAGE #ida/$bot #ida/$bot");
		run("@say ida !skype id", "[Skype] CHATMESSAGE #ida/$bot #ida/$bot");
		// ida appears in no other test, so one match means one welcome for two messages.
		assertEquals(1, count("#ida/$bot Welcome"));
		run("@say jack@hall !skype id", "[Skype] CHATMESSAGE hall hall");
		// jack only speaks in the group chat hall: he is authorised once but never welcomed.
		assertEquals(1, count("SET USER jack ISAUTHORIZED TRUE"));
		assertEquals(0, count("Welcome Jack"));
	}

	@Test
	public void everySaidMessageIsAChatEventForOtherPlugins() throws Exception
	{
		run("@say kim hello", "chat event: kim: hello");
		run("@add kim den lou", "[Skype] CHATMESSAGE den Lou was added by Kim.");
		run("@say kim@den !skype id", "chat event: kim: !skype id");
		// The added-member notice is not a chat event, so only kim's two said messages count, the
		// command included.
		assertEquals(2, count("chat event: kim"));
	}

	@Test
	public void callsAreAnsweredWithThePermissionAndRecorded() throws Exception
	{
		configure("groups.admin", Arrays.asList("bob"));
		run("@call bob", "[Skype] SET CALL", "records/bob-1.wav");
		assertTrue(new File(folder, "plugins/BungeeSkype/records/bob-1.wav").exists());
	}

	@Test
	public void callsGoToTheNextFreeFileAndAreNotAnsweredWithoutThePermission() throws Exception
	{
		// Taken first, since count covers the output of every test run so far.
		final long answered = count("STATUS INPROGRESS");
		// max is in no admin group, yet each call is recorded, the second to the next free number.
		run("@call max", "records/max-1.wav");
		run("@call max", "records/max-2.wav");
		assertEquals(answered, count("STATUS INPROGRESS"));
	}

	@Test
	public void groupChatsAnnounceAddedAndLeavingUsers() throws Exception
	{
		run("@add mia club ned", "[Skype] CHATMESSAGE club Ned was added by Mia.");
		run("@leave ned club", "[Skype] CHATMESSAGE club Ned has left.");
		run("@add mia club ne$d", "[Skype] CHATMESSAGE club Ne$d was added by Mia.");
	}

	@Test
	public void reloadPicksUpANewPrefixAndKeepsOneListener() throws Exception
	{
		try {
			// The finally block puts "!" back because the config file and the running plugin are
			// shared with the other tests.
			configure("prefix", "?");
			run("@say olga ?skype id", "[Skype] CHATMESSAGE #olga/$bot #olga/$bot");
			// A second listener left by the reload would give this message two replies.
			assertEquals(1, count("[Skype] CHATMESSAGE #olga/$bot #olga/$bot"));
		} finally {
			configure("prefix", "!");
		}
	}

	@Test
	public void statusIsSetBackToOnline() throws Exception
	{
		run("@status AWAY", "[Skype] SET USERSTATUS ONLINE");
	}

	@AfterClass
	public static void disableRemovesTheListenersAndTheTask() throws Exception
	{
		// stop only calls onDisable, so any reply, chat event or status reset after it comes from
		// a listener or task that the plugin left in place.
		proxy.stop();
		final int from = lines.size();
		proxy.run("@say alice !skype id");
		proxy.run("@status AWAY");
		Thread.sleep(5500);
		assertEquals(from, lines.size());
	}
}
