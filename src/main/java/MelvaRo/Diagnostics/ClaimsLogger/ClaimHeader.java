/*
 * Holds one claim log entry as sixteen public string fields, with no constructor or checks, and
 * prints them for debugging.
 */
package MelvaRo.Diagnostics.ClaimsLogger;

public class ClaimHeader
{
    public String tradingPart;
    public String mhgAccount;
    public String srcID;
    public String destID;
    public String trxType;
    public String resubmit;
    public String trxID;
    public String iTrxDt;
    public String oTrxDt;
    public String errCode;
    /**
     * Bound to parameter 14 by InsertRecord, after s_doctor, not in the order declared here.
     */
    public String function;
    public String m_member;
    public String scheme;
    public String s_doctor;
    public String clm_input;
    public String clm_output;

    /**
     * Writes one name-value line per field to standard output in declaration order; an unset field
     * prints as null.
     */
    public void print()
    {
        System.out.println("tradingPart " + tradingPart);
        System.out.println("mhgAccount " + mhgAccount);
        System.out.println("srcID " + srcID);
        System.out.println("destID " + destID);
        System.out.println("trxType " + trxType);
        System.out.println("resubmit " + resubmit);
        System.out.println("trxID " + trxID);
        System.out.println("iTrxDt " + iTrxDt);
        System.out.println("oTrxDt " + oTrxDt);
        System.out.println("errCode " + errCode);
        System.out.println("function " + function);
        System.out.println("m_member " + m_member);
        System.out.println("scheme " + scheme);
        System.out.println("s_doctor " + s_doctor);
        System.out.println("clm_input " + clm_input);
        System.out.println("clm_output " + clm_output);
    }
}
