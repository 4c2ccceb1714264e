/*
 * Opens JDBC connections from static settings. The fields copy ClaimsLoggerConfig values at class
 * initialisation, so later config changes take effect only through setParms. The static block then
 * loads the driver class, printing and swallowing any failure, including a null name. Each
 * getConnection call opens a new connection and keeps only the latest in dbConn.
 */
package MelvaRo.Diagnostics.ClaimsLogger;

import java.sql.Connection;
import java.sql.DriverManager;

public class DBConnection
{
  private static String username = ClaimsLoggerConfig.DB_USER_NAME;
  private static String password = ClaimsLoggerConfig.DB_PASSWORD;
  private static String url = ClaimsLoggerConfig.DB_URL;
  private static Connection dbConn = null;
  private static String driverClassName = ClaimsLoggerConfig.DB_DRIVER_NAME;
  static
  {
    try
    {
      Class.forName(driverClassName);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  private DBConnection()
  {
  }
  public static void setParms(String iUrl,String iUsername,String iPassword)
  {
    url = iUrl;
    username = iUsername;
    password = iPassword;
  }
  public static void setParms(String iUrl,String iUsername,String iPassword,String iDriverClassName)
  {
    url = iUrl;
    username = iUsername;
    password = iPassword;
    // Stores the name only: the driver was loaded by the static block, which does not run again.
    driverClassName = iDriverClassName;
  }
  public static Connection getConnection() throws Exception
  {
    if ((url == null) || (username == null) || (password == null))
    {
      throw new Exception("URL,UserName or Password is null");
    }
    dbConn = DriverManager.getConnection(url,username,password);
    return dbConn;
  }
  public static void main(String[] args) throws Exception
  {
    DBConnection.getConnection();
    System.out.println("here");
  }
}
