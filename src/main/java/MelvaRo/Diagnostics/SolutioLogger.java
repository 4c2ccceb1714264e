/*
 * Logs each completed transaction as one database row. writeLogRecord copies the input and
 * transformed output, each less its final byte, measures elapsed time and passes them to
 * insertRec. insertRec pulls tag values out of the text and inserts a 26-column row through a
 * pooled connection. The pool is built on the first insert from settings held by the superclass.
 * writeLogRecord logs failures without rethrowing them; insertRec rethrows them after returning
 * its connection.
 */
package MelvaRo.Diagnostics;

import MelvaRo.Diagnostics.Pool.JDBCPool;
import MelvaRo.Diagnostics.Pool.JDCConnection;
import MelvaRo.InterfaceClient.InterfaceClientServer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class SolutioLogger extends GenericLogger
{
    public static final Logger logger = Logger.getLogger(SolutioLogger.class);
    public SolutioLogger(String xmlInitFile) throws Exception
    {
        super(xmlInitFile);
    }
    /**
     * Writes the current transaction to the database log, dropping the last byte
     * of the input and the transformed output.
     * @throws IOException
     */
     protected void writeLogRecord() throws IOException
     {
        try
        {
            Date startTime = iTrans.getStartTime();
            Date stopTime = iTrans.getEndTime();
            long timeDiff = stopTime.getTime() - startTime.getTime();
            byte[] tb = iTrans.getTransActionInputBytes();
            // Needs at least one byte: an empty array gives size -1 and a
            // NegativeArraySizeException, which the catch below logs. For example, 10 input bytes
            // become a 9-byte copy.
            byte[] trxBytes = new byte[tb.length - 1];
            System.arraycopy(tb,0,trxBytes,0,tb.length -1);
            tb = iTrans.getTranformedOutputBytes();
            byte[] trxBytesO = new byte[tb.length - 1];
            System.arraycopy(tb,0,trxBytesO,0,tb.length -1);
            insertRec(new String(trxBytes),new String(trxBytesO),timeDiff);
        }
        catch(Exception e)
        {
            // Any failure ends here and is logged, so it never reaches the caller.
            logger.error(InterfaceClientServer.exceptionDetails(e),e);
        }
    }
/**
 * This method is responsible for creating the Database record.
 * @param input The transaction input.
 * @param output The transaction output.
 * @param transTime The transaction time in milliseconds.
 */
    public void insertRec(String input,String output,long transTime) throws Exception
    {
            // jdbcPool is assigned only after addPool returns, so a failing addPool leaves it null
            // and the next call tries again.
            if (jdbcPool == null)
            {
                JDBCPool newPool = new JDBCPool();
                newPool.addPool(poolId,driverClassName,url,username,password,minpoolsize,maxpoolsize,timeout,logTable);
                jdbcPool = newPool;
            }
            // Fatal is log4j's highest level, so this line appears under any threshold except OFF.
            logger.fatal("Input on logger: " + input);
            JDCConnection jdcConn = JDBCPool.getConnection(poolId);
            Connection conn = jdcConn.getConnection();
            PreparedStatement stmtInsert = null;
            try
            {

            // The table name comes from logTable. The 26 listed columns must line up with
            // parameter indexes 1 to 26 below.
            String sqlInsert = "insert into " + logTable +
                " (id,srcID,destID,trxType,trxID,itrxDt,otrxDt,errCode,m_member,scheme," +
                "s_doctor,function,clm_input,clm_output,clmTrxTime,secClaimFlag," +
                "remoteSocketDetails,trxTime,dataReadLength,dataReadTime," +
                "dataWriteLength,dataWriteTime,connectorType,trafficServerSocket," +
                "claimAuthNo,ctrxDt) " +
                " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            stmtInsert = conn.prepareStatement(sqlInsert);
            String clm_input = input;

            String clm_output = output;


            String id = "SOL";
            String srcID = "SOL";
            // destID and scheme are both read from SchemeCode.
            String destID = getContent("SchemeCode",input);
            String trxType = "99";
            String trxID = getContent("TranNum",input);

            String xmlTme = null;
            if ((xmlTme == null) || (xmlTme.equals("")))
            {
                // xmlTme is null here, so both timestamps record the moment of logging, formatted
                // by the inherited timeFormat.
                xmlTme = timeFormat.format(Calendar.getInstance().getTime());
            }
            String itrxDt = xmlTme;
            String otrxDt = xmlTme;

            // The status code is read from the output, not the input.
            String errCode = getContent("AuthResStatus",output);

            // Tries MemNum, then MEMBER, then MembershipNumber, and keeps the first non-empty
            // value. For example, an input holding only <MEMBER> 123 </MEMBER> yields "123".
            String m_member = getContent("MemNum",input);
            if (m_member.equals(""))
            {
                m_member = getContent("MEMBER",input);
                if (m_member.equals(""))
                {
                    m_member = getContent("MembershipNumber",input);
                }
            }

            String scheme = getContent("SchemeCode",input);

            String s_doctor = getContent("DocPrcNr",input);
            String function = "A";
            String secClaimFlag = "N";
            stmtInsert.setString(1,id);
            stmtInsert.setString(2,srcID);
            stmtInsert.setString(3,destID);
            stmtInsert.setString(4,trxType);
            stmtInsert.setString(5,trxID);
            stmtInsert.setString(6,itrxDt);
            stmtInsert.setString(7,otrxDt);
            stmtInsert.setString(8,errCode);
            stmtInsert.setString(9,m_member);
            stmtInsert.setString(10,scheme);
            stmtInsert.setString(11,s_doctor);
            stmtInsert.setString(12,function);
            stmtInsert.setString(13,clm_input);
            stmtInsert.setString(14,clm_output);
            stmtInsert.setLong(15,transTime);
            stmtInsert.setString(16,secClaimFlag);
            // Columns 17 to 26 come from the current transaction's details and the server host
            // name.
            stmtInsert.setString(17,iTrans.transactionDetails.remoteSocketDetails);
            stmtInsert.setLong(18,iTrans.transactionDetails.trxTime);
            stmtInsert.setInt(19,iTrans.transactionDetails.dataReadLength);
            stmtInsert.setLong(20,iTrans.transactionDetails.dataReadTime);
            stmtInsert.setInt(21,iTrans.transactionDetails.dataWriteLength);
            stmtInsert.setLong(22,iTrans.transactionDetails.dataWriteTime);
            stmtInsert.setString(23,iTrans.transactionDetails.connector);
            stmtInsert.setString(24,InterfaceClientServer.trafficServerHostName);
            stmtInsert.setString(25,iTrans.transactionDetails.claimAuthNo);
            stmtInsert.setString(26,iTrans.transactionDetails.ctrxDt);
            stmtInsert.executeUpdate();
            }
            catch (Exception e)
            {
                // Returns the connection before rethrowing, so a failed insert does not keep it.
                // On success it is returned after the finally block.
                JDBCPool.returnConnection(poolId,jdcConn);
                throw e;
            }
            finally
            {
                // Runs on both paths. On failure the connection has already been returned by this
                // point; on success it is returned afterwards.
                if (stmtInsert != null)
                    stmtInsert.close();
            }
            JDBCPool.returnConnection(poolId,jdcConn);
        }
/**
 * <p>No output Header is produced; always returns null.</p>
 */
    public String outputHeader()
    {
        return null;
    }
/**
 * <p>No output Footer is produced; always returns null.</p>
 */
    public String outputTrailer()
    {
        return null;
    }
    // Returns the trimmed text between <tag> and </tag>, or "" when either tag is missing
    private String getContent(String tag,String xmlData)
    {
        String startTag = "<" + tag + ">";
        String endTag = "</" + tag + ">";
        int start = xmlData.indexOf(startTag);
        if (start == -1)
        {
            return "";
        }
        // Skips past the start tag. For tag TranNum in "<TranNum>42</TranNum>", start moves from 0
        // to 9, stop is 11, and the result is "42".
        start = start + startTag.length();
        // Searches from the beginning of the text, so only the first occurrence of each tag
        // counts. If the end tag comes before the start tag, substring throws
        // StringIndexOutOfBoundsException.
        int stop = xmlData.indexOf(endTag);
        if (stop == -1)
        {
            return "";
        }
        return xmlData.substring(start,stop).trim();
    }
}
