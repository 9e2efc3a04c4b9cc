// Stand-in for the Skype desktop client, which is gone: a Skype4Java connector that answers the API's text
// commands from its own state of users, chats, messages, calls and the bot's profile, and acts out what Skype
// users do. Each thing the bot changes on Skype is printed on a line of its own, "[Skype] <command>".
package standin;

import com.skype.Profile;
import com.skype.connector.Connector;
import com.skype.connector.ConnectorException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SkypeClientStandIn extends Connector
{
	private static final String BOT = "bot";
	private static final List<String> TYPES_WITH_ID = Arrays.asList("USER", "CHAT", "CHATMESSAGE", "CALL");
	// Each object ("USER alice", "CALL 3", "PROFILE", or "" for the client itself) to its properties.
	private final Map<String, Map<String, String>> objects = new HashMap<>();
	private int lastId;

	private SkypeClientStandIn()
	{
		define("", "CURRENTUSERHANDLE", BOT, "USERSTATUS", "ONLINE");
		define("PROFILE", "FULLNAME", "Bot");
	}

	/**
	 * Makes this stand-in the connector that Skype4Java talks to.
	 */
	public static SkypeClientStandIn install() throws ConnectorException
	{
		final SkypeClientStandIn client = new SkypeClientStandIn();
		setInstance(client);
		return client;
	}

	@Override
	protected void initializeImpl()
	{
	}

	@Override
	protected Status connect(int timeout)
	{
		// Attaches at once and ignores the timeout; the Skype client can keep an application
		// pending until the user allows it, or refuse it.
		setStatus(Status.ATTACHED);
		return Status.ATTACHED;
	}

	@Override
	protected void disposeImpl()
	{
	}

	@Override
	protected synchronized void sendCommand(String command)
	{
		// A "#N " id on a command comes back on its answer.
		final String id = command.startsWith("#") ? command.substring(0, command.indexOf(' ') + 1) : "";
		fireMessageReceived(id + answer(command.substring(id.length())));
	}

	private String answer(String command)
	{
		final String[] words = command.split(" ", 2);
		final String rest = words.length > 1 ? words[1] : "";
		switch(words[0])
		{
			case "PROTOCOL":
				// A fixed answer whatever version was asked, where Skype answers with the version
				// it will use.
				return "PROTOCOL 8";
			case "GET":
				final String[] get = split(rest.trim());
				final String value = objects.getOrDefault(get[0], new HashMap<>()).get(get[1]);
				return value == null ? "ERROR 7 GET: invalid WHAT" : rest.trim() + " " + value;
			case "SET":
				final String[] set = split(rest);
				if(!objects.containsKey(set[0])) return "ERROR 8 Invalid object";
				props(set[0]).put(set[1], set[2]);
				System.out.println("[Skype] " + command);
				return rest;
			case "CHAT":
				final String chat = dialog(rest.substring("CREATE ".length()));
				return "CHAT " + chat + " STATUS " + props("CHAT " + chat).get("STATUS");
			case "CHATMESSAGE":
				final String[] sent = rest.split(" ", 2);
				if(!objects.containsKey("CHAT " + sent[0])) return "ERROR 105 Invalid chat name";
				System.out.println("[Skype] " + command);
				return define("CHATMESSAGE " + ++lastId, "CHATNAME", sent[0], "FROM_HANDLE", BOT, "TYPE", "SAID",
						"STATUS", "SENDING", "BODY", sent[1]) + " STATUS SENDING";
			case "ALTER":
				// ALTER CALL <id> SET_<stream> <value>: the answer repeats the command.
				final String[] alter = rest.split(" ", 4);
				if(alter.length < 3 || !objects.containsKey(alter[0] + " " + alter[1]) || !alter[2].startsWith("SET_"))
					return "ERROR 2 Unknown command";
				props(alter[0] + " " + alter[1]).put(alter[2].substring(4), alter.length > 3 ? alter[3] : "");
				System.out.println("[Skype] " + command);
				return command;
			case "SEARCH":
				// Only MISSEDMESSAGES is searched; the Skype API's other searches, such as FRIENDS
				// or CHATS, get an error here.
				if(!rest.equals("MISSEDMESSAGES")) return "ERROR 2 Unknown command";
				return "CHATMESSAGES " + objects.entrySet().stream()
						.filter(o -> "RECEIVED".equals(o.getValue().get("STATUS")) && o.getKey().startsWith("CHATMESSAGE ") && !o.getValue().containsKey("SEEN"))
						.map(o -> o.getKey().substring("CHATMESSAGE ".length())).collect(Collectors.joining(", "));
			default:
				return "ERROR 2 Unknown command";
		}
	}

	/**
	 * What a Skype user does, from a console line such as "@say alice hello".
	 */
	public synchronized void act(String line)
	{
		final String[] words = line.split(" ");
		try {
			switch(words[0])
			{
				case "@say":
					final String[] from = words[1].split("@", 2);
					final String chat = from.length > 1 ? group(from[1], user(from[0])) : dialog(user(from[0]));
					receive(chat, from[0], "SAID", "BODY", line.split(" ", 3)[2]);
					return;
				case "@call":
					fireMessageReceived(define("CALL " + ++lastId, "PARTNER_HANDLE", user(words[1]), "TYPE", "INCOMING_P2P",
							"STATUS", "RINGING", "OUTPUT", "") + " STATUS RINGING");
					return;
				case "@add":
					receive(group(words[2], user(words[1])), words[1], "ADDEDMEMBERS", "USERS", user(words[3]));
					return;
				case "@leave":
					receive(group(words[2], user(words[1])), words[1], "LEFT", "LEAVEREASON", "UNSUBSCRIBE");
					return;
				case "@status":
					// Changes the status without the USERSTATUS notification that Skype sends on a
					// change, so the bot only learns of it by asking with GET.
					props("").put("USERSTATUS", Profile.Status.valueOf(words[1]).name());
					return;
			}
		} catch (IndexOutOfBoundsException | IllegalArgumentException e) {
		}
		System.out.println("Skype users: @say <user>[@<chat>] <text>, @call <user>, @add <user> <chat> <member>, "
				+ "@leave <user> <chat>, @status <ONLINE|AWAY|DND|...>");
	}

	// Splits "USER alice ISAUTHORIZED TRUE" into the object, the property and the value, which may hold spaces.
	private static String[] split(String text)
	{
		final String type = text.split(" ", 2)[0];
		final int idWords = TYPES_WITH_ID.contains(type) ? 2 : type.equals("PROFILE") ? 1 : 0;
		final String[] words = text.split(" ", idWords + 2);
		return new String[] { String.join(" ", Arrays.copyOf(words, idWords)), words[idWords],
				words.length > idWords + 1 ? words[idWords + 1] : "" };
	}

	private Map<String, String> props(String object)
	{
		return objects.computeIfAbsent(object, o -> new HashMap<>());
	}

	// Gives the object each property (name, value, name, value...) that it does not have yet.
	private String define(String object, String... properties)
	{
		for(int i = 0; i < properties.length; i += 2)
			props(object).putIfAbsent(properties[i], properties[i + 1]);
		return object;
	}

	private String user(String id)
	{
		final String name = Character.toUpperCase(id.charAt(0)) + id.substring(1);
		define("USER " + id, "FULLNAME", name, "DISPLAYNAME", name, "ISAUTHORIZED", "FALSE");
		return id;
	}

	// A user's one-to-one chat has the same name every time.
	private String dialog(String user)
	{
		final String chat = "#" + user + "/$" + BOT;
		define("CHAT " + chat, "STATUS", "DIALOG", "ADDER", "");
		return chat;
	}

	// A group chat's adder is the user who first used it.
	private String group(String chat, String user)
	{
		define("CHAT " + chat, "STATUS", "MULTI_SUBSCRIBED", "ADDER", user);
		return chat;
	}

	private void receive(String chat, String from, String type, String property, String value)
	{
		fireMessageReceived(define("CHATMESSAGE " + ++lastId, "CHATNAME", chat, "FROM_HANDLE", from, "TYPE", type,
				"STATUS", "RECEIVED", property, value) + " STATUS RECEIVED");
	}
}
