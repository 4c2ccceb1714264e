/*
 * Holds timing, size, user and address details for one transaction and renders them as an
 * XML-style string with toXmlString, without escaping. Numeric fields stay -1 until set, and
 * isError starts true, so a record reads as an error unless something clears it.
 */
package MelvaRo.TcpPool;

public class TrxStatus 
{
  public long poolWaitTime = -1;
  public long trxTime = -1;
  public long inputLength = -1;
  public long outputLength = -1;
  public String tqFunction;
  public String userId;
  public boolean isError = true;
  public String clientIP = "";
  public String serverIP = "";
  public String toXmlString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<TrxStatus>");
    sb.append("<poolWaitTime>"+poolWaitTime+"</poolWaitTime>");
    sb.append("<trxTime>"+trxTime+"</trxTime>");
    sb.append("<inputLength>"+inputLength+"</inputLength>");
    sb.append("<outputLength>"+outputLength+"</outputLength>");
    sb.append("<tqFunction>"+tqFunction+"</tqFunction>");
    sb.append("<userId>"+userId+"</userId>");
    sb.append("<isError>"+isError+"</isError>");
    sb.append("<clientIP>"+clientIP+"</clientIP>");
    sb.append("<serverIP>"+serverIP+"</serverIP>");
    sb.append("</TrxStatus>");
    
    return sb.toString();
  }
}
