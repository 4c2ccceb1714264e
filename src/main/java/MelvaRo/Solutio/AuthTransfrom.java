/*
 * Turns an authorisation request into a SOLAUTH document and the back-end reply into an
 * AuthResponse XML. transformInput copies the transaction number, date and line count from the
 * SolutioTransaction. It then walks every <Auth>…</Auth> block of the input and maps its named
 * fields into one <D1> row each. transformOutput does the reverse over the <D1>…</D1> rows of the
 * reply, using the delimiters inherited from SolTransfromInterface. Both methods read field values
 * only through parent.getContent.
 */
package MelvaRo.Solutio;

import MelvaRo.Utils.FixedLengthConversion;

import org.apache.log4j.Logger;

public class AuthTransfrom extends SolTransfromInterface {

    static final Logger logger = Logger.getLogger(AuthTransfrom.class);
    /**
     * Delimiters of one authorisation line in the incoming request; START_TAG_LENGTH lets the loop
     * step past the opening tag.
     */
    static final String START_TAG = "<Auth>";
    static final String END_TAG = "</Auth>";
    static final int START_TAG_LENGTH = START_TAG.length();

    @Override
    public String transformInput(SolutioTransaction parent, String strInput) throws Exception {

        StringBuffer sb = new StringBuffer("<doc><TQ-FUNCTION>SOLAUTH</TQ-FUNCTION>");
        sb.append("<TRAN-NUMBER>" + parent.transNo + "</TRAN-NUMBER>");
        sb.append("<TRAN-DATE>" + parent.transDate + "</TRAN-DATE>");
        sb.append("<AUTH-LINES>" + parent.authLines + "</AUTH-LINES><TBL>");

        // The loop runs only while both tags were found, so an input with no <Auth> block produces
        // an empty <TBL></TBL>.
        int pos1 = Math.max(-1, strInput.indexOf(START_TAG));
        int pos2 = Math.max(-1, strInput.indexOf(END_TAG));

        //Looping through data
        while (pos1 != -1 && pos2 != -1) {
            // we have delimeters
            pos1 += START_TAG_LENGTH;
            //Adjusted end, to avoid moving in a lot of whitespace from front-end
            String authLine = strInput.substring(pos1, pos2).trim();
            // authLine is the trimmed text between the tags: for "<Auth> X </Auth>" at offset 0,
            // pos1 becomes 0+6=6 and pos2 is 9, so substring gives " X " and authLine is "X".
            sb.append("<D1>");
            String d_depend = parent.getContent("PatNum", authLine);
            // The dependant number is passed through paddWithZeros with width 2 before it is
            // written; the other request fields are copied as returned by getContent.
            sb.append("<D-DEPEND>" + FixedLengthConversion.paddWithZeros(d_depend, 2) + "</D-DEPEND>");
            sb.append("<M-MEMBER>" + parent.getContent("MemNum", authLine) + "</M-MEMBER>");
            sb.append("<S-DOCTOR>" + parent.getContent("DocPrcNr", authLine) + "</S-DOCTOR>");
            sb.append("<ICD-10>" + parent.getContent("DiaICD10", authLine) + "</ICD-10>");
            // ICD-DT-FROM and DT-FROM further down are both filled from the same CommencementDate
            // field.
            sb.append("<ICD-DT-FROM>" + parent.getContent("CommencementDate", authLine) + "</ICD-DT-FROM>");
            sb.append("<SO-SCHEME>" + parent.getContent("SchemeCode", authLine) + "</SO-SCHEME>");
            sb.append("<AUTH-NO>" + parent.getContent("PBMAppNr", authLine) + "</AUTH-NO>");
            sb.append("<SC-NAPPI>" + parent.getContent("NappiCode", authLine) + "</SC-NAPPI>");
            sb.append("<AUTH-DATE>" + parent.getContent("AuthDate", authLine) + "</AUTH-DATE>");
            sb.append("<DT-FROM>" + parent.getContent("CommencementDate", authLine) + "</DT-FROM>");
            sb.append("<DT-TILL>" + parent.getContent("TerminationDate", authLine) + "</DT-TILL>");
            sb.append("<BENEFIT>" + parent.getContent("Benefit", authLine) + "</BENEFIT>");
            sb.append("<OVERRIDE>" + parent.getContent("LimitOverride", authLine) + "</OVERRIDE>");
            sb.append("<P-RULE>" + parent.getContent("PaymentRule", authLine) + "</P-RULE>");
            sb.append("<BEN-ID>" + parent.getContent("BenefitID", authLine) + "</BEN-ID>");
            sb.append("<DSP-OVERRIDE>" + parent.getContent("DSPOverride", authLine) + "</DSP-OVERRIDE>");
            sb.append("<EX-GRATIA-PERC>" + parent.getContent("ExGratiaCoPayPerc", authLine) + "</EX-GRATIA-PERC>");
            sb.append("<MPL-OVERRIDE>" + parent.getContent("MPLOverride", authLine) + "</MPL-OVERRIDE>");

            // The twelve month values come from MnthJan to MnthDec, with the longer source names
            // MnthMarch, MnthApril, MnthJune and MnthJuly used for four of them.
            sb.append("<JAN>" + parent.getContent("MnthJan", authLine) + "</JAN>");
            sb.append("<FEB>" + parent.getContent("MnthFeb", authLine) + "</FEB>");
            sb.append("<MAR>" + parent.getContent("MnthMarch", authLine) + "</MAR>");
            sb.append("<APR>" + parent.getContent("MnthApril", authLine) + "</APR>");
            sb.append("<MAY>" + parent.getContent("MnthMay", authLine) + "</MAY>");
            sb.append("<JUN>" + parent.getContent("MnthJune", authLine) + "</JUN>");
            sb.append("<JUL>" + parent.getContent("MnthJuly", authLine) + "</JUL>");
            sb.append("<AUG>" + parent.getContent("MnthAug", authLine) + "</AUG>");
            sb.append("<SEP>" + parent.getContent("MnthSep", authLine) + "</SEP>");
            sb.append("<OCT>" + parent.getContent("MnthOct", authLine) + "</OCT>");
            sb.append("<NOV>" + parent.getContent("MnthNov", authLine) + "</NOV>");
            sb.append("<DEC>" + parent.getContent("MnthDec", authLine) + "</DEC>");

            sb.append("</D1>");
            // The next search starts at the previous end tag, so a block is never read twice; once
            // no further start tag exists pos2 is forced to -1 to end the loop.
            pos1 = Math.max(-1, strInput.indexOf(START_TAG, pos2));
            if (pos1 == -1) {
                pos2 = -1;
            } else {
                // The end tag is searched only after the new start tag, so both positions belong
                // to the same block.
                pos2 = Math.max(-1, strInput.indexOf(END_TAG, pos1));
            }
        }
        sb.append("</TBL></doc>");
        logger.debug(sb.toString());
        return sb.toString();
    }

    @Override
    public String transformOutput(SolutioTransaction parent, String transactionsOutput) throws Exception {

        String strOut = transactionsOutput;

        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<AuthResponse>");
        sb.append("<Transaction>");
        sb.append("<TranNum>" + parent.transNo + "</TranNum>");
        sb.append("<TranDate>" + parent.transDate + "</TranDate>");
        sb.append("<AuthLines>" + parent.authLines + "</AuthLines>");
        sb.append("</Transaction>");

        // Reply rows are delimited by <D1>…</D1>; each becomes one <AuthRes> element, and a reply
        // without rows yields only the <Transaction> block.
        int pos1 = Math.max(-1, strOut.indexOf(R_START_TAG));
        int pos2 = Math.max(-1, strOut.indexOf(R_END_TAG));

        //Looping through data
        while (pos1 != -1 && pos2 != -1) {
            // we have delimeters
            pos1 += R_START_TAG_LENGTH;
            String authLine = strOut.substring(pos1, pos2).trim();
            sb.append("<AuthRes>");

            sb.append("<SchemeCode>" + parent.getContent("SO-SCHEME", authLine) + "</SchemeCode>");
            // The member number is passed through paddWithZeros with width 9 on the way out, while
            // PatNum is copied as received.
            sb.append("<MemNum>" + FixedLengthConversion.paddWithZeros(parent.getContent("M-MEMBER", authLine), 9) + "</MemNum>");
            sb.append("<PatNum>" + parent.getContent("D-DEPEND", authLine) + "</PatNum>");
            sb.append("<NappiCode>" + parent.getContent("SC-NAPPI", authLine) + "</NappiCode>");
            sb.append("<AuthDate>" + parent.getContent("AUTH-DATE", authLine) + "</AuthDate>");

            sb.append("<CommencementDate>" + parent.getContent("DT-FROM", authLine) + "</CommencementDate>");
            sb.append("<TerminationDate>" + parent.getContent("DT-TILL", authLine) + "</TerminationDate>");
            // The status element is taken from the back-end RESULT field.
            sb.append("<AuthResStatus>" + parent.getContent("RESULT", authLine) + "</AuthResStatus>");

            sb.append("</AuthRes>");
            // Same advance as in transformInput: the search resumes from the last end tag.
            pos1 = Math.max(-1, strOut.indexOf(R_START_TAG, pos2));
            if (pos1 == -1) {
                pos2 = -1;
            } else {
                pos2 = Math.max(-1, strOut.indexOf(R_END_TAG, pos1));
            }
        }
        sb.append("</AuthResponse>");
        return sb.toString();
    }
}
