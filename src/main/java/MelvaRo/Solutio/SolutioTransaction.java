/*
 * Handles one tag-delimited text request as an interface transaction. validTransactionType takes a
 * transaction type from the first tag that is not a declaration. transformInput copies tag values
 * into fields and hands the request to a transformer class loaded by reflection.
 * processTransaction forwards the result over the parent's socket, and transformOutput passes the
 * reply through a fresh transformer and appends a trailing byte. Both transform steps rely on
 * useDefault and the header's transaction type, which only validTransactionType sets, so it has to
 * run first.
 */
package MelvaRo.Solutio;

import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.InterfaceClient.InterfaceClientThread;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.InterfaceClient.InterfaceTransaction;
import MelvaRo.InterfaceClient.TransactionException;
import MelvaRo.InterfaceClient.TransactionXref;

import org.apache.log4j.Logger;

public class SolutioTransaction extends InterfaceTransaction {
	final static Logger logger = Logger.getLogger(SolutioTransaction.class);

	static final String START_TAG = "<Auth>";
	static final String END_TAG = "</Auth>";
	static final int START_TAG_LENGTH = START_TAG.length();
	
	static final String R_START_TAG = "<D1>";
	static final String R_END_TAG = "</D1>";
	static final int R_START_TAG_LENGTH = R_START_TAG.length();
	
	
	/**
	 * Set from the matching tag contents by transformInput just before the transformer receives
	 * this object, so the transformer can read them; each is empty when its tag is missing.
	 */
	String transNo ;
	String transDate ;
	String authLines;
	/**
	 * Text of the first real tag, later replaced by the cross-reference's function when the
	 * request is a TRX whose TPE is mapped.
	 */
	String trxTpe = null;
	String source;
	String destination ;
	String transactionNumber;
	String timeStamp ;
	String rawTpe;
	
	/**
	 * True for any TRX request; it makes both transform steps use the DEFAULT map entry, even when
	 * trxTpe was remapped.
	 */
	boolean useDefault;
	
	public static String DEFAULT = "DEFAULT";

	public SolutioTransaction(byte[] requestData, InterfaceHeader iHeader, InterfaceClientThread parent) {
		super(requestData,iHeader,parent);
	}

	public SolutioTransaction() {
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
	public void validTransactionType() throws TransactionException {
		String inTrx = new String(getTransActionInputBytes());
		logger.info("** Transaction in"+inTrx);
		
		int start = -1;
		int end = -1;
		
		// the first tag that is not a processing instruction names the transaction
		for(int i=0;i<inTrx.length(); i++){
			// A '<' not followed by '?' marks a start and a '>' not preceded by '?' marks an end.
			// For "<?xml?><TRX><TPE>" the declaration is skipped, start becomes 7, end becomes 11
			// and trxTpe is "TRX"; any attributes inside the tag stay part of the name.
			if(inTrx.charAt(i)=='<' && inTrx.charAt(i + 1) != '?' ){
				start = i;
			}
			if(inTrx.charAt(i)=='>' && inTrx.charAt(i - 1) != '?' ){
				end = i;
			}
			if(start>-1 && end>-1){
				logger.debug("** start: "+start+" ** End: "+end);
				trxTpe  = inTrx.substring(start+1, end);
				logger.debug("** trxTpe: "+trxTpe);
				break;
			}
		}
		
		useDefault = false;
		// For TRX the real type is read from TPE and mapped through the shared cross-reference;
		// with no table or no entry, trxTpe stays "TRX".
		if(trxTpe !=null && trxTpe.equals("TRX")){
			String transTpe="";
			try {
				transTpe = getContent("TPE",inTrx);
			} catch (Exception e) {
				throw new TransactionException("Invalid  Transaction Type - TPE");
			}
			useDefault = true;
			if(InterfaceClientServer.transactionXRef !=null){
				TransactionXref tXref = InterfaceClientServer.transactionXRef.get(transTpe);
				if(tXref != null){
					trxTpe = tXref.mhgFunction;
				}
			}
		}
		
		logger.info("**** Found transaction="+trxTpe+"=");
		// Found it
		if(trxTpe != null && (useDefault || InterfaceClientServer.trxTransformMapSol.containsKey(trxTpe))){
			// Set the transaction type
			iHeader.setTransActionType(trxTpe);
			return;
		}
		throw new TransactionException("Invalid Transaction Type");
	}

	/**
	 * Returns us an instance of the class that we want to use to transform the data read in
	 * @param solTransfromMetaData
	 * @throws Exception
	 */
	SolTransfromInterface getAnInstance(SolTransfromMetaData solTransfromMetaData) throws Exception {

		Class<?> cls=null;
		SolTransfromInterface solTransfromInterface = null;
			// Loads the named class and builds it with its no-argument constructor, so each call
			// returns a new transformer and nothing carries over between the input and output
			// steps except this transaction's fields.
			cls = Class.forName(solTransfromMetaData.className);
			solTransfromInterface = (SolTransfromInterface) cls.newInstance();
			solTransfromInterface.tqFunctionName =solTransfromMetaData.tqFunctionName;
			logger.debug("tqFunctionName: "+solTransfromInterface.tqFunctionName);
		
		return solTransfromInterface;	
	}

	@Override
	public byte[] transformInput(byte[] transActionInput) throws Exception {
		transNo  = "";
		transDate = "";
		authLines = "";
		// remove the last character
		
		byte[] trxBytes = new byte[transActionInput.length-1];
		// Copies all but the final byte, so a 10-byte request becomes 9 bytes before it is parsed.
		System.arraycopy(transActionInput, 0, trxBytes,0, transActionInput.length-1);
		
		logger.debug("trxBytes transforming ... "+trxBytes.length);
		
		String strInput = new String(trxBytes);
		transNo = getContent("TranNum",strInput);
		transDate = getContent("TranDate",strInput);
		authLines = getContent("AuthLines",strInput);
		
		source = getContent("SRC",strInput);
		destination = getContent("DST",strInput);
		transactionNumber = getContent("SEQ",strInput);
		timeStamp = getContent("TME",strInput);
		rawTpe = getContent("TPE",strInput);
		
		// look in the transform hashmap for the instance to run, then hand it the input
		SolTransfromInterface solTf=null;
		if(useDefault){
			solTf = getAnInstance(InterfaceClientServer.trxTransformMapSol.get(DEFAULT));
		}else{
			solTf = getAnInstance(InterfaceClientServer.trxTransformMapSol.get(iHeader.getTransActionType()));
		}
		
		String out = solTf.transformInput(this, strInput);
		
		return out.getBytes();
		
	}

	@Override
	public byte[] processTransaction(byte[] transactionsInput,
			String connectorID) throws Exception {
		
		// Sends the transformed bytes over the socket of the client thread that received the
		// request.
		return doRpcTransaction(transactionsInput, parent.socket,connectorID,false);
	}

	@Override
	public void setTransactionType() throws Exception {
		// Copies the type chosen in validTransactionType from the header.
		transactionType = iHeader.getTransActionType();

	}

	@Override
	public void setHeaderType() throws Exception {
		// we are going to set the header type to default 
		iHeader.setEnvString("default");
	}

	@Override
	public byte[] transformOutput(byte[] transactionsOutput) throws Exception {
		// look in the transform hashmap for the instance to run, then hand it the output
		SolTransfromInterface solTf =null;
		if(useDefault){
			solTf = getAnInstance(InterfaceClientServer.trxTransformMapSol.get(DEFAULT));
		}else{
			solTf = getAnInstance(InterfaceClientServer.trxTransformMapSol.get(iHeader.getTransActionType()));
		}
		
		String strOut = solTf.transformOutput(this, new String(transactionsOutput));
 
		// append an end-of-transmission byte
		byte[] tBytes = strOut.getBytes();
		// One extra slot holds the 0x04 byte, so a 10-byte reply is sent as 11 bytes.
		byte[] trxBytes = new byte[tBytes.length+1];
		System.arraycopy(tBytes, 0, trxBytes,0, tBytes.length);
		trxBytes[trxBytes.length-1] = 0x04;
		logger.debug("trxBytes sendind ... "+trxBytes.length);
		return trxBytes;
		
	}

	@Override
	public byte[] translateException(Exception e) {
		return null;
	}

	@Override
	public void preTransactionDebugInfo() {
		

	}

	@Override
	public void postTransactionDebugInfo() {
		

	}

	/**
	 * Gets the TQ function for this transaction
	 */
	@Override
	public String getTqFunction() throws Exception{
		byte[] input = getTransformedInputBytes();
		// Without transformed input there is no function to report, so an empty string is returned
		// instead of asking the superclass.
		if(input != null){
			String dStr = super.getTqFunction();
			if(dStr.length()==0){
				return "";
			}else{
				return dStr;
			}
		}else
			return "";
	}
	
	/**
	 * Returns a portion of the message found within the start and end tags
	 * @param tag
	 * @param xmlData
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getContent(String tag,String xmlData) throws Exception{
		String startTag = "<"+tag+">";
		String endTag = "</"+tag+">";
		// Only the first occurrence of each tag is used. For "<SEQ> 12 </SEQ>" start moves from 0
		// to 5, stop is 9, and the trimmed result is "12"; a missing start or end tag yields an
		// empty string.
		int start = xmlData.indexOf(startTag);
		if(start == -1)
			return "";
		
		start += startTag.length();
		
		int stop = xmlData.indexOf(endTag);
		if(stop == -1)
			return "";
		
		return xmlData.substring(start, stop).trim();
	}
}
