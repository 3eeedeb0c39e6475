/*
 * Runs the authenticator's server-up process for one server as a please-wait action, keeping its
 * return code in retCode.
 */
package com.novell.application.install.util;

class ServerUpAction extends PleaseWaitAction
{
	int retCode;
	String server;
	private final NSIAuthenticator authenticator;
	
	public ServerUpAction(NSIAuthenticator authenticator, String s)
	{
		this.authenticator = authenticator;
		server = s;
	}
	
	public void action() throws Exception
	{
		retCode = authenticator.serverUpProcess(server);
	}
}
