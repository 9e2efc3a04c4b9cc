// Stand-in for the SkypeConnector plugin's class of the same name: only the event that BungeeSkype listens for.
package fr.pellerex.skypeconnector;

import net.md_5.bungee.api.plugin.Event;

public class Bungee
{
	/**
	 * Fired on the proxy once the Skype connector is attached.
	 */
	public static class BungeeSkypeConnectorEvent extends Event
	{
	}
}
