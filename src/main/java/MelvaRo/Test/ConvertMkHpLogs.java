/*
 * Splits a fixed-column message log into two outputs. Received payloads become numbered,
 * length-prefixed records in outfile, and sent payloads are copied unchanged to resOutfile. The
 * record counter runs from 1 to 9999 and then wraps.
 */
package MelvaRo.Test;

import MelvaRo.Utils.FixedLengthConversion;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

public class ConvertMkHpLogs {

    static String RECIEVED = "Received";
    static String SENDING = "Sending";
    
    String logfile;
    String outfile;
    String resOutfile;

    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:MM:SS");

    public ConvertMkHpLogs(String logfile, String outfile, String resOutfile) {
        this.logfile = logfile;
        this.outfile = outfile;
        this.resOutfile = resOutfile;
    }

    public void execute() throws Exception {
        BufferedReader br = new BufferedReader(new FileReader(logfile));
        PrintWriter pw = new PrintWriter(new FileWriter(outfile));
        PrintWriter pw2 = new PrintWriter(new FileWriter(resOutfile));
        
        String line = null;
        
        int count = 1;
        
        while ((line = br.readLine()) != null) {
            // Only lines longer than 28 characters are used, which keeps the column slices inside
            // the line. Characters 18 to 26 hold the message kind, and everything from 27 on is
            // the payload.
            if (line.length() > 28) {
                String strDate = line.substring(0, 17);

                String strMess = line.substring(18, 27).trim();
                String strData = line.substring(27);

                if (strMess.equals(RECIEVED)) {
                    int len = strData.length();
                    
                    // Payloads of 9999 characters or more are dropped and do not advance the
                    // counter.
                    if (len < 9999) {
                        // The header is "C" followed by the count and by the payload length plus
                        // 9, both padded to four characters by FixedLengthConversion. The 9 covers
                        // the header itself, so a 41-character payload carries the length 50.
                        pw.println("C" + FixedLengthConversion.paddWithZeros(count + "", 4) + FixedLengthConversion.paddWithZeros((len + 9) + "", 4) + strData);
                    
                        count++;
                    
                        // Progress is printed and both writers are flushed whenever the counter
                        // reaches a multiple of 100, that is after 99, 199 and so on records.
                        if (count % 100 == 0) {
                            System.out.println("processed " + count);
                            pw.flush();
                            pw2.flush();
                        }
                    }
                }

                if (strMess.equals(SENDING)) {
                    pw2.println(strData);
                }
            }
            // Checked on every line, so the counter returns to 1 right after the record numbered
            // 9999 has been written.
            if (count > 9999) {
                count = 1;
            }
        }

        pw.flush();
        pw.close();

        pw2.flush();
        pw2.close();


        br.close();
    }

    public static void main(String[] args) throws Exception {
        // Arguments are the log file, the output for received records and the output for sent
        // payloads.
        ConvertMkHpLogs cmhl = new ConvertMkHpLogs(args[0], args[1], args[2]);
        cmhl.execute();
    }
}
