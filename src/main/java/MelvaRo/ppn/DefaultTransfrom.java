/*
 * Fallback transform for PPN traffic. On the way in, it replaces the numeric TPE element with a
 * TQ-FUNCTION element naming the transaction type. On the way out, it wraps the back-end reply in
 * a TRX envelope addressed back to the sender.
 */
package MelvaRo.ppn;

import org.apache.log4j.Logger;

public class DefaultTransfrom extends PpnTransfromInterface
{
    static final Logger logger = Logger.getLogger(DefaultTransfrom.class);

    public String transformInput(PpnTransaction parent,String strInput) throws Exception
    {
        // In a replaceAll replacement a backslash escapes the next character, so "\\-" yields a
        // plain hyphen. A $ or backslash inside trxTpe would also be read as replacement syntax.
        String strRep = "<TQ\\-FUNCTION>" + parent.trxTpe + "</TQ\\-FUNCTION>";
        return strInput.replaceAll("<TPE>[0-9]+</TPE>",strRep );
    }

    public String transformOutput(PpnTransaction parent, String transactionsOutput) throws Exception
    {
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<TRX>");
        // Source and destination are swapped so the reply is addressed back to where the request
        // came from.
        sb.append("<SRC>" + parent.destination + "</SRC>");
        sb.append("<DST>" + parent.source + "</DST>");
        sb.append("<TPE>" + parent.rawTpe + "</TPE>");
        sb.append("<SEQ>" + parent.transactionNumber + "</SEQ>");
        sb.append("<TME>" + parent.timeStamp + "</TME>");
        sb.append("<DATA>");

        // Claim replies are reduced to a status. SST-STATUS 0 gives OK and any other number gives
        // ER. A value that cannot be parsed gives ER with a fixed message.
        if (parent.trxTpe.equals("CHGCLAIM"))
        {
            String claimRes = "ER";
            String message = "";

            try
            {
                int code = Integer.parseInt(parent.getContent("SST-STATUS",transactionsOutput));
                if (code == 0)
                    claimRes = "OK";

                message = parent.getContent("SST-MESSAGE",transactionsOutput);
            }
            catch ( Exception e)
            {
                claimRes = "ER";
                message = "Error Processing Request";
                logger.error(e);
            }
            sb.append("<CLAIM-RESULT>" + claimRes + "</CLAIM-RESULT>");
            sb.append("<CLAIM-MESSAGE>" + message + "</CLAIM-MESSAGE>");
        }
        else
        {
            sb.append(transactionsOutput);
        }

        sb.append("</DATA>");
        sb.append("</TRX>");
        return sb.toString();
    }
}
