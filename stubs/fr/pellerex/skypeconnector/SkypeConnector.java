// Stand-in for the SkypeConnector plugin: only what BungeeSkype calls, plus the step that makes it ready.
package fr.pellerex.skypeconnector;

import com.skype.connector.Connector;
import com.skype.connector.ConnectorException;

import net.md_5.bungee.api.ProxyServer;

public class SkypeConnector
{
	private static volatile boolean ready;

	public static boolean isReady()
	{
		return ready;
	}

	/**
	 * Attaches to the Skype client; once attached, marks ready and fires the connector event.
	 */
	public static void connect() throws ConnectorException
	{
		if(Connector.getInstance().connect() == Connector.Status.ATTACHED)
		{
			ready = true;
			ProxyServer.getInstance().getPluginManager().callEvent(new Bungee.BungeeSkypeConnectorEvent());
		}
	}
}
