/*
 * Carries one Medikredit request through the interface client. isPingOrHandshake parses the body
 * and answers pings (header type B), handshakes and unparseable bodies itself. For other requests,
 * transformInput wraps the body in an XML envelope, processTransaction sends it over the parent
 * thread's socket, and mk_transformOutput unwraps the reply. The MkHeaders instance held as
 * iHeader is the shared state: its parsed fields and dataLength feed the request envelope, the
 * output header and the error reply built by getMkErrorString.
 */
package MelvaRo.Medikredit;

import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.InterfaceClient.InterfaceClientThread;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.InterfaceClient.InterfaceTransaction;
import MelvaRo.InterfaceClient.TransactionException;
import MelvaRo.Utils.FixedLengthConversion;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class MkTransaction extends InterfaceTransaction
{
	public static final Logger logger = Logger.getLogger(MkTransaction.class);


	/**
	 * Largest number of body bytes placed in DATA1; anything beyond goes into DATA2.
	 */
	static final int MAX_DATA_LENGHT = 256;

	final String DATA1 = "<DATA1>";
	final String DATA1_ = "</DATA1>";
	final String DATA2 = "<DATA2>";
	final String DATA2_ = "</DATA2>";

	final String STATUS = "<SST-STATUS>";
	final String STATUS_ = "</SST-STATUS>";

	
	public MkTransaction(byte []requestData, InterfaceHeader iHeader, InterfaceClientThread parent) throws Exception
	{
		super(requestData, iHeader, parent);
	}
	@Override
	public void validTransactionType() throws TransactionException
	{
		
	}
	
	/**
	 * Returns false whatever the input.
	 */
	@Override
	public boolean isPingOrHandshakeFunction()
	{
		return false;
	}
	
	/**
	 * Casts iHeader to MkHeaders, so the header must be an MkHeaders whose setInputHeader has
	 * already set headertype.
	 */
	@Override
	public boolean isPingOrHandshake()
	{
		MkHeaders mkHeaders = (MkHeaders)iHeader;
		
		
		try
		{
			// Only non-ping frames carry a body to parse.
			if (!mkHeaders.headertype.equals("B")) mkHeaders.setIncommingData(getTransActionInputBytes());
		}
		catch (Exception e)
		{
			logger.error("PING or handshake exception: " + e.toString(), e);
			// The error reply is stored as output and true is returned, so the failed request is
			// answered here; the data length is not updated on this path.
			String result = new String(getMkErrorString(e));
			setTranformedOutputBytes(result.getBytes());
			return true;			
		}
		if (mkHeaders.headertype.equals("B"))
		{
			String returnData = null;
			// Ping reply with the transaction and connection counts: 12 transactions and 3
			// connections give "|12|NO_DTG|3|", 13 characters, and that length goes into the
			// header.
			returnData = "|" + InterfaceClientServer.getTransactions() 
			+ "|NO_DTG|" + InterfaceClientServer.getConnections() + "|";
			mkHeaders.setDataLength(returnData.length());
			setTranformedOutputBytes(returnData.getBytes());
			return true;
		}
		
		if (mkHeaders.isHandshake())
		{
			// Handshake reply is "BANKMED " (8) + "10" + system level (2) + the 20-byte echo, 32
			// characters in all, and that length goes into the header.
			StringBuffer sb = new StringBuffer("BANKMED ");
			sb.append(MkHeaders.TRN_HANDSHAKE_RESPONSE);
			sb.append(mkHeaders.systemLevel);
			sb.append(mkHeaders.handshakeEcho);
			String result = sb.toString();
			mkHeaders.setDataLength(result.length());
			setTranformedOutputBytes(result.getBytes());
			logger.debug("Handshake: " + result);
			return true;
		}
		return false;
	}
	
	/**
	 * Every exception becomes the same fixed-layout error reply from getMkErrorString.
	 */
	@Override
	public byte [] translateException(Exception e)
	{
		
	/*********************************************************************/
	/*Translate error messages if the interface uses documented errors or*/
	/*asses the message and return a suitable error message				 */
	/*********************************************************************/
		
	/**********************Must return a byte array**************************/
		
		return getMkErrorString(e);
	}

	
	@Override
	public byte [] transformInput(byte [] transActionInputBytes) throws Exception
	{
	/*********************************************************************/
	/*Alter the data passed in to suit the interface server/client.		 */
	/*********************************************************************/
		
	/**********************Must return a byte array**************************/
		MkHeaders mkHeaders = (MkHeaders)iHeader;
		StringBuffer xmlOut = new StringBuffer();
		byte[] data1 = null;
		byte[] data2 = null;
		xmlOut.append("<TQ-FUNCTION>MEDCRD01</TQ-FUNCTION>");
		// The split uses the header's dataLength, not the array length, so the input must hold at
		// least that many bytes.
		int dataLength = mkHeaders.getDataLength();
		// Example: dataLength 300 puts 256 bytes in DATA1 and 44 in DATA2; exactly 256 sends an
		// empty DATA2 element.
		if (dataLength >= MAX_DATA_LENGHT)
		{
			data1 = new byte [MAX_DATA_LENGHT];
			int addDataLength = dataLength-MAX_DATA_LENGHT;
			data2 = new byte[addDataLength];
			System.arraycopy(transActionInputBytes, 0, data1, 0, MAX_DATA_LENGHT);
			System.arraycopy(transActionInputBytes, MAX_DATA_LENGHT, data2, 0, addDataLength);
			xmlOut.append(DATA1);
			xmlOut.append(new String(data1));
			xmlOut.append(DATA1_);
			xmlOut.append(DATA2);
			xmlOut.append(new String(data2));
			xmlOut.append(DATA2_);
		}
		else
		{
			// Below 256 bytes the whole array goes into DATA1 and no DATA2 element is sent. Bytes
			// become text with the default charset.
			data1 = transActionInputBytes;
			xmlOut.append(DATA1);
			xmlOut.append(new String(data1));
			xmlOut.append(DATA1_);
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("Data to InterfaceServer: " + xmlOut.toString());
		}
	
		
		return xmlOut.toString().getBytes();
	}
	
	@Override
	public byte [] processTransaction(byte [] transactionsInput, String connectorID) throws Exception
	{
		byte[] result = null;
		try
		{
			result = doRpcTransaction(transactionsInput, parent.socket,
					connectorID, false);
		}
		catch (Exception e)
		{
			// Any failure is rethrown wrapped, with the original exception as its cause.
			throw new Exception(e);
		}
		return result;
	}
 
	@Override
	public byte [] transformOutput(byte [] transActionOutputBytes) throws Exception
	{
		byte[] result = null;
		try
		{
			result = mk_transformOutput(transActionOutputBytes);
		}
		catch (Exception e)
		{
			throw new Exception(e);			
		}
		return result;
	}
	
	/**
	 * All six tags must be present or an exception is thrown, so a reply without a DATA2 element
	 * is rejected even when the request had none. indexOf finds the first occurrence of each tag.
	 */
	public byte [] mk_transformOutput(byte [] transActionOutputBytes) throws Exception
	{
		String result = null;
		String xmlResult = new String(transActionOutputBytes);
		try
		{
			int data1StartIndex = -1;
			int data1StopIndex = -1;
			int data2StartIndex = -1;
			int data2StopIndex = -1;
			int statusStartIndex = -1;
			int statusStopIndex = -1;
			if ((data1StartIndex = xmlResult.indexOf(DATA1)) == -1)
			{
				throw new Exception("DATA1 tag not in result");				
			}
			if ((data1StopIndex = xmlResult.indexOf(DATA1_)) == -1)
			{
				throw new Exception("DATA1 end tag not in result");				
			}
			if ((data2StartIndex = xmlResult.indexOf(DATA2)) == -1)
			{
				throw new Exception("DATA2 tag not in result");				
			}
			if ((data2StopIndex = xmlResult.indexOf(DATA2_)) == -1)
			{
				throw new Exception("DATA2 end tag not in result");				
			}
			if ((statusStartIndex = xmlResult.indexOf(STATUS)) == -1)
			{
				throw new Exception("STATUS tag not in result");				
			}
			if ((statusStopIndex = xmlResult.indexOf(STATUS_)) == -1)
			{
				throw new Exception("STATUS end tag not in result");				
			}
			// The status is only logged and does not affect the result.
			String status = xmlResult.substring(statusStartIndex + STATUS.length(), statusStopIndex);
			String data1Data = xmlResult.substring(data1StartIndex + DATA1.length(), data1StopIndex);
			// Only DATA2 is trimmed, and DATA1 keeps its spacing: "<DATA1>AB </DATA1><DATA2> C
			// </DATA2>" gives "AB C".
			String data2Data = xmlResult.substring(data2StartIndex + DATA2.length(), data2StopIndex).trim();
			result = data1Data + data2Data;
			if (logger.isDebugEnabled())
			{
				logger.debug("Status = " + status + 
							", Data1 = " + data1Data + 
							", Data2 = " + data2Data);
			}
		}
		catch(Exception ee)
		{
			logger.error("mk_transformOutputerror: " + ee.toString() + "," +  xmlResult, ee);
			// Rethrown with only the message text; the full exception and the raw reply are logged
			// just above.
			throw new Exception(ee.toString());
		}
		return result.getBytes();
	}

	/**
	 * Builds the error reply from the fields stored by setIncommingData and the current time:
	 * "BANKMED ", the response code, the system level, a yyyyMMdd date, an HHmmss time, the member
	 * number passed through fillString at width 19 with a space, the error code, a fixed run of
	 * zeros and spaces, then the script number.
	 */
	byte[] getMkErrorString(Exception e)
	{
		String result = null;
		MkHeaders mkHeaders = (MkHeaders) iHeader;
		
		try
		{
			SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
			Date dtg = Calendar.getInstance().getTime();
			StringBuffer sb =new StringBuffer("BANKMED ");
			sb.append(mkHeaders.responseTransactionCode);
			sb.append(mkHeaders.systemLevel);
			sb.append(dateFormat.format(dtg));
			sb.append(timeFormat.format(dtg));
			sb.append(FixedLengthConversion.fillString(mkHeaders.memberNumber, 19 ," "));
			sb.append(MkHeaders.ERRORCODE);
			sb.append("000000000000000             ");
			sb.append(mkHeaders.scriptNumber);
			result = sb.toString();
			
			logger.debug("MkError: " + result);
		}
		catch(Exception e1)
		{
			// If building the reply fails, a short text with the failure details is returned
			// instead, so the caller still gets bytes.
			result = " error: " + InterfaceClientServer.exceptionDetails(e1);
			logger.error(result, e1);
		}
		// The original exception is logged whichever path was taken.
		logger.error(InterfaceClientServer.exceptionDetails(e), e);
		return result.getBytes();
	
	}
}
