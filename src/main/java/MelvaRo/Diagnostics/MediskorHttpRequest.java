/*
 * Renders Mediskor transaction log records as HTML tables and can resend logged claims.
 * processRequest stores the query parameters and calls processTrans, which picks a dated log file
 * and collects matching lines through getRecord. getRecord filters lines by key type, transaction
 * type, member, reference and unique number. It returns each match with its 28-character key moved
 * from the front to the end. Depending on func, records are then listed with drill-down links
 * (select), shown from their output lines (output), or sent to a local TCP service with the
 * replies shown (submit). The filter values and parsed key parts live in instance fields that
 * these methods share and overwrite.
 */
package MelvaRo.Diagnostics;

import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.Mediscor.TCPIPClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/* ==============================================================================
 * MedisKorHttpRequest
 * Program displays medisKor records in readable format
 * It supports featuresto resubmit claims to mediscor
 * Views output records
 *=============================================================================
 */

class MediskorHttpRequest implements InterfaceHttpRequest {

    /**
     * Line terminator that echo adds after every write and that ends each header and table cell
     * built here.
     */
    static final String CRLF = "\r\n";

    OutputStream output = null;
    StringBuffer sbContent = new StringBuffer();
    java.util.Map<String, List<String>> qParms = null;
    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
    String fileExtention = "";
    /**
     * Extension of the file for the current day, read when no date parameter is given; an explicit
     * date reads the .log file instead.
     */
    static String BUSY_EXTENTION = ".bus";
    static String COMPLETED_EXTENTION = ".log";
    static int KEY_LEN = 3;
    byte[] key_area = new byte[KEY_LEN];
    static int INPUT_REC_LEN = 216;
    byte[] rec_area = new byte[INPUT_REC_LEN];

    /**
     * Key type prefixes of the two lines written per transaction: 03 marks the input record and 04
     * the output record, the same values MediskorLogger writes.
     */
    static String INPUT_KEY_VAL = "03 ";
    static String OUTPUT_KEY_VAL = "04 ";

    /**
     * getRecord sets this to false once a record matching the requested unique number is found,
     * which stops the read loop in processTrans after that record.
     */
    boolean continueProcess = true;

    /**
     * Parts of the most recently parsed key, refreshed by setKey; getRecord and
     * diplayInputRecordRow both overwrite them, so they reflect only the line being handled at
     * that moment.
     */
    String keyType = null;
    String keyUniqueNo = null;
    String keyDate = null;
    String keyTime = null;

    /**
     * Character ranges of the 28-character key that starts each log line: 3 type characters, 9 for
     * the unique number, 8 for the yyyyMMdd date and 8 for the time, with end offsets exclusive.
     */
    private static int KEY_TYPE_START = 0;
    private static int KEY_TYPE_END = 3;
    private static int KEY_UNIQUE_NO_START = 3;
    private static int KEY_UNIQUE_NO_END = 12;
    private static int KEY_DATE_START = 12;
    private static int KEY_DATE_END = 20;
    private static int KEY_TIME_START = 20;
    private static int KEY_TIME_END = 28;
    private static int KEY_STRING_LEN = KEY_TIME_END;

    /**
     * Request filters read in processTrans; date holds the resolved file date, while iDate keeps
     * the raw parameter so that links and hidden fields repeat what was sent.
     */
    String memberNo = null;
    String medRef = null;
    String date = null;
    String trxType = null;
    String medFunc = null;
    String qUnique = null;
    String iDate = null;


    public String getTitle() {
        return "Mediskor Transaction Processor";
    }

    public String getStyleSheet() {
        return null;
    }

    public MediskorHttpRequest(OutputStream output) {
        this.output = output;
    }



    /**
     * Any failure in processTrans, including the disabled-submit and invalid-date cases, is
     * written to the page as escaped text rather than thrown, and the back link is written in
     * every case.
     */
    public void processRequest(String fileName, String queryString, java.util.Map<String, List<String>> queryParms) throws Exception {
        qParms = queryParms;
        try {
            processTrans();
        } catch (Exception e) {
            echo(escapeHtml(e.getMessage()));
            e.printStackTrace();
        }
        echo("<br>");
        echo("<a href='default.htm'>back</a>");
    }


    /**
     * getQueryString returns an empty string for missing parameters, so trim never receives null;
     * an empty value means that filter is not applied.
     */
    private void processTrans() throws Exception {
        // get input parameters
        memberNo = getQueryString("member").trim();
        medRef = getQueryString("medref").trim();
        iDate = getQueryString("date").trim();
        trxType = getQueryString("trxtype").trim();
        medFunc = getQueryString("func").trim().toLowerCase();
        qUnique = getQueryString("unique").trim();
        // Submission is refused before any file is opened unless
        // InterfaceClientServer.enableHttpSumit is set.
        if (medFunc.equals("submit") && !InterfaceClientServer.enableHttpSumit)
            throw new Exception("Submit not enabled (httpServer enableHttpSumit)");


        // Transaction type A accepts every type in getRecord; any other value must equal character
        // 155 of the record data.
        if (trxType.equals(""))
            trxType = "A";

        fileExtention = COMPLETED_EXTENTION;
        BufferedReader bis = null;
        // Without a date, today's date formatted as yyyyMMdd and the .bus extension select the
        // file still being written.
        if (iDate.equals("")) {
            date = dateFormatter.format(Calendar.getInstance().getTime());
            fileExtention = BUSY_EXTENTION;
        } else
            date = iDate;
        // Rejects a date that contains a path separator, because File.getName then returns only
        // the last part and differs from the whole value.
        if (!new File(date).getName().equals(date))
            throw new Exception("Invalid date " + date);

        // The name is log + date + extension, for example log12345678.log for date 12345678; it is
        // looked for in the log directory first and then in its archive subdirectory.
        String logFileName = InterfaceLogger.LOGFILE_DIR + File.separator + "log" + date + fileExtention;
        File fl = new File(logFileName);
        if (!fl.exists() ) {
             logFileName = InterfaceLogger.LOGFILE_DIR + File.separator + "archive" + File.separator + "log" + date + fileExtention;
             fl = new File(logFileName);
        }
        // When neither location has the file, the reported path is the archive one.
        try {
            bis = new BufferedReader(new FileReader(fl));
        } catch (IOException ioe) {
            throw new Exception("Invalid file name " + fl.getAbsoluteFile(), ioe);
        }

        continueProcess = true;
        String rec = null;
        // For select, a form carrying the current filters as hidden fields is written first; its
        // output button appears only once a unique number is chosen, since getRecord matches
        // output lines only by that number.
        if (medFunc.equals("select")) {
            // display the form with the button which allows view of the output records
            echo("<p><form action='medis.dsp' method='GET'>");
            if (!qUnique.equals(""))
                echo("click output to view claim output ");
            echo("<input type='hidden' name ='member' value='" + escapeHtml(memberNo) + "'/>");
            echo("<input type='hidden' name ='medref' value='" + escapeHtml(medRef) + "'/>");
            echo("<input type='hidden' name ='date' value='" + escapeHtml(iDate) + "'/>");
            echo("<input type='hidden' name ='trxtype' value='" + escapeHtml(trxType) + "'/>");
            echo("<input type='hidden' name ='unique'  value='" + escapeHtml(qUnique) + "'/>");
            if (!qUnique.equals(""))
                echo("<input type='submit' name ='func' value='output'/>");
            echo("</form></p>");
            // display column headings
            writeTableHeader();
            diplayInputRecordHeader();
        }
        // func output reads the 04 lines, and every other func reads the 03 input lines.
        String outputType = null;
        if (medFunc.equals("output"))
            outputType = OUTPUT_KEY_VAL;
        else
            outputType = INPUT_KEY_VAL;

        TCPIPClient tcpipClient = null;

        // The client is created only for submit, which is the only func that reads input records
        // and also enters the sending branch below.
        if (medFunc.equals("submit"))
            tcpipClient = new TCPIPClient("127.0.0.1", 20000, -1L);

        List<String> transactions = new ArrayList<String>();
        continueProcess = true;
        try {
            // All matching records are read into memory and the file is closed before any sending
            // or rendering; flushing on each record pushes the page text already written while the
            // file is scanned.
            while (continueProcess && ((rec = getRecord(bis, outputType)) != null)) {
                transactions.add(rec);
                rec = null;
                output.flush();
            }
        } finally {
            bis.close();
        }
        // select adds one row per record to the single table opened above, while submit and output
        // write a separate table per record.
        for (int i = 0; i < transactions.size(); i++) {
            if (medFunc.equals("submit") || medFunc.equals("output")) {
                writeTableHeader();
                StringBuffer trx = new StringBuffer(transactions.get(i));
                String outTrx = null;
                try {
                    if (outputType.equals(INPUT_KEY_VAL)) {
                        // Overwrites the 9 characters at positions 1 to 9 of the input data with
                        // NEWMED and three spaces, keeping the record length, before the record is
                        // sent.
                        trx.replace(1, 10, "NEWMED   ");
                        // Only the first 216 characters are sent, which leaves out the key that
                        // getRecord appended after the data.
                        outTrx = new String(tcpipClient.doHP_XML_RPC(trx.substring(0, INPUT_REC_LEN), "MB."));
                    } else {
                        // Output data is cut to 105 characters, the end of the last field
                        // diplayOutputRecordRow reads (65 + 40).
                        outTrx = trx.substring(0, 105);
                    }
                    diplayOutputRecordHeader();
                    diplayOutputRecordRow(outTrx);
                } catch (Exception e) {
                    e.printStackTrace();
                    echo("<tr><td>error</td><td>" + e.getMessage() + "</td></tr>");
                }
                writeTableFooter();
                echo("<br>");
            }
            if (medFunc.equals("select"))
                diplayInputRecordRow(transactions.get(i));
        }
        if (medFunc.equals("select"))
            writeTableFooter();
    }

    private void writeTableHeader() throws Exception {
        echo("<table bordercolor='#aabbcc' cellspacing='0' border='1' nowrap>");
    }

    private void writeTableFooter() throws Exception {
        echo("</table>");
    }

    private void diplayInputRecordHeader() throws Exception {
        // .. BUILD header
        StringBuffer buf = new StringBuffer();
        buf.append("<tr>");
        buf.append("<th>Source</th>" + CRLF);
        buf.append("<th>Date</th>" + CRLF);
        buf.append("<th>Time</th>" + CRLF);
        buf.append("<th>RAMS No</th>" + CRLF);
        buf.append("<th>Member No</th>" + CRLF);
        buf.append("<th>Member Name</th>" + CRLF);
        buf.append("<th>Dep</th>" + CRLF);
        buf.append("<th>Patien Name</th>" + CRLF);
        buf.append("<th>DOB</th>" + CRLF);
        buf.append("<th>Sex </th>" + CRLF);
        buf.append("<th>Doctor No</th>" + CRLF);
        buf.append("<th>Dispense Date</th>" + CRLF);
        buf.append("<th>Precription No</th>" + CRLF);
        buf.append("<th>PBM RX Claims-no</th>" + CRLF);
        buf.append("<th>Nappi</th>" + CRLF);
        buf.append("<th>Type</th>" + CRLF);
        buf.append("<th>Tariff</th>" + CRLF);
        buf.append("<th>Nett</th>" + CRLF);
        buf.append("<th>Levy</th>" + CRLF);
        buf.append("<th>MMAP</th>" + CRLF);
        buf.append("<th>Fee</th>" + CRLF);
        buf.append("<th>Vat</th>" + CRLF);
        buf.append("<th>Gross</th>" + CRLF);
        buf.append("<th>Dis cnt</th>" + CRLF);
        buf.append("</tr>");
        // .. write buffer to output
        echo(buf.toString());
    }

    /**
     * Expects getRecord's form of 216 data characters followed by the 28-character key. The key is
     * parsed again so that the date, time and unique number belong to this row, not to the last
     * line read. A shorter record makes sub throw StringIndexOutOfBoundsException.
     */
    private void diplayInputRecordRow(String inRec) throws Exception {
        StringBuffer buf = new StringBuffer();
        setKey(inRec.substring(INPUT_REC_LEN, INPUT_REC_LEN + KEY_STRING_LEN));
        buf.append("<tr>");
        buf.append("<td>" + sub(inRec, 1, 9) + "</td>" + CRLF);

        buf.append("<td>" + formatDate(keyDate) + "</td>" + CRLF);
        buf.append("<td>" + formatTime(keyTime) + "</td>" + CRLF);

        buf.append("<td>" + sub(inRec, 40, 7) + "</td>" + CRLF);
        // add reference link to function
        buf.append("<td>" + "<a href='medis.dsp?unique=" + keyUniqueNo + "&member=" + escapeHtml(memberNo) + "&medref=" + escapeHtml(medRef) + "&date=" + escapeHtml(iDate) + "&trxtype=" + escapeHtml(trxType) + "&func=select'>" + sub(inRec, 47, 15) + "</a></td>" + CRLF);
        buf.append("<td nowrap>" + sub(inRec, 62, 20) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 82, 3) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 85, 15) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 100, 8) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 108, 1) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 109, 7) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 116, 8) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 124, 7) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 131, 11) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 145, 6) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 155, 1) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 156, 1) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 162, 6) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 168, 6) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 174, 6) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 180, 6) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 186, 6) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 192, 6) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 198, 6) + "</td>" + CRLF);
        buf.append("</tr>");
        // .. write buffer to output
        echo(buf.toString());
    }
    /**
     * Splits an 8-character yyyyMMdd value with slashes; for example, 12345678 becomes 1234/56/78.
     */
    private String formatDate(String disDate){
        return(disDate.substring(0,4) + "/" + disDate.substring(4,6) + "/" + disDate.substring(6)) ;
    }
       /**
        * Splits the 8-character time field into pairs; for example, 12345678 becomes 12:34:56:78,
        * and the last pair comes from the logger's timestamp cut to 16 characters.
        */
       private String formatTime(String disTime){
        return(disTime.substring(0,2) + ":" + disTime.substring(2,4) + ":" + disTime.substring(4,6) +":"+ disTime.substring(6)) ;
    }

    private void diplayOutputRecordHeader() throws Exception {
        StringBuffer buf = new StringBuffer();
        buf.append("<tr>");
        buf.append("<th>BM RX Claims-no</th>" + CRLF);
        buf.append("<th>MA Reference </th>" + CRLF);
        buf.append("<th>Indicator</th>" + CRLF);
        buf.append("<th>Rejected  Code</th>" + CRLF);
        buf.append("<th>Scheme Pay Amt</th>" + CRLF);
        buf.append("<th>Benefit Exceeded</th>" + CRLF);
        buf.append("<th>Message</th>" + CRLF);
        buf.append("</tr>");
        // .. write buffer to output
        echo(buf.toString());
    }

    private void diplayOutputRecordRow(String inRec) throws Exception {
        StringBuffer buf = new StringBuffer();
        buf.append("<tr>");
        buf.append("<td>" + sub(inRec, 1, 11) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 15, 14) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 29, 1) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 30, 2) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 52, 6) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 58, 6) + "</td>" + CRLF);
        buf.append("<td>" + sub(inRec, 65, 40) + "</td>" + CRLF);
        buf.append("</tr>");
        // .. write buffer to output
        echo(buf.toString());
    }

    /**
     * Returns len characters from zero-based pos and throws StringIndexOutOfBoundsException when
     * the record is too short.
     */
    private String sub(String rec, int pos, int len) {
        return rec.substring(pos, pos + len);
    }

    // escape request values before they are written into HTML text or attributes
    static String escapeHtml(String value) {
        // Ampersands are replaced first so the entities added for the other characters are not
        // escaped again; for example, a<b becomes a&lt;b, not a&amp;lt;b.
        if (value == null)
            return null;
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    /**
     * key must hold at least 28 characters; the four fields it fills are read by getRecord and by
     * the display code.
     */
    private void setKey(String key){
        keyType =  key.substring(KEY_TYPE_START, KEY_TYPE_END);
        keyUniqueNo =  key.substring(KEY_UNIQUE_NO_START, KEY_UNIQUE_NO_END);
        keyDate =  key.substring(KEY_DATE_START, KEY_DATE_END);
        keyTime =  key.substring(KEY_TIME_START, KEY_TIME_END);
    }

    /**
     * Reads lines until one matches and returns its data followed by its key, or null at end of
     * file. The reader keeps its position, so repeated calls return successive matches. Every line
     * must be at least 28 characters long, or substring throws.
     */
    private String getRecord(BufferedReader bis, String inputKey) throws Exception {
        StringBuffer sb = new StringBuffer();
        String inLine = null;
        // .. Keep looping till match is found
        boolean foundData = false;
        while ((inLine = bis.readLine()) != null) {
           foundData = false;
           String key = inLine.substring(0, KEY_STRING_LEN);
           setKey(key);
           //  Strip off key
           String data = inLine.substring(KEY_STRING_LEN);
             if (keyType.equals(inputKey)) {
                // for Output only compare key - all other checks not required'
                 if (keyType.equals(OUTPUT_KEY_VAL)){
                    if (!qUnique.equals("")) {
                        if ( qUnique.equals(keyUniqueNo)) {
                          continueProcess = false;
                          foundData = true;
                       } else
                           foundData = false;
                    }
                }
                 else{
                    // Input lines of the requested type are then checked against each non-empty
                    // filter: the member number in data positions 47 to 61 and the reference in
                    // 131 to 141, both compared after trimming, then the unique number.
                    if (trxType.equals("A") || sub(data, 155, 1).equals(trxType)) {
                        foundData = true;
                        // match on member number
                        if (!memberNo.equals("")) {
                            if (sub(data, 47, 15).trim().equals(memberNo))
                                foundData = true;
                            else
                               foundData = false;
                        }
                        if (!medRef.equals("")) {
                            // match on reference number
                            if (sub(data, 131, 11).trim().equals(medRef))
                                foundData = true;
                            else
                               foundData = false;
                        }
                        // A unique-number match also clears continueProcess, so processTrans reads
                        // no further records.
                        if (!qUnique.equals("")){
                            if ( qUnique.equals(keyUniqueNo)) {
                                continueProcess = false;
                                foundData = true;
                            }  else
                                foundData = false;
                        }
                    }
                }
            }
            if (foundData)
                return data + key;
        }
        return null;
    }

    public String getQueryString(String key) {
        return getQueryString(key, 0);
    }

    /**
     * Returns the value at index for key, or an empty string when the key is absent or has fewer
     * values.
     */
    public String getQueryString(String key, int index) {
        if (qParms.containsKey(key)) {
            List<String> al = qParms.get(key);
            if (al.size() > index)
                return (al.get(index));
        }
        return ("");
    }

    /**
     * Encodes with the platform default charset and ends every write with CRLF.
     */
    public void echo(String dStr) throws Exception {
        output.write(dStr.getBytes());
        output.write(CRLF.getBytes());
    }

}
