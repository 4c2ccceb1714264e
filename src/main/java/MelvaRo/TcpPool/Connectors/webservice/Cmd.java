/*
 * Sends a SOAP request as an HTTP POST through Apache HttpClient and returns the reply body as
 * text. callWebService works for any endpoint, action and message, using a client passed in by its
 * caller. The connector classes in this package call it the same way. The main entry point drives
 * it with a fixed endpoint, action and envelope, logs the reply and then shuts that client down.
 */
package MelvaRo.TcpPool.Connectors.webservice;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class Cmd {
//    Main startup method 
    private void start() throws IOException
    {
        String soapAction = getSOAPAction();
         
        HttpClient httpclient = new DefaultHttpClient();
       
        String response = callWebService(getURL(), soapAction, httpclient, getRequest());
        
        Logger.getLogger(Cmd.class.getName()).log(Level.INFO, response);
        // When HttpClient instance is no longer needed,
        // shut down the connection manager to ensure
        // immediate deallocation of all system resources
        httpclient.getConnectionManager().shutdown();     
    }
    
    /**
     * Posts message as a UTF-8 body to url and returns the body of the reply. It neither creates
     * nor releases the client, which stays owned by the caller. BasicResponseHandler turns the
     * entity into a string, and turns a status of 300 or above into an HttpResponseException, so a
     * returned value comes from a reply below 300.
     */
    public String callWebService(String url, String soapAction, HttpClient httpclient, String message) throws IOException
    {
        HttpPost httppost;
        String responseSOAP = "";
        
        httppost = new HttpPost(url);
       
        // Using Soap Action Header:
        httppost.addHeader("Content-Type", "application/xml;charset=UTF-8");
	httppost.addHeader("User-Agent", "Traffic");
	// The header carries soapAction exactly as given, so a caller that needs the quoted form must
	// pass the quotes itself.
	httppost.addHeader("SOAPAction", soapAction);
           
        // Each handler logs at SEVERE and rethrows the same exception. They go from most to least
        // specific because HttpResponseException extends ClientProtocolException, and both, like
        // UnsupportedEncodingException, extend IOException. An earlier IOException handler would
        // make the later ones unreachable, which does not compile.
        try {
                // Set the Http Entity with Request message
                StringEntity entity = new StringEntity(message, "UTF-8");
                httppost.setEntity(entity);
                
                // Create a response handler
                ResponseHandler<String> responseHandler = new BasicResponseHandler();

                // Execute the request and read the response body
               responseSOAP = httpclient.execute(httppost, responseHandler);
               
            } catch (HttpResponseException ex) {
                Logger.getLogger(Cmd.class.getName()).log(Level.SEVERE, null, ex);
                throw ex;
            } catch (ClientProtocolException ex) {
                Logger.getLogger(Cmd.class.getName()).log(Level.SEVERE, null, ex);
                throw ex;
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(Cmd.class.getName()).log(Level.SEVERE, null, ex);
                throw ex;
            } catch (IOException ex) {
                Logger.getLogger(Cmd.class.getName()).log(Level.SEVERE, null, ex);
                throw ex;
            }   
        
        return responseSOAP;        
    }
    
    /**
     * Returns a fixed SOAP 1.1 envelope asking getMember for a single id; the spaces between
     * elements are sent as part of the body.
     */
    public String getRequest()
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://ns.company.example/member/msg/201010/\">" +   
           "   <soapenv:Header/>" +  
           "   <soapenv:Body>" +
              "      <ns:getMember>" +
                "         <ns:id>12345</ns:id>" +
             "      </ns:getMember>" +
           "   </soapenv:Body>" +
        "</soapenv:Envelope>";
    }
    
    // ** SOAPAction ***
    public String getSOAPAction()
    {
        // The escaped quotes belong to the returned value, matching the quoted form that SOAP 1.1
        // uses for this header.
        return "\"http://ns.company.example/member/soap/getMember\"";
    }
    
    
    // *** url of the service ******/
    private String getURL()
    {
        return "http://devserver01.company.example:8080/guidelines/MemberService";
    }       

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        
        new Cmd().start();
    }
    
}
