/*
 * Wraps an incoming XML request in a fixed DOCUMENT envelope carrying tqFunctionName and the
 * transaction number. The reply is unwrapped either as a PatientValidationResponse or as the
 * content of its output element, each prefixed with xmlHeader.
 */
package MelvaRo.Solutio;

import org.apache.log4j.Logger;

public class GenericTransaction extends SolTransfromInterface {

    static final Logger logger = Logger.getLogger(GenericTransaction.class);
    static String pojasHeader = "<DOCUMENT><CLM_SOURCE>SOLUTIO</CLM_SOURCE><CLM_ACCOUNT>GEMS</CLM_ACCOUNT><ID>SolitioTraffficServer</ID><USER-ID>solutio</USER-ID><CLM_DEST>GEMS</CLM_DEST>";
    static String xmlHeader = "<?xml version='1.0' encoding='UTF-8' ?>";

    @Override
    public String transformInput(SolutioTransaction parent, String strInput) throws Exception {

        StringBuffer sb = new StringBuffer(pojasHeader);
        sb.append("<TQ-FUNCTION>" + tqFunctionName + "</TQ-FUNCTION>");
        sb.append("<CLM_TRX_ID>" + parent.transNo + "</CLM_TRX_ID>");

        // skip the XML declaration, when the input starts with one
        int headerEnd = strInput.startsWith("<?", strInput.indexOf("<")) ? strInput.indexOf("?>") : -1;
        // For "<?xml version='1.0'?><Req/>", headerEnd is 19 and start is 21, so data begins at
        // <Req/>. Without a declaration headerEnd is -1, which indexOf treats as 0. An input with
        // no "<" makes substring throw.
        int start = strInput.indexOf("<", headerEnd);
        String data = strInput.substring(start);
        logger.debug(data);
        sb.append(data);
        sb.append("</DOCUMENT>");
        return sb.toString();
    }

    @Override
    public String transformOutput(SolutioTransaction parent, String transactionsOutput) throws Exception {
        String strOut = transactionsOutput;

        int index = strOut.indexOf("</PatientValidationResponse>");
        if (index != -1) {
            logger.debug(strOut);
            return xmlHeader + "<PatientValidationResponse>" + parent.getContent("PatientValidationResponse", strOut) + "</PatientValidationResponse>";
        } else {
            logger.debug(strOut);
            return xmlHeader + parent.getContent("output", strOut);
        }
    }
}
