package org.ksoap;

/**
 * Stands in for kSOAP 1's SoapObject (no registry serves kSOAP 1): the request element of a SOAP call,
 * written from its caller webservice.WebserviceConnector.
 */
public class SoapObject {

	String namespace;
	String name;

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}
}
