/*
 * Streams recent debug lines to a browser as script fragments that call parent.push.
 * processRequest registers with DebugStream, then polls a synchronised queue that streamData
 * fills. On each item it redraws a four-slot history: slot 0 holds the latest line starting with
 * "Time" and the other lines shift through the remaining slots. The loop has no normal exit. It
 * ends only when a step throws, and then an exception message is echoed.
 */
package MelvaRo.Diagnostics;

import MelvaRo.InterfaceClient.InterfaceClientServer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class TailWatch implements InterfaceHttpRequest
{
    static final String CRLF = "\r\n";
	int MAX_HISTORY_ITEMS = 4;
	List<String> history = new ArrayList<>();
	String jsFunPre = "<script language=JavaScript >parent.push('";
	String jsFunPost = "')</script> ";
	OutputStream output = null;
	StringBuffer sbContent = new StringBuffer();

    List<String> queue = Collections.synchronizedList(new ArrayList<>());
	
    public TailWatch(OutputStream output) throws Exception 
	{
		this.output = output;								
		for (int i = 0; i < MAX_HISTORY_ITEMS; i++)
		{
			history.add(new String(""));
		}
    }


    public String getTitle()
	{
        return "Tail Watch ";
    }


    public String getStyleSheet()
    {
        return null;
    }

    public void processRequest(String fileName, String queryString ,Map<String, List<String>> queryParms)
    {
        try 
		{
			echo (jsFunPre + "Waiting on data..." + jsFunPost);
			
			DebugStream.addClient(this);
			String inData;
			while(true)
			{
				if (queue.size() > 0)
				{
					inData = queue.remove(0);
					if (inData.startsWith("Time"))
					{
						history.remove(0);
						history.add(0,inData);
					}
					else
					{
						// Drops slot 1 and appends, so slots 1 to 3 hold the three newest other
						// lines, oldest first. After lines a, b, c and d the history is [time, b,
						// c, d].
						history.remove(1);
						history.add(inData);
					}
					sbContent.setLength(0);
					sbContent.append(jsFunPre);
					for (int i = 0; i < MAX_HISTORY_ITEMS; i++)
					{
						// Each entry is escaped and followed by <BR>, and all four go in a single
						// push call.
						sbContent.append(escapeText(history.get(i)));
						sbContent.append("<BR>");
					}
					sbContent.append(jsFunPost);
					echo(sbContent.toString());
				}
				else
				{	
					try
					{    
						// Waits 50 ms between checks while the queue is empty.
						Thread.sleep(50);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				
			}
			
        }
        catch (Exception e)
        {
			try
			{
				// Echoing the error can fail too if the output is broken, hence the inner catch.
				echo(jsFunPre + "Exception: " + escapeText(InterfaceClientServer.exceptionDetails(e)) + jsFunPost);
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
			
        }
    }
	
	 void streamData(String data)
	 {
		queue.add(data);
	 }

	// Encodes text for display as HTML inside a single-quoted JavaScript string
	private static String escapeText(String s)
	{
		if (s == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray())
		{
			switch (c)
			{
				// Markup and quote characters become HTML entities, and line breaks become
				// JavaScript escapes, so text cannot end the string literal or the script tag.
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case '\\': sb.append("&#92;"); break;
				case '\r': sb.append("\\r"); break;
				case '\n': sb.append("\\n"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	 // Utility method to write a String to output
	public void echo(String dStr) throws Exception
	{
			// Uses the platform default charset. The flush sends each fragment to the browser at
			// once.
			output.write(dStr.getBytes());
			output.write(CRLF.getBytes());
			output.flush();
	}
}
