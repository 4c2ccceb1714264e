package org.ksoap.transport;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.ksoap.SoapObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for kSOAP 1's HTTP transport (no registry serves kSOAP 1), written from its caller
 * webservice.WebserviceConnector: call sends the SoapObject as a SOAP 1.1 envelope by HTTP POST (httpclient 4)
 * to the url with the SOAPAction header, and returns the text of the result, the first element inside the
 * response element of the answer's Body (or the response element's own text when it has no child).
 */
public class HttpTransportSE {

	static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	String url;
	String soapAction;

	public HttpTransportSE(String url, String soapAction) {
		this.url = url;
		this.soapAction = soapAction;
	}

	public Object call(SoapObject request) throws Exception {
		String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + SOAP_ENV
				+ "\"><SOAP-ENV:Body><" + request.getName() + " xmlns=\"" + request.getNamespace() + "\"/>"
				+ "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
		HttpPost post = new HttpPost(url);
		post.addHeader("Content-Type", "text/xml; charset=utf-8");
		post.addHeader("SOAPAction", soapAction);
		post.setEntity(new StringEntity(envelope, "UTF-8"));
		String answer;
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			answer = client.execute(post, new BasicResponseHandler());
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element body = (Element) factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer.getBytes("UTF-8")))
				.getElementsByTagNameNS(SOAP_ENV, "Body").item(0);
		Element response = firstElement(body);
		Element result = firstElement(response);
		// This stub always returns the result's text as a String, whereas kSOAP deserializes the
		// result according to its declared type.
		return (result != null ? result : response).getTextContent();
	}

	static Element firstElement(Node parent) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node.getNodeType() == Node.ELEMENT_NODE)
				return (Element) node;
		return null;
	}
}
