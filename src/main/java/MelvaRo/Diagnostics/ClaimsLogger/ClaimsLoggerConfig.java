/*
 * Process-wide mutable settings, null or zero until assigned; DBConnection copies the database
 * values only once, when its class initialises.
 */
package MelvaRo.Diagnostics.ClaimsLogger;

public class ClaimsLoggerConfig
{
  public static String DB_DRIVER_NAME = null;
  public static String DB_URL = null;
  public static String DB_USER_NAME = null;
  public static String DB_PASSWORD = null;
  public static String SB_TCP_SERVER = null;
  public static int SB_TCP_PORT = 0;
  public static long SB_TRANSACTION_TIMEOUT = 0;
}
