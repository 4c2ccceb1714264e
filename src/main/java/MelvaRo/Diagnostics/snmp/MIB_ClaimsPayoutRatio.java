/*
 * Health MIB entry for claims. Each getData call stores the claim transaction count as the success
 * value and the zero-payment claim count as the failed value in the same history slot, then
 * advances historyIndex. getValue reports the inherited result field.
 */
package MelvaRo.Diagnostics.snmp;

import MelvaRo.InterfaceClient.InterfaceClientServer;

import jmgmt.asn1.Asn1Value;
import jmgmt.data.Mib_HealthInterface;
import jmgmt.snmp.io.Varbind;

import org.apache.log4j.Logger;

public class MIB_ClaimsPayoutRatio extends Mib_HealthInterface {
	static final Logger logger = Logger.getLogger(MIB_ClaimsPayoutRatio.class);
	
	@Override
	public Varbind getValue(Asn1Value name)
	{
		return new Varbind(name, new Asn1Value(this.result));
	}
	@Override
	public void getData() {
		successData[historyIndex] = InterfaceClientServer.getClaimTransactions();
		failedData[historyIndex] = InterfaceClientServer.getClaimZeroPaymentTransactions();
		
		historyIndex++;
	}
}
