/*
 * Replays recorded claim transactions against a socket server and sorts its replies against the
 * replies stored with them. The constructor reads messagebroker.properties and a comma list of TQ
 * values, opens the report writers and the Sybase connections, and then starts the thread, whose
 * run loop calls readInput without end. readInput fetches one row from MHG whose errCode is not
 * '005', sends its clm_input through submitToESB, passes both replies to compare, and then marks
 * or deletes that row so it is not fetched again. compare strips configured tags before comparing,
 * writes results to the output table or to the error, discrepancy and proof files, and removes
 * matched TQ values from the shared tqs list, rewriting the list file after each removal.
 */
package MelvaRo.Test;

import MelvaRo.Utils.TimingInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Set-up and the work loop share one Thread subclass, and construction alone starts the loop, so
 * callers must not call start() a second time.
 */
public class TestESBServerWithJBAuditData extends Thread{
	Connection outputConnection;
	Connection inputConnection;
	TCPIPClient tcpipClient = null;
	Properties properties = new Properties();
	/**
	 * TQ values still awaited, loaded from the tqFileLocation file; compare removes matched
	 * entries and writes the remainder back to that file.
	 */
	ArrayList tqs = new ArrayList();
	/**
	 * Element names that removeTags strips from both replies before they are compared.
	 */
	String[] excludeTags;
	/**
	 * A clm_input containing any of these substrings is never submitted.
	 */
	String[] excludeTransactionTags;
	Socket socket;

	String inputServer;

	int inputPort;

	String driverName;

	String serverName;

	String portNumber;

	String inputDatabaseServerName;

	String inputDatabasePortNumber;

	String inputUsername;

	String inputPassword;

	String inputDatabaseName;

	String inputTable;

	String outputDatabaseServerName;

	String outputDatabasePortNumber;

	String outputUsername;

	String outputPassword;

	String outputTable;

	String outputDatabaseName;

	PrintWriter errorOut;
	PrintWriter discrepancyOut;
	PrintWriter proofOut;
	PrintWriter tqOut;

	String command;
	/**
	 * Chooses which outcome compare treats as reportable: true sends equal replies to its first
	 * branch, false sends differing ones there.
	 */
	boolean match = false;
	boolean useSocket = true;
	/**
	 * When true, results go to the PrintWriters; when false, they go to outputTable through
	 * outputConnection, which is opened only in that case.
	 */
	boolean useFile = true;
	/**
	 * Selects whether a processed row is deleted from MHG or marked with errCode '005'.
	 */
	boolean deleteRecords = false;
	String errorMessages[];
	/**
	 * Format of the otrxDt column written by insertRecord, with second precision.
	 */
	protected SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	int count = 0;
	/**
	 * Start time in milliseconds, set once by main.
	 */
	public static long time1 = -1;
	/**
	 * Static, so it is shared across instances; submitToESB passes it each round-trip duration.
	 */
	static TimingInfo timingInfo = new TimingInfo();
	static final Logger logger = Logger.getLogger(TestESBServerWithJBAuditData.class);

	/**
	 * <p>Constructor for TestESBServerWithJBAuditData object.</p>
	 *
	 * @param errorMessages a {@link java.lang.String} object.
	 * @throws java.lang.Exception if any.
	 */
	TestESBServerWithJBAuditData(String... errorMessages) throws Exception {
		super();
		try{
			// The file is read from the working directory; an IOException here, or while reading
			// the TQ file or creating a writer, reaches the caller before any database work
			// starts.
			properties.load(new FileInputStream("messagebroker.properties"));
			StringBuffer sb = new StringBuffer();
			// Lines of the TQ file are joined without separators, so "A,B" followed by a line "C"
			// yields tokens A and BC; values must be separated by commas, not line breaks.
			BufferedReader br = new BufferedReader(new FileReader(new File(properties.getProperty("tqFileLocation"))));
			String strLine;
			while ((strLine = br.readLine()) != null) {
				sb.append(strLine);
			}
			br.close();
			// countTokens sizes the array exactly, so "x,y" gives two entries; StringTokenizer
			// skips empty tokens between adjacent commas.
			StringTokenizer stet = new StringTokenizer(properties.getProperty("excludeTags"),",");
			int i=0;
			excludeTags = new String[stet.countTokens()];
			while(stet.hasMoreTokens()){
				excludeTags[i] = stet.nextToken();
				i++;
			}
			StringTokenizer stett = new StringTokenizer(properties.getProperty("excludeTransactionTags"),",");
			int j=0;
			excludeTransactionTags = new String[stett.countTokens()];
			while(stett.hasMoreTokens()){
				excludeTransactionTags[j] = stett.nextToken();
				j++;
			}
			StringTokenizer sttqf = new StringTokenizer(sb.toString(),",");
			while(sttqf.hasMoreTokens()){
				tqs.add(sttqf.nextToken());
			}
			driverName = properties.getProperty("driverName");
			serverName = properties.getProperty("serverName");
			portNumber = properties.getProperty("portNumber");
			inputDatabaseServerName = properties.getProperty("inputDatabaseServerName");
			inputDatabasePortNumber = properties.getProperty("inputDatabasePortNumber");
			inputUsername = properties.getProperty("inputUsername");
			inputPassword = properties.getProperty("inputPassword");
			inputDatabaseName = properties.getProperty("inputDatabaseName");
			inputTable = properties.getProperty("inputTable");
			outputDatabaseServerName = properties.getProperty("outputDatabaseServerName");
			outputDatabasePortNumber = properties.getProperty("outputDatabasePortNumber");
			outputUsername = properties.getProperty("outputUsername");
			outputPassword = properties.getProperty("outputPassword");
			outputTable = properties.getProperty("outputTable");
			outputDatabaseName = properties.getProperty("outputDatabaseName");
			// Each FileWriter overwrites its file, so earlier reports are replaced on every start;
			// the writers stay open for the life of the object.
			errorOut = new PrintWriter(new BufferedWriter(new FileWriter(properties.getProperty("errorFileLocation"))));
			discrepancyOut = new PrintWriter(new BufferedWriter(new FileWriter(properties.getProperty("discrepancyFileLocation"))));
			proofOut = new PrintWriter(new BufferedWriter(new FileWriter(properties.getProperty("proofFileLocation"))));
			// Boolean.parseBoolean yields false for a missing value or anything other than "true",
			// which overrides the field initialisers.
			useSocket = Boolean.parseBoolean(properties.getProperty("useSocket"));
			match = Boolean.parseBoolean(properties.getProperty("match"));
			useFile = Boolean.parseBoolean(properties.getProperty("useFile"));
			deleteRecords = Boolean.parseBoolean(properties.getProperty("deleteRecords"));
		}catch(IOException e){
			throw e;
		}
		try {
			// The driver class is instantiated reflectively and registered; each failure is logged
			// with its cause and rethrown, so construction aborts.
			DriverManager.registerDriver((Driver) Class.forName(driverName).newInstance());
		} catch (ClassNotFoundException e) {
			logger.error(new Date() + ":  Unable to locate " + driverName + ": " + e.getMessage());
			throw e;
		} catch (InstantiationException e) {
			logger.error(new Date() + ":  Unable to instantiate " + driverName + ": " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			logger.error(new Date() + ":  Access violation using " + driverName + ": " + e.getMessage());
			throw e;
		} catch (SQLException e) {
			logger.error(new Date() + ":  Unable to register " + driverName + ": " + e.getMessage());
			throw e;
		}
		String inputUrl = "jdbc:sybase:Tds:" + inputDatabaseServerName + ":" + inputDatabasePortNumber + "/"
		                  + inputDatabaseName;
		// The output connection is opened only when results go to the database; with useFile true
		// it stays null and insertRecord must not be reached.
		if (!useFile) {
			String outputUrl = "jdbc:sybase:Tds:" + outputDatabaseServerName + ":" + outputDatabasePortNumber + "/"
			                   + outputDatabaseName;
			outputConnection = DriverManager.getConnection(outputUrl, outputUsername, outputPassword);
		}
		inputConnection = DriverManager.getConnection(inputUrl, inputUsername, inputPassword);
		this.errorMessages = errorMessages;

		// The client and every field above are assigned before start(), because run uses them at
		// once on the new thread.
		tcpipClient = new TCPIPClient(serverName, Integer.parseInt(portNumber), -1L);
		start();
	}

	/**
	 * <p>readInput.</p>
	 *
	 * @param column a {@link java.lang.String} object.
	 */
	public synchronized void readInput(String column) {
		System.out.println("\nreadInput" + Thread.currentThread().getName());
		// Rows already marked '005' are excluded, so each update below moves the queue forward;
		// setMaxRows(1) limits each call to a single row.
		String selectSql = "Select * from MHG where errCode != '005'";
		PreparedStatement stmtselect = null;
		try {
			stmtselect = inputConnection.prepareStatement(selectSql);
			stmtselect.setMaxRows(1);

			ResultSet rs = null;

			String clmInput = "";
			String clmOutput = "";
			String claimAuthNo = "";
			long trxTime = 0;

			System.out.println("\nBefore Query");
			rs = stmtselect.executeQuery();

			System.out.println("\nAfter Query");
			while (rs.next()) {
				// A 50 ms pause per row throttles the replay.
				Thread.sleep(50);
				clmInput = StringUtils.replace(rs.getString("clm_input"), "\r\n", "");
				// A null clm_output becomes "", so compare can trim it without a null check.
				clmOutput = StringUtils.defaultString(rs.getString("clm_output")).replace("\r\n", "");
				claimAuthNo = StringUtils.replace(rs.getString("claimAuthNo"), "\r\n", "");
				trxTime = rs.getLong("trxTime");

				boolean processTransaction = true;
				// A match on any excluded tag skips the submit, but the row is still marked or
				// deleted below, so it is not fetched again.
				for(String excludeTransactionTag : excludeTransactionTags){
					if(StringUtils.contains(clmInput, excludeTransactionTag)){
						processTransaction = false;
					}
				}
				if(processTransaction){
					if(clmInput!=null && !clmInput.equals("")){
						long trxStartTime = System.currentTimeMillis();
						// The elapsed time of this call, in ms, reaches compare as esbTime, while
						// trxTime is the time stored with the row.
						String esbOutput = submitToESB(clmInput).replace("\n", "");
						long trxEndTime = System.currentTimeMillis();
						compare(clmInput, clmOutput, esbOutput , claimAuthNo, trxTime, trxEndTime - trxStartTime);
					}
				}
			}
			rs.close();
			stmtselect.close();
			// Uses the claimAuthNo of the last row read; with setMaxRows(1) that is the one row
			// fetched, and if none came back it is still the initial empty string.
			if(deleteRecords){
				deleteRecord(claimAuthNo);
			}else{
				updateRecord(claimAuthNo);
			}
		} catch (SQLException sqle) {
			System.out.println(sqle.getMessage());
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

	}

	/**
	 * <p>updateRecord.</p>
	 *
	 * @param claimAuthNo a {@link java.lang.String} object.
	 * @throws java.lang.Exception if any.
	 */
	public void updateRecord(String claimAuthNo) throws Exception {

		// update record
		System.out.println("\nBefore Update");
		// Setting '005' takes the row out of readInput's select.
		String sqlUpdate = "update MHG set errCode = '005' where claimAuthNo = ?";
		PreparedStatement stmtUpdate = inputConnection.prepareStatement(sqlUpdate);
		stmtUpdate.setString(1, claimAuthNo);
		stmtUpdate.execute();
		stmtUpdate.close();
		System.out.println("\nAfter Update");

	}

	/**
	 * <p>deleteRecord.</p>
	 *
	 * @param claimAuthNo a {@link java.lang.String} object.
	 * @throws java.lang.Exception if any.
	 */
	public void deleteRecord(String claimAuthNo) throws Exception {
		// delete record
		System.out.println("\nBefore Delete");
		// Removes every MHG row with this claimAuthNo from the input database.
		String sqlDelete = "delete MHG where claimAuthNo = ?";
		PreparedStatement stmtDelete = inputConnection.prepareStatement(sqlDelete);
		stmtDelete.setString(1, claimAuthNo);
		stmtDelete.execute();
		stmtDelete.close();
		System.out.println("\nAfter Delete");

	}

	/**
	 * <p>insertRecord.</p>
	 *
	 * @param clmInput a {@link java.lang.String} object.
	 * @param clmOutput a {@link java.lang.String} object.
	 * @param claimAuthNo a {@link java.lang.String} object.
	 * @param trxTime a {@link java.lang.Long} object.
	 * @param esbTime a {@link java.lang.Long} object.
	 * @throws java.lang.Exception if any.
	 */
	public void insertRecord(String clmInput, String clmOutput, String claimAuthNo, Long trxTime, Long esbTime)
	                                                                                                          throws Exception {
		// Writes to MHG in the output database; otrxDt is the write time formatted by timeFormat,
		// dataReadTime the stored trxTime, and dataWriteTime the measured round trip in ms.
		String sqlInsert = "insert into MHG (clm_input,clm_output,otrxDt,claimAuthNo,dataReadTime,dataWriteTime) values(?,?,?,?,?,?)";
		PreparedStatement stmtInsert = outputConnection.prepareStatement(sqlInsert);
		String itrxDt = timeFormat.format(Calendar.getInstance().getTime());
		stmtInsert.setString(1, clmInput);
		stmtInsert.setString(2, clmOutput);
		stmtInsert.setString(3, itrxDt);
		stmtInsert.setString(4, claimAuthNo);
		stmtInsert.setLong(5, trxTime);
		stmtInsert.setLong(6, esbTime);
		stmtInsert.execute();
		stmtInsert.close();
		// Each insert is committed explicitly, one row at a time.
		outputConnection.commit();
	}

	/**
	 * <p>writeRecord.</p>
	 *
	 * @param clmInput a {@link java.lang.String} object.
	 * @param trafOutput a {@link java.lang.String} object.
	 * @param esbOutput a {@link java.lang.String} object.
	 * @param claimAuthNo a {@link java.lang.String} object.
	 * @param trxTime a {@link java.lang.Long} object.
	 * @param esbTime a {@link java.lang.Long} object.
	 * @param out a {@link java.io.PrintWriter} object.
	 * @throws java.lang.Exception if any.
	 */
	public void writeRecord(String clmInput, String trafOutput, String esbOutput, String claimAuthNo, Long trxTime, Long esbTime, PrintWriter out) throws Exception {
		System.out.println("\nBefore Write to File");
		// The same writer collects many records; flush makes each one reach the file at once,
		// while the writer stays open for later calls.
		out.append("New Record - " + claimAuthNo + "\n");
		out.append("\n****************** New Record - " + claimAuthNo + "*******************************\n");
		out.append("Input: " + clmInput);
		out.append("\nTraffic Server Output: " + trxTime + " - " + trafOutput);
		out.append("\nMessage Broker Output: " + esbTime + " - " + esbOutput);
		out.flush();
		System.out.println("\nAfter Write to File");
	}

	/**
	 * <p>writeToExclusionList.</p>
	 *
	 * @param tqs a {@link java.util.ArrayList} object.
	 * @throws java.lang.Exception if any.
	 */
	public void writeToExclusionList(ArrayList tqs) throws Exception {
		logger.info("\nBefore Write to File");
		// Overwrites the TQ file with the remaining entries joined by commas, so [A, B] becomes
		// "A,B"; an empty list leaves an empty file.
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(properties.getProperty("tqFileLocation"))));
		Iterator it = tqs.iterator();
		StringBuffer writeString = new StringBuffer();
		boolean first = true;
		while(it.hasNext()){
			// The first flag keeps a leading comma out of the joined string.
			if(first){
				first = false;
				writeString.append(it.next().toString());
			}else{
				writeString.append("," + it.next());
			}
		}
		logger.info(writeString.toString());
		out.write(writeString.toString());
		out.flush();
		out.close();
		System.out.println("\nAfter Write to File");
	}

	/**
	 * <p>submitToESB.</p>
	 *
	 * @param command a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	public String submitToESB(String command) {
		System.out.println("\nBefore SubmitToESB");

		long t1 = System.currentTimeMillis();
		long t2 = System.currentTimeMillis();
		String response = "";
		try {
			// t1 is taken again here so the measured time covers only the client call.
			t1 = System.currentTimeMillis();

			System.out.println("TRANSACTION: " + command + "\n" + tcpipClient.toString());

			// The reply bytes returned for command are decoded below with the platform default
			// charset.
			byte[] dataRead = tcpipClient.doHP_XML_RPC(command);
			System.out.println("\nAfter TcpipClient Read");

			// Record the round-trip time
			t2 = System.currentTimeMillis();
			timingInfo.setTimes(t2 - t1);
			response = new String(dataRead).replace("\n", "");
			System.out.println("RESPONSE: " + response);

		} catch (Exception e) {
			// On any failure the response stays "", which compare then treats like any other
			// reply.
			e.printStackTrace();
			System.out.println(e.toString());
		} finally {
			// Short pause after each transaction
			try {
				// A 10 ms pause follows every call, whether it failed or not.
				Thread.sleep(10);
			} catch (Exception e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
			}

		}


		return response;
	}

	/**
	 * <p>compare.</p>
	 *
	 * @param clmInput a {@link java.lang.String} object.
	 * @param trafOutput a {@link java.lang.String} object.
	 * @param esbOutput a {@link java.lang.String} object.
	 * @param claimAuthNo a {@link java.lang.String} object.
	 * @param trxTime a {@link java.lang.Long} object.
	 * @param esbTime a {@link java.lang.Long} object.
	 */
	public void compare(String clmInput, String trafOutput, String esbOutput, String claimAuthNo, Long trxTime, Long esbTime) {

		try {
			logger.info("\nCompare ");
			// Both replies are trimmed and stripped of excludeTags before equals, and the result
			// is tested against match. For example, with match true the pair "<r>1</r>" and
			// "<r>1</r>" enters this branch; with match false the same pair goes to the else
			// branch.
			if (match == removeTags(esbOutput.trim()).equals(removeTags(trafOutput.trim()))) {
				boolean error = false;
				// A reply containing "CDATA[" is filed as an error instead of a discrepancy.
				if(StringUtils.contains(esbOutput, "CDATA[")){
					error = true;
				}
				if (!useFile) {
					System.out.println("\n NOT USE FILE");
					// In database mode both stripped replies are stored together, joined by a
					// newline, and no TQ handling takes place.
					insertRecord(clmInput, removeTags(trafOutput)+"\n"+removeTags(esbOutput), claimAuthNo, trxTime, esbTime);
				} else {
					if(error){
						writeRecord(clmInput, removeTags(trafOutput), removeTags(esbOutput), claimAuthNo, trxTime, esbTime, errorOut);
					}else{
						// First TQ-FUNCTION value in clmInput; null when either tag is missing.
						String tq = extractTagValue(clmInput,"TQ-FUNCTION");
						logger.debug("\nTQ value: " + tq);
						if(tq == null || tq.equalsIgnoreCase("")){
						}else{
							Iterator tqIt = tqs.iterator();
							String arrayTQ;
							while(tqIt.hasNext()){
								arrayTQ = (String)tqIt.next();
								logger.debug("\nTQ value: " + arrayTQ + " = " + tq);
								// Here the comparison ignores case and surrounding spaces; the
								// else branch below ignores only case.
								if(arrayTQ.trim().equalsIgnoreCase((tq.trim()))){
									logger.info("\nTQ EQUALS: "+tq);
									writeRecord(clmInput, removeTags(trafOutput), removeTags(esbOutput), claimAuthNo, trxTime, esbTime, proofOut);
									logger.info("\n\n\n\n\n\n\n\n\n\n\nREMOVED from array "+arrayTQ);
									System.out.println("\n\n\n\n\n\n\n\n\n\n\nREMOVED from array "+arrayTQ);
									Thread.sleep(4000);
									// The removal is followed by break, so the iterator is not
									// advanced after the list has changed.
									tqs.remove(arrayTQ);
									writeToExclusionList(tqs);
									break;
								}
							}
						}
						// Every reportable reply not filed as an error reaches the discrepancy
						// file, whether or not a TQ value matched first.
						writeRecord(clmInput, removeTags(trafOutput), removeTags(esbOutput), claimAuthNo, trxTime, esbTime, discrepancyOut);
					}
				}
			} else {
				// Replies outside the reportable outcome are written, to the proof file only, when
				// their TQ-FUNCTION value is still in tqs.
				String tq = extractTagValue(clmInput,"TQ-FUNCTION");
				logger.debug("\nTQ value: " + tq);
				if(tq == null || tq.equalsIgnoreCase("")){
				}else{
					Iterator tqIt = tqs.iterator();
					String arrayTQ;
					while(tqIt.hasNext()){
						arrayTQ = (String)tqIt.next();
						logger.debug("\nTQ value: " + arrayTQ + " = " + tq);
						if(arrayTQ.equalsIgnoreCase((tq))){
							logger.info("\nTQ EQUALS: "+tq);
							writeRecord(clmInput, removeTags(trafOutput), removeTags(esbOutput), claimAuthNo, trxTime, esbTime, proofOut);
							logger.info("\n\n\n\n\n\n\n\n\n\n\nREMOVED from array "+arrayTQ);
							System.out.println("\n\n\n\n\n\n\n\n\n\n\nREMOVED from array "+arrayTQ);
							Thread.sleep(4000);
							tqs.remove(arrayTQ);
							writeToExclusionList(tqs);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			// Exceptions, including file and database errors, are printed here and do not reach
			// readInput.
			e.printStackTrace();
		}

	}

	/**
	 * <p>removeTags.</p>
	 *
	 * @param string a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	public String removeTags(String string) {
		// Drops the UTF-8 XML declaration so it cannot cause a mismatch by itself.
		if (string.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
			string = string.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
		}
		// Only names found in the string reach removeTag, each once, so only the first element of
		// each name is removed.
		for (String excludeTag : excludeTags) {
			if (string.contains(excludeTag)) {
				string = removeTag(string, excludeTag);
			}
		}
		return string;
	}

	/**
	 * <p>removeTag.</p>
	 *
	 * @param string a {@link java.lang.String} object.
	 * @param tag a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	public String removeTag(String string, String tag) {
		String tagBegin = "<" + tag + ">";
		String tagEnd = "</" + tag + ">";
		// Keeps the text before the first opening tag and after the first closing tag, so
		// "<a><X>1</X><b/></a>" with tag X gives "<a><b/></a>".
		String stringValue1 = StringUtils.substring(string, 0, StringUtils.indexOf(string, tagBegin));
		String stringValue2 = StringUtils.substring(string, StringUtils.indexOf(string, tagEnd) + tagEnd.length(),
		                                            string.length());
		return stringValue1 + stringValue2;
	}

	/**
	 * <p>extractTagValue.</p>
	 *
	 * @param string a {@link java.lang.String} object.
	 * @param tag a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	public String extractTagValue(String string, String tag) {
		String tagBegin = "<" + tag + ">";
		String tagEnd = "</" + tag + ">";
		// "<TQ-FUNCTION>A1</TQ-FUNCTION>" gives "A1"; the first pair wins, and a missing tag gives
		// null.
		return StringUtils.substringBetween(string, tagBegin, tagEnd);
	}

	/** {@inheritDoc} */
	@Override
	public void run() {
		// There is no exit condition; readInput catches its own exceptions, so a failing row does
		// not end the loop.
		while (true) {
			readInput(null);
		}

	}

	/**
	 * <p>main.</p>
	 *
	 * @param args an array of {@link java.lang.String} objects.
	 * @throws java.lang.Exception if any.
	 */
	public static void main(String[] args) throws Exception {
		// log4j is configured before construction so the constructor's error logging has its
		// appenders.
		PropertyConfigurator.configure("logConfigfile.lcf");
		time1 = System.currentTimeMillis();
		// The constructor starts the worker thread; main then returns while that non-daemon thread
		// keeps the process running, and the strings are stored in errorMessages.
		TestESBServerWithJBAuditData multiClientTest = new TestESBServerWithJBAuditData("javax.naming.NameNotFoundException: remote not bound", "No service named",
		                                               "An XML parsing error has occurred while parsing the XML document");
	}
}
