// Stand-in for a user of the application server's user management, which no registry serves.
// It holds only the members that WorklistController calls.
package com.sap.security.api;

import java.util.Locale;
import java.util.TimeZone;

public interface IUser {

	String getUniqueID();

	String getFirstName();

	String getLastName();

	String getDisplayName();

	TimeZone getTimeZone();

	Locale getLocale();
}
