/*
 * Writes each processed transaction as two keyed lines, 03 for input and 04 for output, in the
 * layout MediskorHttpRequest parses, and also passes it to a GenericLogger. Both lines share a
 * sequence number kept in logUnique.idx in the log directory. The constructor loads that number,
 * writeLogRecord increments and stores it before each pair, and writeTrailerEvent resets it to 0.
 */
package MelvaRo.Diagnostics;

import MelvaRo.Utils.FixedLengthConversion;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediskorLogger extends InterfaceLogger{
    private static String RAW_INPUT_TYPE = "03 ";
    private static String RAW_OUTPUT_TYPE = "04 ";
    private static SimpleDateFormat logDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    private static String UNIQUE_KEY_FILE = "logUnique.idx";

    private long logUniqueKey = 0;
    File uniqueKeyFile = null;
    RandomAccessFile randomUniqueKeyFile = null;
    final static int UNIQUE_KEY_RECLEN = 9;
    byte[] uniqueKeyBytes = new byte[UNIQUE_KEY_RECLEN];
    GenericLogger genericLogger = null;


    public MediskorLogger(String xmlInitFile) throws Exception {
        super(xmlInitFile);
        File logDir = createLogDir();
        uniqueKeyFile = new File(logDir.getAbsolutePath() + File.separator +UNIQUE_KEY_FILE);
        randomUniqueKeyFile = new RandomAccessFile(uniqueKeyFile, "rw");
        loadKeyFromFile();
        genericLogger = new GenericLogger (xmlInitFile);
    }

    private void incrementUniqueKey() throws Exception{
        logUniqueKey += 1;
        writeUniqueKey();
    }

    /**
     * If the handle is null, the index file is reopened and either its stored value is taken or,
     * when the file is empty, the counter is incremented. The counter is then converted to 9
     * characters by paddWithZeros and written at offset 0, so the file holds only the latest
     * value.
     */
    private void writeUniqueKey() throws Exception{
          if (randomUniqueKeyFile == null) {
              randomUniqueKeyFile = new RandomAccessFile(uniqueKeyFile, "rw");
              if (randomUniqueKeyFile.length() == 0)
                    logUniqueKey +=1;
              else {
                  randomUniqueKeyFile.read(uniqueKeyBytes);
                  logUniqueKey = Long.parseLong(new String(uniqueKeyBytes));
              }
          }
          uniqueKeyBytes = FixedLengthConversion.paddWithZeros(logUniqueKey + "", UNIQUE_KEY_RECLEN).getBytes();
          randomUniqueKeyFile.seek(0);
          randomUniqueKeyFile.write(uniqueKeyBytes);
    }

    /**
     * Reads the 9-byte record from the start of the newly opened file; an empty file leaves the
     * counter at 0, so the first record is numbered 1.
     */
    private void loadKeyFromFile() throws Exception{
      if (randomUniqueKeyFile.length() != 0) {
          randomUniqueKeyFile.read(uniqueKeyBytes);
          logUniqueKey = Long.parseLong(new String(uniqueKeyBytes));
      }
    }

    @Override
    protected void writeTrailerEvent() throws Exception {
       logUniqueKey = 0;
       writeUniqueKey();
    }

    @Override
    public String outputHeader() {
        return null;
    }

    @Override
    public String outputTrailer() {
        return null;
    }

    protected void writeLogRecord() throws IOException {
        try {
            // ..format date to expected format
            Date now = new Date();
            // yyyyMMddHHmmssSSS cut to 16 characters drops the last millisecond digit, which
            // leaves the 8-character date and 8-character time fields of the key.
            String outDateTime = logDateTimeFormat.format(now).substring(0, 16);
            StringBuffer out = new StringBuffer();
            // For example, a stored 41 becomes 42 and is written to the index before the log
            // lines.
            incrementUniqueKey();
            String uniqueKey = FixedLengthConversion.paddWithZeros(logUniqueKey + "", UNIQUE_KEY_RECLEN);
            // ..Write raw input logs
            out.append(RAW_INPUT_TYPE);
            out.append(uniqueKey);
            out.append(outDateTime);
            // The input line carries the raw input bytes, and the output line, written with the
            // same number and time, carries the transformed output.
            out.append(new String(iTrans.getTransActionInputBytes()));
            fw.write(out.toString() + "\n");
            out.setLength(0);
            out.append(RAW_OUTPUT_TYPE);
            out.append(uniqueKey);
            out.append(outDateTime);
            out.append(new String(iTrans.getTranformedOutputBytes()));
            fw.write(out.toString() + "\n");
            genericLogger.iTrans = iTrans;
            // The GenericLogger receives the transformed input, the raw output and the elapsed
            // milliseconds between the transaction's start and end times.
            genericLogger.insertRec(new String(iTrans.getTransformedInputBytes()), new String(iTrans.getTransActionOutputBytes()), iTrans.getEndTime().getTime() - iTrans.getStartTime().getTime());
        } catch (Exception e) {
            // Failures are printed and swallowed, so a logging problem does not reach the caller.
            e.printStackTrace();
        }
    }
}
