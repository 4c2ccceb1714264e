/*
 * Servlet that, at init, looks up ServerFacadeHome in the component's JNDI environment, creates
 * the remote bean and keeps either the creation time or the error text. Each GET asks the bean for
 * getTransactions, retrying once after a fresh lookup if that fails. It writes the result and the
 * creation message as a small HTML page.
 */
package MelvaRo.TcpPool.Connectors.Ejb.Www.Servlets;

import MelvaRo.TcpPool.Connectors.Ejb.RemoteBean.ServerFacadeHome;
import MelvaRo.TcpPool.Connectors.Ejb.RemoteBean.ServerFacadeRemote;

import java.io.IOException;
import java.io.PrintWriter;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	ServerFacadeHome hh = null;
	ServerFacadeRemote hr = null;
	/**
	 * Success replaces this text with the timing, while a failure appends the exception text to
	 * whatever the field holds.
	 */
	String createString = "Bean creation failed: ";

	public void initEjb() {

		try {
			long time1 = System.currentTimeMillis();

			hh = (ServerFacadeHome) new InitialContext().lookup("java:comp/env/ejb/ServerFacadeEjb");
			hr = hh.create();

			long time2 = System.currentTimeMillis();
			createString = "Bean creation time: " + (time2 - time1);
		} catch (Exception e) {
			createString += e.toString();
			e.printStackTrace();
		}

	}

	public void init(ServletConfig _config) throws ServletException {
		super.init();
		initEjb();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String trxStr = null;
		try {

			// If init failed, hr is null and the NullPointerException sends this into the retry.
			trxStr = hr.getTransactions() + "";

		} catch (Exception exx) {
			// Retry once after recreating the bean
			initEjb();
			try {
				trxStr = hr.getTransactions() + "";
			} catch (Exception eee) {
				// A second failure shows the exception text in place of the transactions value.
				trxStr = eee.toString();
			}
		}

		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.println("<html><head><title>Test Controller Facade</title></head>");
		out.println("<body><h1>Test Controller Facade</h1></body>");
		String s = createString;
		out.println("<br>" + createString);
		try {
			out.println("<br>transactions : " + trxStr);
		} catch (Exception e) {
			out.println("<br>Error : " + e.toString());
		}

		out.println("<br>" + s);

		out.println("</html>");
	}

}
