package com.mhgad.za.serviceInterface;

/**
 * Stands in for the maker's EJB remote interface of its application server's service controller
 * (no registry serves it); written from its callers, Ejb.EjbConnector and Ejb.JBossEjbConnector.
 */
public interface EjbServiceControllerRemote {

	String execute(String request);

	String echo(String text);
}
