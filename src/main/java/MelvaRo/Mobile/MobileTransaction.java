/*
 * Pass-through transaction: input and output bytes are returned unchanged, every transaction type
 * is accepted, and nothing is treated as a ping or handshake. Processing forwards the request over
 * the parent thread's socket through doRpcTransaction. The transaction type comes straight from
 * the header.
 */
package MelvaRo.Mobile;

import MelvaRo.InterfaceClient.InterfaceClientThread;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.InterfaceClient.InterfaceTransaction;
import MelvaRo.InterfaceClient.TransactionException;

public class MobileTransaction extends InterfaceTransaction {
	
	public MobileTransaction (byte[] requestData, InterfaceHeader iHeader, InterfaceClientThread parent) {
		super(requestData, iHeader, parent);
	}

	@Override
	public byte[] translateException(Exception e) {
		return null;
	}

	@Override
	public void validTransactionType() throws TransactionException {
		return;
	}

	@Override
	public boolean isPingOrHandshakeFunction() {
		return false;
	}

	@Override
	public boolean isPingOrHandshake() {
		return false;
	}

	@Override
	public byte[] transformInput(byte[] transactionsInput) throws Exception {
		return transactionsInput;
	}

	@Override
	public byte[] processTransaction(byte[] transactionsInput, String connectorID) throws Exception {
		return doRpcTransaction(transactionsInput, parent.socket, connectorID, false);
	}

	@Override
	public byte[] transformOutput(byte[] transactionsOutput) throws Exception {
		return transactionsOutput;
	}

	@Override
	public void setTransactionType() throws Exception {
		// Reads the type the header parsed, so the header's input must be set before this call.
		transactionType = iHeader.getTransActionType();
	}
}
