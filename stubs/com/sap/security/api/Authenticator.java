// Stand-in for the sign-in engine of the application server, which no registry serves.
// The logged-in user is read from the JVM system properties ume.user.uniqueID, ume.user.firstName,
// ume.user.lastName, ume.user.displayName, ume.user.timeZone (a zone id) and ume.user.locale (a
// language tag); an unset property gives null. Without ume.user.uniqueID nobody is logged in.
package com.sap.security.api;

import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Authenticator {

	// ends the logon of the current user
	public void logout(HttpServletRequest request, HttpServletResponse response) {
		System.clearProperty("ume.user.uniqueID");
	}

	public IUser getLoggedInUser() {
		if (System.getProperty("ume.user.uniqueID") == null) {
			return null;
		}
		return new IUser() {
			public String getUniqueID() {
				return System.getProperty("ume.user.uniqueID");
			}

			public String getFirstName() {
				return System.getProperty("ume.user.firstName");
			}

			public String getLastName() {
				return System.getProperty("ume.user.lastName");
			}

			public String getDisplayName() {
				return System.getProperty("ume.user.displayName");
			}

			public TimeZone getTimeZone() {
				String id = System.getProperty("ume.user.timeZone");
				return id == null ? null : TimeZone.getTimeZone(id);
			}

			public Locale getLocale() {
				String tag = System.getProperty("ume.user.locale");
				return tag == null ? null : Locale.forLanguageTag(tag);
			}
		};
	}
}
