package MelvaRo;

import static MelvaRo.SwitchTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MelvaRo.ppn.AuthTransfrom;
import MelvaRo.ppn.PpnTransaction;

import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The switch started from config/ppn.xml (EchoTestServer as back end). */
class PpnSwitchTest {

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startEcho("9530");
		SwitchTestSupport.startSwitch("config/ppn.xml");
	}

	@Test
	void benefitRequestIsAnsweredWithItsDate() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9520)) {
			String reply = SolutioSwitchTest.sendStx(socket, SolutioSwitchTest.BENEFIT);
			assertTrue(reply.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><MemberBenefitResponse>"));
			assertTrue(reply.endsWith("</MemberBenefitResponse>\u0004"));
			assertEquals("43", tag(reply, "TranNum"));
			assertEquals("001234567", tag(reply, "MembershipNumber"));
			assertEquals("20131023", tag(reply, "BenefitDate"));
		}
	}

	@Test
	void authBackEndRequestTakesBenIdFromBenefitId() throws Exception {
		String request = new AuthTransfrom().transformInput(new PpnTransaction(), SolutioSwitchTest.AUTH);
		assertTrue(request.startsWith("<doc><TQ-FUNCTION>PPNAUTH</TQ-FUNCTION>"));
		assertEquals(2, request.split("<D1>").length - 1);
		assertEquals("20141001", tag(request, "DT-TILL"));
		assertEquals("77", tag(request, "BEN-ID"));
	}
}
