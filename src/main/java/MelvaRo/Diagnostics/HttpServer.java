/*
 * Serves HTTP/1.0 GET requests, one new thread per accepted connection. The constructor opens the
 * listening socket, creates the shared DebugStream if none exists yet, and starts the accept loop.
 * serve reads the request line, skips the headers, splits off the query string and URL-decodes the
 * path. medis.dsp and tailwatch.dsp are answered by an InterfaceHttpRequest page wrapped in an
 * HTML head and body; any other name is sent as a file under homeDir, with a content type chosen
 * by its extension. parseQuery turns the query string into a list of values per key.
 */
package MelvaRo.Diagnostics;

import MelvaRo.InterfaceClient.InterfaceClientServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The switch's HTTP server: static files from homeDir, and the .dsp pages
 * (medis.dsp: the Mediskor log page, tailwatch.dsp: the tail-watch stream).
 */
public class HttpServer extends Thread
{
	static final Logger logger = Logger.getLogger(HttpServer.class);
	static final String CRLF = "\r\n";

	/**
	 * Static and volatile, so every server instance and any thread calling debugInfo see the same
	 * stream; until the first constructor runs, debugInfo drops its data.
	 */
	static volatile DebugStream debugStream = null;

	ServerSocket serverSocket;
	String homeDir;

	public HttpServer(int port, String homeDir) throws Exception
	{
		this.homeDir = homeDir;
		serverSocket = new ServerSocket(port);
		if (debugStream == null)
			debugStream = new DebugStream();
		// The thread is started only after homeDir and serverSocket are set, because run and serve
		// read both.
		start();
	}

	public static void debugInfo(String data)
	{
		if (debugStream != null)
			debugStream.write(data);
	}

	@Override
	public void run()
	{
		// Renames, for example, "Thread-3" to "MelvaRo.Diagnostics.HttpServer-3" so log lines show
		// which thread is the accept loop.
		setName(getName().replace("Thread", getClass().getName()));
		while (true)
		{
			try
			{
				// A failed accept is logged and the loop keeps listening; each accepted socket is
				// handed to its own thread so a slow page does not block other clients.
				final Socket socket = serverSocket.accept();
				new Thread()
				{
					@Override
					public void run()
					{
						serve(socket);
					}
				}.start();
			}
			catch (Exception e)
			{
				logger.error(InterfaceClientServer.exceptionDetails(e), e);
			}
		}
	}

	void serve(Socket socket)
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			OutputStream out = socket.getOutputStream();
			String requestLine = in.readLine();
			String line;
			// Headers are read and thrown away up to the blank line or end of stream; only the
			// request line decides the answer.
			while ((line = in.readLine()) != null && line.length() > 0)
				;
			// A client that closes without sending anything gives a null request line, hence no
			// parts and a 501 answer.
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			if (parts.length < 2 || !parts[0].equals("GET"))
			{
				out.write(("HTTP/1.0 501 Not Implemented" + CRLF + CRLF).getBytes());
				return;
			}
			String fileName = parts[1];
			String queryString = "";
			int q = fileName.indexOf('?');
			if (q >= 0)
			{
				queryString = fileName.substring(q + 1);
				fileName = fileName.substring(0, q);
			}
			// Decoding happens after the query is split off, so an encoded '?' stays in the name;
			// leading slashes are stripped, so "/" becomes "" and then default.htm. For example,
			// "/a%20b.htm?x=1" gives the name "a b.htm" and the query "x=1".
			fileName = URLDecoder.decode(fileName, "UTF-8").replaceFirst("^/+", "");
			if (fileName.length() == 0)
				fileName = "default.htm";

			InterfaceHttpRequest page = null;
			if (fileName.equals("medis.dsp"))
				page = new MediskorHttpRequest(out);
			else if (fileName.equals("tailwatch.dsp"))
				page = new TailWatch(out);

			if (page != null)
			{
				// Status, head and body tag are written before processRequest runs, so a page that
				// fails midway leaves a partial page and the failure is only logged at debug
				// level.
				out.write(("HTTP/1.0 200 OK" + CRLF + "Content-Type: text/html" + CRLF + CRLF).getBytes());
				out.write(("<html><head><title>" + page.getTitle() + "</title>").getBytes());
				if (page.getStyleSheet() != null)
					out.write(("<link rel='stylesheet' href='" + page.getStyleSheet() + "'>").getBytes());
				out.write(("</head><body>" + CRLF).getBytes());
				try
				{
					page.processRequest(fileName, queryString, parseQuery(queryString));
				}
				finally
				{
					// The finally passes a TailWatch page to DebugStream.removeClient even when
					// processRequest throws because the browser went away.
					if (page instanceof TailWatch)
						DebugStream.removeClient((TailWatch) page);
				}
				out.write(("</body></html>" + CRLF).getBytes());
			}
			else
			{
				File file = new File(homeDir, fileName);
				// A name containing ".." is refused the same way as a missing file or a directory;
				// the name is HTML-escaped before it is echoed in the body.
				if (fileName.contains("..") || !file.isFile())
				{
					out.write(("HTTP/1.0 404 Not Found" + CRLF + "Content-Type: text/html" + CRLF + CRLF
							+ "<html><body>404 Not Found: " + MediskorHttpRequest.escapeHtml(fileName) + "</body></html>").getBytes());
				}
				else
				{
					String type = fileName.endsWith(".htm") || fileName.endsWith(".html") ? "text/html"
							: fileName.endsWith(".css") ? "text/css" : fileName.endsWith(".js") ? "application/javascript"
							: "application/octet-stream";
					// Content-Length comes from the file size on disk, read before the bytes are
					// read.
					out.write(("HTTP/1.0 200 OK" + CRLF + "Content-Type: " + type + CRLF + "Content-Length: "
							+ file.length() + CRLF + CRLF).getBytes());
					out.write(Files.readAllBytes(file.toPath()));
				}
			}
			out.flush();
		}
		catch (Exception e)
		{
			logger.debug("HTTP client dropped: " + e.toString(), e);
		}
		finally
		{
			try
			{
				// The socket is closed after every request, whatever the outcome, since HTTP/1.0
				// here means one request per connection.
				socket.close();
			}
			catch (Exception e)
			{
				logger.debug(e.getMessage(), e);
			}
		}
	}

	static Map<String, List<String>> parseQuery(String queryString) throws Exception
	{
		// For example, "a=1&a=2&&b" gives {a:[1,2], b:[""]}: empty pairs are skipped, a repeated
		// key collects its values in order, and a key without '=' gets "". Key and value are
		// decoded separately, so an encoded '=' or '&' inside a value is kept.
		Map<String, List<String>> parms = new HashMap<String, List<String>>();
		for (String pair : queryString.split("&"))
		{
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			if (!parms.containsKey(key))
				parms.put(key, new ArrayList<String>());
			parms.get(key).add(value);
		}
		return parms;
	}
}
