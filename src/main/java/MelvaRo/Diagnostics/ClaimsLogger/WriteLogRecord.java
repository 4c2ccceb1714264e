package MelvaRo.Diagnostics.ClaimsLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes one ClaimsLog row per transaction (MediSwitchLogger): the claim header is filled
 * from the tags of the request and the reply, and inserted with InsertRecord.
 */
public class WriteLogRecord
{
  private InsertRecord insertRecord = null;
  private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  public void insert(String input,String output) throws Exception
  {
    if (insertRecord == null)
    {
      insertRecord = new InsertRecord();
    }
    ClaimHeader clmHead = new ClaimHeader();
    clmHead.tradingPart = getContent("SRC",input);
    clmHead.mhgAccount = getContent("CLM_ACCOUNT",output);
    clmHead.srcID = getContent("SRC",input);
    clmHead.destID = getContent("DST",input);
    clmHead.trxType = getContent("TPE",input);
    clmHead.resubmit = getContent("RESUBMIT",input);
    clmHead.trxID = getContent("SEQ",input);
    clmHead.oTrxDt = timeFormat.format(new Date());
    String requestTime = getContent("TME",input);
    clmHead.iTrxDt = requestTime.equals("") ? clmHead.oTrxDt : requestTime;
    clmHead.errCode = getContent("ERR",output);
    clmHead.function = getContent("FUNCTION",input);
    clmHead.m_member = getContent("MEMBER",input);
    clmHead.scheme = getContent("SCHEME",input);
    clmHead.s_doctor = getContent("DOCTOR",input);
    clmHead.clm_input = input;
    clmHead.clm_output = output;
    insertRecord.insert(clmHead);
  }

  // Returns the trimmed text between <tag> and </tag>, or "" when either tag is missing
  private String getContent(String tag,String xmlData)
  {
    int start = xmlData.indexOf("<" + tag + ">");
    int stop = xmlData.indexOf("</" + tag + ">");
    if (start == -1 || stop == -1)
    {
      return "";
    }
    return xmlData.substring(start + tag.length() + 2,stop).trim();
  }
}
