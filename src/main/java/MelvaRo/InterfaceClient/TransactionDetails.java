/*
 * Holds one transaction's connection details and timings, which toXmlString writes out as a flat
 * run of tagged elements.
 */
package MelvaRo.InterfaceClient;

import org.apache.log4j.Logger;

public class TransactionDetails
{
	public static final Logger logger = Logger.getLogger(InterfaceTransaction.class);
	
	public String remoteSocketDetails = null;
	public String connector = "";
	public String claimAuthNo = "";
	public String ctrxDt = "";
	public long trxTime = -1;
	public int dataReadLength = -1;
	public long dataReadTime = -1;
	public int dataWriteLength = -1;
	public long dataWriteTime = -1;
	
	/**
	 * Values go in without XML escaping, and a null value is written as the text null.
	 */
	String taggedString(String tag, String data)
	{
		StringBuffer taggedSb = new StringBuffer();

		taggedSb.append("<" + tag + ">");
		
		taggedSb.append(data);
		
		taggedSb.append("</" + tag + ">");
		
		return taggedSb.toString();
	}
	
	/**
	 * claimAuthNo and ctrxDt are left out; the numeric fields stay -1 unless something sets them.
	 */
	public String toXmlString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(taggedString("remoteSocketDetails", this.remoteSocketDetails));
		sb.append(taggedString("connector", this.connector));
		sb.append(taggedString("trxTime", this.trxTime + ""));
		sb.append(taggedString("dataReadLength", this.dataReadLength + ""));
		sb.append(taggedString("dataReadTime", this.dataReadTime + ""));
		sb.append(taggedString("dataWriteLength", this.dataWriteLength + ""));
		sb.append(taggedString("dataWriteTime", this.dataWriteTime + ""));
		
		return sb.toString();
	}
}
