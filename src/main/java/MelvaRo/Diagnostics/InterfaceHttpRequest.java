package MelvaRo.Diagnostics;

import java.util.List;
import java.util.Map;

/**
 * A page of the HTTP server (a .dsp name): it writes the body of its page to the response stream.
 */
public interface InterfaceHttpRequest
{
	String getTitle();

	String getStyleSheet();

	void processRequest(String fileName, String queryString, Map<String, List<String>> queryParms) throws Exception;
}
