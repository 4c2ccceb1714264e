package MelvaRo;

import static MelvaRo.SwitchTestSupport.send;
import static MelvaRo.SwitchTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** R8: a Transformer named under <transaction-definitions> builds the back end's input for its transaction type. */
class TransformerHookTest {

	/** A deployment's transformer (none ships): tells the back end how long the request was. */
	public static class LengthTransformer implements Jam.Transform.Transformer {
		@Override
		public byte[] transformToInput(byte[] input) {
			// input.length is the byte count of the request the switch hands over, before any
			// transformation.
			return ("<doc><TQ-FUNCTION>MEMENQ</TQ-FUNCTION><LENGTH>" + input.length + "</LENGTH></doc>").getBytes();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		SwitchTestSupport.startEcho("9142");
		SwitchTestSupport.startSwitch("src/test/resources/transformer-hook.xml");
	}

	@Test
	void theNamedTransformerBuildsTheBackEndRequest() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9140)) {
			String reply = send(socket, GenericSwitchTest.REQUEST);
			assertEquals("000", tag(reply, "ERR"));
			// The echo returns the transformer's output as DATA. LENGTH matching REQUEST's length
			// shows the whole request reached the transformer; this holds while REQUEST is
			// single-byte text.
			assertEquals("<doc><TQ-FUNCTION>MEMENQ</TQ-FUNCTION><LENGTH>" + GenericSwitchTest.REQUEST.length() + "</LENGTH></doc>",
					tag(reply, "DATA"));
		}
	}
}
