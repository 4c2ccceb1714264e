/*
 * Runs a switch from config/medipos.xml on port 9610, using the helpers and CLAIM of
 * SingleLineSwitchTest. The first test sends a claim with no back end listening and checks the
 * error record. It then starts the echo server and checks what is forwarded and answered. Once
 * started, the echo server stays up for the other tests.
 */
package MelvaRo;

import static MelvaRo.SingleLineSwitchTest.CLAIM;
import static MelvaRo.SingleLineSwitchTest.assertReply;
import static MelvaRo.SingleLineSwitchTest.backEnd;
import static MelvaRo.SingleLineSwitchTest.sendMk;
import static MelvaRo.SwitchTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The switch started from config/medipos.xml; the EchoTestServer back end only comes up during the test. */
class MediposSwitchTest {

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startSwitch("config/medipos.xml");
	}

	@Test
	void claimIsAnsweredWithTheErrorRecordWhileTheBackEndIsDownThenThroughIt() throws Exception {
		// Element 1 of sendMk's result is the answer record; its fields come from the saved
		// request.
		String error = sendMk(9610, 'M', CLAIM, 128)[1];
		// the error record carries the request's saved date and time, member and script number
		assertEquals("MEDIPOS 1201" + "20131023" + "101500" + "12345678           " + "0526" + "000000000000000"
				+ "             " + "SC000042", error);

		// From here on, backEnd collects what the switch sends to the echo server.
		SingleLineSwitchTest.startEchoAndWatchIt();
		String[] reply = sendMk(9610, 'M', CLAIM, 128);
		// The newest element is the request this claim produced; wrapping it in DATA lets tag()
		// read its fields.
		String xml = "<DATA>" + backEnd.get(backEnd.size() - 1) + "</DATA>";
		assertEquals("REALCLM", tag(xml, "TQ-FUNCTION"));
		assertEquals("C", tag(xml, "FUNCTION"));
		assertEquals("12345678", tag(xml, "MEMBER"));
		assertEquals("SC000042", tag(xml, "SCRIPT"));
		assertEquals("0094B00010094", reply[0]);
		assertReply(reply[1], "MEDIPOS ", "02", "101500", "PR000123");
	}

	@Test
	void statusIsAnsweredUnderOneHeader() throws Exception {
		SingleLineSwitchTest.assertStatus(9610);
	}

	@Test
	void unknownCodeAndShortStatus() throws Exception {
		SingleLineSwitchTest.assertUnknownCodeAndShortStatus(9610, "MEDIPOS ");
	}
}
