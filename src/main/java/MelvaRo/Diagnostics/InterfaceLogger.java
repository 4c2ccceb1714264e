/*
 * Runs one writer thread per logger that drains queued transaction and header pairs into a file
 * for each day. Any thread can enqueue with addMessage. run polls the queue, copies each pair into
 * iTrans and iHeader, then calls the subclass's writeLogRecord, which reads those fields and
 * writes through fw. openLog and closeLog wrap each day's file in outputHeader and outputTrailer,
 * and closeLog renames the finished file. The constructor reads the config before start, because
 * openLog uses the directory it sets.
 */
package MelvaRo.Diagnostics;

import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.InterfaceClient.InterfaceTransaction;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the transaction loggers. The switch queues each finished transaction with
 * addMessage; the logger's thread writes it to the day's file LOGFILE_DIR/log<yyyyMMdd>.bus,
 * which is renamed to .log when the date changes. The directory is the logDir attribute
 * of the config's logger element.
 */
public abstract class InterfaceLogger extends Thread
{
	static final Logger logger = Logger.getLogger(InterfaceLogger.class);

	/**
	 * Static, so every logger shares one value and the last logDir parsed by any constructor wins;
	 * it is read each time a file is opened.
	 */
	public static String LOGFILE_DIR = "logs";

	protected Writer fw = null;
	protected Calendar startLogTime = null;
	protected InterfaceTransaction iTrans = null;
	protected InterfaceHeader iHeader = null;

	private final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();
	private final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd");
	private File logFile = null;

	public InterfaceLogger(String configFile) throws Exception
	{
		SAXParserFactory.newInstance().newSAXParser().parse(new File(configFile), new DefaultHandler()
		{
			@Override
			public void startElement(String uri, String lname, String qname, Attributes attr)
			{
				if (qname.equals("logger") && attr.getValue("logDir") != null)
					LOGFILE_DIR = attr.getValue("logDir");
				// SAX calls this for every element while the constructor runs, which is before
				// subclass field initialisers, so overrides cannot rely on their own fields being
				// set yet.
				extraStartElement(uri, lname, qname, attr);
			}
		});
	}

	protected void extraStartElement(String uri, String lname, String qname, Attributes attr)
	{
	}

	protected abstract void writeLogRecord() throws IOException;

	public abstract String outputHeader();

	public abstract String outputTrailer();

	protected void writeTrailerEvent() throws Exception
	{
	}

	protected File createLogDir()
	{
		File dir = new File(LOGFILE_DIR);
		dir.mkdirs();
		return dir;
	}

	public void addMessage(InterfaceTransaction iTrans, InterfaceHeader iHeader)
	{
		queue.add(new Object[] { iTrans, iHeader });
	}

	private void openLog() throws IOException
	{
		startLogTime = Calendar.getInstance();
		logFile = new File(createLogDir(), "log" + fileDateFormat.format(startLogTime.getTime()) + ".bus");
		// Appending means a file reopened on the same day keeps its earlier records, with a second
		// header written after them.
		fw = new FileWriter(logFile, true);
		String header = outputHeader();
		if (header != null)
			fw.write(header);
		fw.flush();
	}

	private void closeLog() throws Exception
	{
		String trailer = outputTrailer();
		if (trailer != null)
			fw.write(trailer);
		writeTrailerEvent();
		fw.close();
		String name = logFile.getPath();
		// Cuts the four-character .bus suffix, so log<yyyyMMdd>.bus becomes log<yyyyMMdd>.log.
		logFile.renameTo(new File(name.substring(0, name.length() - 4) + ".log"));
	}

	@Override
	public void run()
	{
		// A default name such as Thread-3 becomes the subclass's class name followed by -3.
		setName(getName().replace("Thread", getClass().getName()));
		try
		{
			openLog();
			while (true)
			{
				// The one-second timeout lets the date check below run even when nothing arrives,
				// so the file still rolls over soon after midnight.
				Object[] message = queue.poll(1, TimeUnit.SECONDS);
				if (!fileDateFormat.format(Calendar.getInstance().getTime()).equals(fileDateFormat.format(startLogTime.getTime())))
				{
					closeLog();
					openLog();
				}
				if (message == null)
					continue;
				iTrans = (InterfaceTransaction) message[0];
				iHeader = (InterfaceHeader) message[1];
				try
				{
					writeLogRecord();
					fw.flush();
				}
				catch (Exception e)
				{
					// A failed record is logged and skipped, and the loop goes on with the next
					// message.
					logger.error(InterfaceClientServer.exceptionDetails(e), e);
				}
			}
		}
		catch (Exception e)
		{
			// Errors from opening or closing a file, or an interrupt while polling, end the loop
			// and the thread.
			logger.fatal("Transaction logger stopped: " + InterfaceClientServer.exceptionDetails(e), e);
		}
	}
}
