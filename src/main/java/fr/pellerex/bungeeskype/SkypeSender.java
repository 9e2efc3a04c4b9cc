/*
 * Adapts a Skype user and one of their chats to BungeeCord's CommandSender, so proxy commands can
 * run for Skype users and reply into Skype. Output is flattened to plain text and sent to the
 * stored chat. Permissions are the proxy's lists for "skype" plus every config group whose user
 * list holds this user's id. Adding or removing groups and setting permissions do nothing.
 */
package fr.pellerex.bungeeskype;

import com.skype.Chat;
import com.skype.SkypeException;
import com.skype.User;

import java.util.ArrayList;
import java.util.Collection;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

public class SkypeSender implements CommandSender
{
	private User user;
	private Chat chat;

	/**
	 * Replies go to the user's private chat; getting it can throw.
	 */
	public SkypeSender(User user) throws SkypeException
	{
		this.user = user;
		chat = user.chat();
	}

	public SkypeSender(User user, Chat chat)
	{
		this.user = user;
		this.chat = chat;
	}

	@Override
	public String getName() {
		// The Skype id, which is also what config group lists must contain.
		return user.getId();
	}
	
	public User getUser()
	{
		return user;
	}
	
	public Chat getChat()
	{
		return chat;
	}
	
	@Override
	public void sendMessage(String message) {
		// Parsing as legacy text and back strips color codes; a leading "/" becomes the prefix, so
		// "/skype" arrives as "!skype" by default.
		message = TextComponent.toPlainText(TextComponent.fromLegacyText(message));

		if(message.startsWith("/")) message = Bungee.getCmdPrefix() + message.substring(1);

		try {
			chat.send(message);
		} catch (SkypeException e) {}
	}
	
	public void sendMessages(String... messages)
	{
		for(String message : messages)
			sendMessage(message);
	}

	@Override
	public void sendMessage(BaseComponent... message) {
		sendMessage(TextComponent.toPlainText(message));
	}

	@Override
	public void sendMessage(BaseComponent message) {
		sendMessage(TextComponent.toPlainText(message));
	}

	@SuppressWarnings("deprecation")
	@Override
	public Collection<String> getGroups()
	{
		final ArrayList<String> groups = new ArrayList<String>();

		// Every Skype sender belongs to "skype"; other groups are added by id match.
		groups.add("skype");

		for(final String group : Bungee.getGroups().getKeys())
			if(Bungee.getUsers(group).contains(getName()))
				groups.add(group);

		return groups;
	}

	@Override
	public void addGroups(String... groups)
	{
	}

	@Override
	public void removeGroups(String... groups) {
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean hasPermission(String permission)
	{
		// "*" grants everything; the list is rebuilt from config on each call.
		if(getPermissions().contains("*")) return true;
		else return getPermissions().contains(permission);
	}

	@Override
	public void setPermission(String permission, boolean value) {
	}

	@SuppressWarnings("deprecation")
	@Override
	public Collection<String> getPermissions()
	{
		final ArrayList<String> permissions = new ArrayList<String>();

		for(final String group : getGroups())
			permissions.addAll(Bungee.getPermissions(group));

		return permissions;
	}
}
