/*
 * Reduces each usable log line to its second space-separated field and its first double-quoted
 * value, written as "field|value", one result per output line.
 */
package MelvaRo.Test;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

public class ConvertMkTrafLogs {

    String logfile;
    String outfile;

    public ConvertMkTrafLogs(String logfile, String outfile) {
        this.logfile = logfile;
        this.outfile = outfile;
    }

    public void execute() throws Exception {
        try (BufferedReader br = new BufferedReader(new FileReader(logfile));
        PrintWriter pw = new PrintWriter(new FileWriter(outfile))) {
        
        String line = null;
        int start;
        int end;
        while ((line = br.readLine()) != null) {
            // Lines starting with # are skipped, as are lines with fewer than two spaces or fewer
            // than two double quotes. This guarantees both closing searches below find a match.
            if (line.startsWith("#") || line.split(" ", 3).length < 3 || line.split("\"", 3).length < 3) {
                continue;
            }

            end = -1;

            // Second space-separated field, then the first quoted value
            start = line.indexOf(" ");
            end = line.indexOf(" ", start + 1);

            // For the line h 200 x "abc" y the output line is "200|abc".
            pw.print(line.substring(start + 1, end) + "|");

            start = line.indexOf("\"");
            end = line.indexOf("\"", start + 1);

            pw.print(line.substring(start + 1, end));

            pw.println("");
        }

        pw.flush();
        pw.close();

        br.close();
        }
    }

    public static void main(String[] args) throws Exception {
        ConvertMkTrafLogs cmhl = new ConvertMkTrafLogs(args[0], args[1]);
        cmhl.execute();
    }
}
