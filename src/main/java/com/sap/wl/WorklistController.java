/*
 * Answers GET requests for a worklist page, using the `serviceName` query parameter to pick an
 * action. The actions are logout, a JSON reply with the logged-in user's name, unique ID and time
 * zone offset, or the user's locale as plain text. With no parameter, the request path must be
 * /inbox.html, and that file is streamed back, gzip-compressed when the client accepts gzip and
 * the file is large enough. Each request reads the user afresh from the UME authenticator, and
 * only constants are shared between calls. POST, PUT, DELETE, HEAD, OPTIONS and TRACE are refused
 * with 403.
 */
package com.sap.wl;

import com.sap.bpm.tm.api.SubstitutionRuleManager;
import com.sap.security.api.IUser;
import com.sap.security.api.UMFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WorklistController extends HttpServlet {

  	private static final long serialVersionUID = 1L;
	
	/**
	 * Size in bytes at which a file starts being compressed: a 4095-byte file is sent raw, while a
	 * 4096-byte file is gzipped if the client allows it.
	 */
	protected static final int deflateThreshold = 4096;
	/**
	 * Used both as the gzip stream's internal buffer size and as the copy buffer in transferBytes.
	 */
	protected static final int bufferSize = 4096;
	
	public void init(ServletConfig config) throws ServletException {
	    super.init(config);
	}
	
	public void destroy() {
        super.destroy();
	}
	
	public ServletConfig getServletConfig() {
		return super.getServletConfig();
	}
	
	public String getServletInfo() {
		return super.getServletInfo();
	}
	
	/**
	 * HttpServlet's dispatch routes each HTTP method to the matching doXxx override below.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		super.service(request, response);
	}
	
	protected  void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		//Local Declarations
		SubstitutionRuleManager sManager = null;
		
		// set cache headers
	    response.setHeader("Pragma", "no-cache"); // HTTP 1.0
	    response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate"); // HTTP 1.1
	    response.setDateHeader("Expires", 0); // Prevents caching at the proxy server
		
		// A null value falls through to file serving, while any non-null value other than the
		// three known names gets 400.
		String serviceName = request.getParameter("serviceName");
		//Logout operation 
		if (serviceName != null && serviceName.equals("logout")) {
			
			// logout by invoking the authenticator logout method.
					
			UMFactory.getAuthenticator().logout(request, response);
					
			// also invalidate the session to destroy all user related data.
			if (request.getSession(false) != null) {
				 // getSession(false) avoids creating a fresh session only to invalidate it.
				 request.getSession(false).invalidate();
			}

		} else if(serviceName != null && serviceName.equals("getUserDetails")) {
			
			IUser user = UMFactory.getLogonAuthenticator().getLoggedInUser();
			
			//Modify the user display name. replace "," if it is present.
			String userDisplayName = getDisplayName(user);
			
			//Fetch the user time zone offset
			String timeZoneOffset = getTimeZoneOffset(user);
			
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter output = response.getWriter();
			// Only the name and unique ID go through escapeJson, because the offset is either
			// digits or empty. For example, the name Ann "Lee" is written as Ann \"Lee\".
			output.write("{\"username\" : \"" + escapeJson(userDisplayName) + "\"," + 
					     "\"uniqueID\" : \"" + escapeJson(user.getUniqueID()) + "\"," +
					     "\"timeZoneOffset\" : \"" + timeZoneOffset + "\"" +
					      "}");
		
		} else if(serviceName != null && serviceName.equals("getLocale")) {
			
			IUser user = UMFactory.getLogonAuthenticator().getLoggedInUser();			
			Locale locale = user.getLocale();
			response.setContentType("text/html");
			response.setCharacterEncoding("UTF-8");
			PrintWriter output = response.getWriter();
			if (locale != null) {
				// Locale.toString yields forms such as "en_US", and the body is empty when the
				// user has no locale.
				output.write(locale.toString());
			} else {
				output.write("");
			}
				
		} else if (serviceName != null) {
			// return http error response
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			
		} else if (getResourcePath(request).equalsIgnoreCase("/inbox.html")){

			// The check above ignores case, so /INBOX.HTML also reaches here, and the path is then
			// used exactly as requested.
			String path = getResourcePath(request);
			// getRealPath can return null when the content is not available as a file on disk,
			// which leads to the 403 below.
			String realpath = getServletContext().getRealPath(path);
			URL url;
			
			try {
				url = getServletContext().getResource(path);		
			} catch (MalformedURLException e) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			
			if (realpath != null) {
				File f = new File(realpath);
				// Directories and missing files are rejected rather than streamed.
				if (!f.isFile()) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("text/html");
				
				// The length is only used to decide on compression, and no Content-Length header
				// is set.
				int contentLength = (int)f.length();
				OutputStream os; 
				
				// Compression needs both a gzip-accepting client and a file of at least
				// deflateThreshold bytes.
				if (contentLength >= 0 && acceptsDeflate(request) && contentLength >= deflateThreshold) {
	        		response.setHeader("Content-Encoding", "gzip");
	        		// The gzip trailer is written only when this stream is closed, which
	        		// transferBytes does.
	        		os = new GZIPOutputStream(response.getOutputStream(), bufferSize);
	      		} else {
	      			os = response.getOutputStream();
	      		}
								
				// copy file stream to response stream
				transferBytes(url.openStream(),os);
				
				return;
			} else {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			
		} else {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}	
		
	}

	// escape characters that would break out of a JSON string literal
	private static String escapeJson(String value) {
		// A null value is returned unchanged.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so that the ones added before quotes are not doubled
		// again: a"b\ becomes a\"b\\.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private String getDisplayName(IUser user) {
		String firstName = user.getFirstName();
		String displayName;
		// With no first name, the stored display name is used instead; otherwise first and last
		// name are joined, e.g. "Ann Lee".
		if (firstName == null) {
			displayName = user.getDisplayName();
		} else {
			displayName = firstName + " " + user.getLastName();
		}
		
		// Commas are removed outright, so "Lee, Ann" becomes "Lee Ann".
		if(displayName != null && displayName.indexOf(",") != -1) {
			displayName = displayName.replaceAll(",", "");
		}
		return displayName;
	}
	
	private String getTimeZoneOffset(IUser user) {
		// The result is the offset in milliseconds at the current instant, daylight saving
		// included; UTC+1 gives "3600000", and a user with no time zone gives "".
		return user.getTimeZone() == null? "" : (user.getTimeZone().getOffset(new Date().getTime()) + "");
	}
	
	private String getResourcePath(HttpServletRequest req) {
	    String servletPath = req.getServletPath(); 
	    String pathInfo = "";
	    if (req.getPathInfo() != null) {
	      pathInfo = req.getPathInfo();
	    }
	    // Servlet path "/inbox.html" with no path info gives "/inbox.html".
	    return servletPath + pathInfo;
	}
	
	protected static boolean acceptsDeflate(HttpServletRequest req) {
		String ae = req.getHeader("Accept-Encoding");		    
	    // This is a plain substring test, so "gzip, deflate" and "x-gzip" both count as accepting
	    // gzip.
	    return ae != null && ae.contains("gzip");
	}
	protected static void transferBytes(InputStream is, OutputStream os) throws IOException {
		try{
			byte[] buf = new byte[bufferSize];
			
			int bytesRead;
			// read returns -1 at end of stream, and a shorter final chunk is written with its
			// exact byte count.
			while ((bytesRead = is.read(buf)) != -1) {
			  os.write(buf, 0, bytesRead);
			} 
		}finally{
			// Both streams are closed here, so callers must not reuse them.
			is.close();
			os.close();
		}
	}
	
	protected  void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST is refused with the same 403 as the other unsupported methods.
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}
	
	//Not Allowed the DELETE, HEAD, OPTIONS, PUT and TRACE methods

	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}
	
	protected void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}
	
	protected void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}
	
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}
	
	
	protected void doTrace(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}
}
