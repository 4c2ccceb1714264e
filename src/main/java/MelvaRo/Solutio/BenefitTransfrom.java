/*
 * Builds a SOLBEN benefit enquiry for one member and converts the back-end reply into a
 * MemberBenefitResponse. transformOutput treats the reply as an ordered list of <D1> rows. A row
 * whose description does not start with a two-digit code opens a new <Benefit>. Rows that do start
 * with such a code are written as <Dependent> entries inside the benefit opened before them. The
 * open <Benefit> is closed when the next main row arrives or after the loop.
 */
package MelvaRo.Solutio;

import MelvaRo.Utils.FixedLengthConversion;

import org.apache.log4j.Logger;

public class BenefitTransfrom extends SolTransfromInterface {

    static final Logger logger = Logger.getLogger(BenefitTransfrom.class);

    @Override
    public String transformInput(SolutioTransaction parent, String strInput) throws Exception {
        StringBuffer sb = new StringBuffer("<doc><TQ-FUNCTION>SOLBEN</TQ-FUNCTION>");
        String mem = parent.getContent("MembershipNumber", strInput);
        sb.append("<MEM>" + mem + "</MEM>");
        // The dependant code is always sent as 99 rather than taken from the input.
        sb.append("<DEP>99</DEP>");
        String dt = parent.getContent("BenefitDate", strInput);
        sb.append("<DT>" + dt + "</DT>");
        sb.append("</doc>");
        return sb.toString();
    }

    @Override
    public String transformOutput(SolutioTransaction parent, String transactionsOutput) throws Exception {
        String strOut = transactionsOutput;
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<MemberBenefitResponse>");
        sb.append("<Transaction>");

        sb.append("<TranNum>" + parent.transNo + "</TranNum>");
        sb.append("<TranDate>" + parent.transDate + "</TranDate>");
        sb.append("<AuthLines>" + parent.authLines + "</AuthLines>");
        sb.append("</Transaction>");

        // MEM and DT are read from the whole reply, not from a row; MEM is passed through
        // paddWithZeros with width 9.
        sb.append("<MembershipNumber>" + FixedLengthConversion.paddWithZeros(parent.getContent("MEM", transactionsOutput), 9) + "</MembershipNumber>");
        sb.append("<BenefitDate>" + parent.getContent("DT", transactionsOutput) + "</BenefitDate>");
        sb.append("<ListOfBenefits>");

        int pos1 = Math.max(-1, strOut.indexOf(R_START_TAG));
        int pos2 = Math.max(-1, strOut.indexOf(R_END_TAG));
        // cnt counts every row read, main or dependant, and decides when a closing </Benefit> is
        // due.
        int cnt = 0;
        //Looping through data
        while (pos1 != -1 && pos2 != -1) {
            // we have delimeters
            pos1 += R_START_TAG_LENGTH;
            String benLine = strOut.substring(pos1, pos2).trim();
            cnt++;
            String desc = parent.getContent("DESC", benLine).trim();
            boolean depFound = false;
            String depName = "";
            String depCode = "";
            // A dependant row needs a trimmed description of more than three characters starting
            // with two digits and a space: "01 SPOUSE" gives depCode "01" and depName "SPOUSE",
            // while "HOSPITAL" or a bare "01" is treated as a main benefit.
            if (desc.length() > 3
                    && desc.charAt(0) >= '0' && desc.charAt(0) <= '9'
                    && desc.charAt(1) >= '0' && desc.charAt(1) <= '9'
                    && desc.charAt(2) == ' ') {
                depFound = true;
                depCode = desc.substring(0, 2);
                depName = desc.substring(3);
            } else {
                // Closes the benefit left open by earlier rows; on the very first row nothing is
                // open yet, so no tag is written.
                if (cnt > 1) {
                    sb.append("</Benefit>");
                }
            }
            if (!depFound) {
                //is a MainMember
                sb.append("<Benefit>");
                sb.append("<Name>" + desc + "</Name>");
                sb.append("<Percentage>" + parent.getContent("B-PER", benLine) + "</Percentage>");
                sb.append("<Limit>" + parent.getContent("B-MAX", benLine) + "</Limit>");
                sb.append("<Used>" + parent.getContent("B-USED", benLine) + "</Used>");
                sb.append("<Available>" + parent.getContent("B-LEFT", benLine) + "</Available>");
            } else {
                //is a Dependant
                sb.append("<Dependent>");
                sb.append("<DepCode>" + depCode + "</DepCode>");
                sb.append("<DepName>" + depName + "</DepName>");
                sb.append("<Percentage>" + parent.getContent("B-PER", benLine) + "</Percentage>");
                sb.append("<Limit>" + parent.getContent("B-MAX", benLine) + "</Limit>");
                sb.append("<Used>" + parent.getContent("B-USED", benLine) + "</Used>");
                sb.append("<Available>" + parent.getContent("B-LEFT", benLine) + "</Available>");
                sb.append("</Dependent>");
            }
            pos1 = Math.max(-1, strOut.indexOf(R_START_TAG, pos2));
            if (pos1 == -1) {
                pos2 = -1;
            } else {
                pos2 = Math.max(-1, strOut.indexOf(R_END_TAG, pos1));
            }
        }
        // Closes the last open benefit; with no rows at all the list stays empty.
        if (cnt > 0) {
            sb.append("</Benefit>");
        }
        sb.append("</ListOfBenefits>");
        sb.append("</MemberBenefitResponse>");
        return sb.toString();
    }
}
