/*
 * Builds a member benefit query for the back end and turns the back end's list of benefit lines
 * into a MemberBenefitResponse. The query copies only the membership number and the benefit date.
 * The reply side walks each D1 block in order and uses its DESC text to decide whether the block
 * starts a new Benefit or is a Dependent entry nested in the Benefit opened before it. The order
 * of the lines therefore defines the nesting.
 */
package MelvaRo.ppn;

import MelvaRo.Utils.FixedLengthConversion;

import org.apache.log4j.Logger;

public class BenefitTransfrom extends PpnTransfromInterface
{
    static final Logger logger = Logger.getLogger(BenefitTransfrom.class);

    public String transformInput(PpnTransaction parent,String strInput) throws Exception
    {
        StringBuffer sb = new StringBuffer("<doc><TQ-FUNCTION>PPNBEN</TQ-FUNCTION>");
        sb.append("<MEM>" + parent.getContent("MembershipNumber",strInput) +"</MEM>");
        // The dependent code is always sent as 99, whatever the input holds.
        sb.append("<DEP>99</DEP>");
        sb.append("<DT>" + parent.getContent("BenefitDate",strInput) +"</DT>");
        sb.append("</doc>");
        return sb.toString();
    }

    public String transformOutput(PpnTransaction parent, String transactionsOutput) throws Exception
    {
        String strOut = transactionsOutput;
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<MemberBenefitResponse>");
        sb.append("<Transaction>");
        sb.append("<TranNum>" + parent.transNo + "</TranNum>");
        sb.append("<TranDate>" + parent.transDate + "</TranDate>");
        sb.append("<AuthLines>" + parent.authLines +"</AuthLines>");
        sb.append("</Transaction>");
        // The membership number is zero padded to nine characters; the date is echoed from the
        // reply.
        sb.append("<MembershipNumber>"+ FixedLengthConversion.paddWithZeros(parent.getContent("MEM",transactionsOutput),9) +"</MembershipNumber>");
        sb.append("<BenefitDate>" + parent.getContent("DT",transactionsOutput) + "</BenefitDate>");
        sb.append("<ListOfBenefits>");

        int pos1 = Math.max(-1,strOut.indexOf("<D1>"));
        int pos2 = Math.max(-1,strOut.indexOf("</D1>"));
        String benLine;
        // Counts D1 blocks, so the code knows whether a Benefit element is open and must be
        // closed.
        int cnt = 0;

        while ((pos1 != -1) && (pos2 != -1))
        {
            pos1 += R_START_TAG_LENGTH;
            benLine = strOut.substring(pos1, pos2).trim();

            cnt++;
            String desc = parent.getContent("DESC",benLine).trim();
            boolean depFound = false;
            String depName = "";
            String depCode = "";

            // A DESC of two digits, a space and at least one more character marks a dependent
            // line: "01 Ann" gives depCode "01" and depName "Ann". Any other DESC starts a new
            // benefit. In that case the Benefit left open by an earlier line is closed first,
            // unless this is the first block.
            if ( (desc.length() > 3) && (desc.charAt(0) >= '0' ) && (desc.charAt(0) <= '9' ) &&
                 (desc.charAt(1) >= '0' ) && (desc.charAt(1) <= '9' ) &&
                 (desc.charAt(2)  == ' ' ) )
            {
                depFound = true;
                depCode = desc.substring(0,2);
                depName = desc.substring(3);
            }
            else if (cnt > 1)
                sb.append("</Benefit>");

            if (!depFound)
            {
                // The Benefit element is left open here so that following dependent lines nest
                // inside it.
                sb.append("<Benefit>");
                sb.append("<Name>" + desc + "</Name>");
                sb.append("<Percentage>" + parent.getContent("B-PER",benLine) + "</Percentage>");
                sb.append("<Limit>" + parent.getContent("B-MAX",benLine) + "</Limit>");
                sb.append("<Used>" + parent.getContent("B-USED",benLine) + "</Used>");
                sb.append("<Available>" + parent.getContent("B-LEFT",benLine) + "</Available>");
            }
            else
            {
                sb.append("<Dependent>");
                sb.append("<DepCode>"+ depCode + "</DepCode>");
                sb.append("<DepName>"+ depName + "</DepName>");
                sb.append("<Percentage>" + parent.getContent("B-PER",benLine) + "</Percentage>");
                sb.append("<Limit>" + parent.getContent("B-MAX",benLine) + "</Limit>");
                sb.append("<Used>" + parent.getContent("B-USED",benLine) + "</Used>");
                sb.append("<Available>" + parent.getContent("B-LEFT",benLine) + "</Available>");
                sb.append("</Dependent>");
            }

            pos1 = Math.max(-1,strOut.indexOf("<D1>",pos2));

            if ( pos1 == -1 )
                pos2 = -1;
            else
                pos2 = Math.max(-1,strOut.indexOf("</D1>",pos1));
        }

        // Closes the last Benefit still open. For DESC values "Hospital", "01 Ann", "Dental", the
        // output is Hospital with Ann nested inside it, then Dental, which is closed here.
        if (cnt > 0)
            sb.append("</Benefit>");

        sb.append("</ListOfBenefits>");
        sb.append("</MemberBenefitResponse>");

        return sb.toString();
    }
}
