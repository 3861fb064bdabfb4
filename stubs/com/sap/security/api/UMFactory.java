// Stand-in for the entry point of the application server's user management, which no registry
// serves. Both authenticators are the one Authenticator of this folder.
package com.sap.security.api;

public class UMFactory {

	private static final Authenticator authenticator = new Authenticator();

	public static Authenticator getAuthenticator() {
		return authenticator;
	}

	public static Authenticator getLogonAuthenticator() {
		return authenticator;
	}
}
