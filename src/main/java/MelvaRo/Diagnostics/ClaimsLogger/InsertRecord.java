/*
 * Writes ClaimHeader values as one ClaimsLog row through a statement prepared once per instance.
 * The field initialiser opens a connection from DBConnection before the constructor body runs, so
 * DBConnection must already have its URL, user and password. The connection and statement are held
 * for the instance's life and reused by each insert.
 */
package MelvaRo.Diagnostics.ClaimsLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class InsertRecord
{
  private PreparedStatement stmtInsertHeader;
  private Connection conn = DBConnection.getConnection();
  public InsertRecord() throws Exception
  {
    // There is no column list, so the sixteen placeholders map to the table's columns by position.
    stmtInsertHeader = conn.prepareStatement("insert into ClaimsLog values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
  }
  public void insert(ClaimHeader clmHead) throws Exception
  {
    clmHead.print();
    stmtInsertHeader.setString(1,clmHead.tradingPart);
    stmtInsertHeader.setString(2,clmHead.mhgAccount);
    stmtInsertHeader.setString(3,clmHead.srcID);
    stmtInsertHeader.setString(4,clmHead.destID);
    stmtInsertHeader.setString(5,clmHead.trxType);
    stmtInsertHeader.setString(6,clmHead.resubmit);
    stmtInsertHeader.setString(7,clmHead.trxID);
    stmtInsertHeader.setString(8,clmHead.iTrxDt);
    stmtInsertHeader.setString(9,clmHead.oTrxDt);
    stmtInsertHeader.setString(10,clmHead.errCode);
    stmtInsertHeader.setString(11,clmHead.m_member);
    stmtInsertHeader.setString(12,clmHead.scheme);
    stmtInsertHeader.setString(13,clmHead.s_doctor);
    stmtInsertHeader.setString(14,clmHead.function);
    stmtInsertHeader.setString(15,clmHead.clm_input);
    stmtInsertHeader.setString(16,clmHead.clm_output);
    stmtInsertHeader.executeUpdate();

  }
}
