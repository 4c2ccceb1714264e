/*
 * Wraps any PPN request in a DOCUMENT envelope with fixed claim source, account and destination
 * tags, plus the function name and transaction number. On the way back it returns only the content
 * of the reply's output element, placed behind an XML declaration.
 */
package MelvaRo.ppn;

import org.apache.log4j.Logger;

public class GenericTransaction extends PpnTransfromInterface
{
    static final Logger logger = Logger.getLogger(GenericTransaction.class);

    static String pojasHeader = "<DOCUMENT><CLM_SOURCE>PPN</CLM_SOURCE><CLM_ACCOUNT>AMED</CLM_ACCOUNT>" +
                 "<ID>PPNTraffficServer</ID>"  + "<USER-ID>PPN</USER-ID>" +
                 "<CLM_DEST>AMED</CLM_DEST>" ;
    static String xmlHeader = "<?xml version='1.0' encoding='UTF-8' ?>";

    public String transformInput(PpnTransaction parent,String strInput) throws Exception
    {
        StringBuffer sb = new StringBuffer(pojasHeader);
        sb.append("<TQ-FUNCTION>" + tqFunctionName +"</TQ-FUNCTION>");
        sb.append("<CLM_TRX_ID>" + parent.transNo + "</CLM_TRX_ID>");

        // Drops everything up to the first '>' and resumes at the next '<', so "<?xml
        // version='1.0'?><req>.." keeps "<req>..". If no '<' follows, start is -1 and substring
        // throws.
        int headerEnd =   strInput.indexOf(">");
        int start = strInput.indexOf("<",headerEnd);
        String data = strInput.substring(start  );
        logger.debug(data );
        sb.append(data );
        sb.append("</DOCUMENT>");

        return sb.toString();
    }

    public String transformOutput(PpnTransaction parent, String transactionsOutput) throws Exception
    {
        String strOut = transactionsOutput;
        logger.debug(strOut );
        return xmlHeader + parent.getContent("output",strOut );
    }
}
