/*
 * Runs the authenticator's server-down process for one server as a please-wait action, keeping its
 * return code in retCode.
 */
package com.novell.application.install.util;

class ServerDownAction extends PleaseWaitAction
{
	int retCode;
	String server;
	private final NSIAuthenticator authenticator;
	
	public ServerDownAction(NSIAuthenticator authenticator, String s)
	{
		this.authenticator = authenticator;
		server = s;
	}
	
	public void action() throws Exception
	{
		retCode = authenticator.serverDownProcess(server);
	}
}
