/*
 * Tests WorklistController by passing Mockito request and response mocks through its public
 * service method, catching text output in a StringWriter and binary output in a
 * ByteArrayOutputStream. A user is logged in by setting ume.user.* system properties, which
 * Authenticator reads back, and clearUser removes them after each test. The controller is
 * initialised with a config whose context is the shared mock that page programs to map /inbox.html
 * to a temporary file. The acceptEncoding and session fields must be set before send, which reads
 * them while building the mocks.
 */
package com.sap.wl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorklistControllerTest {

	/**
	 * The order is the positional order of login's arguments, so login("jdoe", "Jane") sets
	 * uniqueID and firstName.
	 */
	private static final String[] userProperties = { "uniqueID", "firstName", "lastName", "displayName", "timeZone", "locale" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ServletContext context = mock(ServletContext.class);
	private final WorklistController controller = new WorklistController();
	private HttpServletRequest request;
	private HttpServletResponse response;
	private StringWriter text;
	private ByteArrayOutputStream bytes;
	private String acceptEncoding;
	private HttpSession session;

	@Before
	public void setUp() throws Exception {
		ServletConfig config = mock(ServletConfig.class);
		when(config.getServletContext()).thenReturn(context);
		// The config's getServletContext returns the shared context mock, so the controller's
		// lookups of /inbox.html reach whatever page stubbed.
		controller.init(config);
	}

	@After
	public void clearUser() {
		// System properties live for the whole JVM, so without this a user logged in by one test
		// would still be logged in during the next.
		for (String name : userProperties) {
			System.clearProperty("ume.user." + name);
		}
	}

	private void login(String... values) {
		for (int i = 0; i < values.length; i++) {
			// A null skips its slot and leaves that property unset; login("jdoe", null, "Doe")
			// sets only uniqueID and lastName.
			if (values[i] != null) {
				System.setProperty("ume.user." + userProperties[i], values[i]);
			}
		}
	}

	// sends a request through the public service method, as the container does
	private void send(String method, String path, String serviceName) throws Exception {
		// Fresh mocks on every call mean each verify sees only the latest request.
		request = mock(HttpServletRequest.class);
		response = mock(HttpServletResponse.class);
		when(request.getMethod()).thenReturn(method);
		when(request.getServletPath()).thenReturn("");
		when(request.getPathInfo()).thenReturn(path);
		when(request.getParameter("serviceName")).thenReturn(serviceName);
		when(request.getHeader("Accept-Encoding")).thenReturn(acceptEncoding);
		// Only getSession(false) is stubbed; the tests check that logout never calls the
		// session-creating variants.
		when(request.getSession(false)).thenReturn(session);
		text = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(text));
		bytes = new ByteArrayOutputStream();
		// Each byte goes into bytes; isReady and setWriteListener only fill in the abstract
		// members.
		when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) {
				bytes.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		});
		controller.service((ServletRequest) request, (ServletResponse) response);
	}

	@Test
	public void logoutEndsTheLogonAndInvalidatesAnExistingSession() throws Exception {
		login("jdoe");
		session = mock(HttpSession.class);
		send("GET", "/", "logout");
		assertNull(System.getProperty("ume.user.uniqueID"));
		verify(session).invalidate();

		session = null;
		// With session null there is nothing to invalidate, and logout must not create one.
		send("GET", "/", "logout");
		verify(request, never()).getSession();
		verify(request, never()).getSession(true);
	}

	@Test
	public void getUserDetailsWritesTheUserAsJson() throws Exception {
		login("jdoe", "Jane", "Doe", null, "GMT+01:00");
		send("GET", "/", "getUserDetails");
		// The offset 3600000 is GMT+01:00 in milliseconds (1 h × 3,600,000). With displayName
		// null, username is the first and last name joined by a space.
		assertEquals("{\"username\" : \"Jane Doe\",\"uniqueID\" : \"jdoe\",\"timeZoneOffset\" : \"3600000\"}", text.toString());
		verify(response).setContentType("application/json");
		verify(response).setCharacterEncoding("UTF-8");
		verify(response).setHeader("Pragma", "no-cache");
		verify(response).setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		verify(response).setDateHeader("Expires", 0);
	}

	@Test
	public void userDetailsFallBackToTheDisplayNameWithoutCommasAndEscapeIt() throws Exception {
		login("j\"doe", null, "Doe", "Doe, Jane \"JD\" a\\b");
		send("GET", "/", "getUserDetails");
		// Without a first name, username falls back to the display name minus its comma, "Doe,
		// Jane" becoming "Doe Jane". Quotes and backslashes are escaped, and the unset time zone
		// gives an empty offset.
		assertEquals("{\"username\" : \"Doe Jane \\\"JD\\\" a\\\\b\",\"uniqueID\" : \"j\\\"doe\",\"timeZoneOffset\" : \"\"}", text.toString());
	}

	@Test
	public void getLocaleWritesTheLocaleOrNothing() throws Exception {
		login("jdoe", null, null, null, null, "de-DE");
		send("GET", "/", "getLocale");
		// The tag "de-DE" becomes a Locale whose toString is de_DE.
		assertEquals("de_DE", text.toString());

		System.clearProperty("ume.user.locale");
		send("GET", "/", "getLocale");
		assertEquals("", text.toString());
	}

	/**
	 * Writes size bytes of 'x' and registers the file as both the real path and the resource URL
	 * of /inbox.html, overriding any earlier stubbing.
	 */
	private File page(int size) throws IOException {
		byte[] content = new byte[size];
		Arrays.fill(content, (byte) 'x');
		File file = folder.newFile();
		Files.write(file.toPath(), content);
		when(context.getRealPath("/inbox.html")).thenReturn(file.getPath());
		when(context.getResource("/inbox.html")).thenReturn(file.toURI().toURL());
		return file;
	}

	@Test
	public void inboxIsGzippedFromTheThresholdOnAndPlainBelowIt() throws Exception {
		acceptEncoding = "deflate, gzip";
		// A page of exactly the threshold is gzipped; one byte fewer is sent plain.
		File large = page(WorklistController.deflateThreshold);
		send("GET", "/inbox.html", null);
		verify(response).setContentType("text/html");
		verify(response).setHeader("Content-Encoding", "gzip");
		ByteArrayOutputStream unzipped = new ByteArrayOutputStream();
		// transferBytes copies the whole stream, here inflating the gzip body for comparison.
		WorklistController.transferBytes(new GZIPInputStream(new ByteArrayInputStream(bytes.toByteArray())), unzipped);
		assertArrayEquals(Files.readAllBytes(large.toPath()), unzipped.toByteArray());

		File small = page(WorklistController.deflateThreshold - 1);
		send("GET", "/inbox.html", null);
		verify(response, never()).setHeader("Content-Encoding", "gzip");
		assertArrayEquals(Files.readAllBytes(small.toPath()), bytes.toByteArray());
	}

	@Test
	public void inboxIsForbiddenWithoutARealFile() throws Exception {
		send("GET", "/inbox.html", null);
		verify(response).sendError(HttpServletResponse.SC_FORBIDDEN);

		// The temporary root is a directory, not a file, so the page is still forbidden.
		when(context.getRealPath("/inbox.html")).thenReturn(folder.getRoot().getPath());
		send("GET", "/inbox.html", null);
		verify(response).sendError(HttpServletResponse.SC_FORBIDDEN);
	}

	@Test
	public void unknownServicesAndOtherPathsAreBadRequests() throws Exception {
		send("GET", "/", "unknown");
		verify(response).setStatus(HttpServletResponse.SC_BAD_REQUEST);
		send("GET", "/other.html", null);
		verify(response).setStatus(HttpServletResponse.SC_BAD_REQUEST);
	}

	@Test
	public void methodsOtherThanGetAreForbidden() throws Exception {
		// HEAD is in the list, so it is forbidden too.
		for (String method : new String[] { "POST", "PUT", "DELETE", "OPTIONS", "TRACE", "HEAD" }) {
			send(method, "/inbox.html", null);
			verify(response).sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}
}
