/*
 * Handles one tagged-text request in the InterfaceClient framework. validTransactionType finds the
 * first element name in the raw input and resolves it to a transaction type: either directly, when
 * that name is a key of trxTransformMapPpn, or, for TRX, through the TPE content and the
 * transactionXRef map. transformInput strips the trailing terminator byte, stores header fields in
 * instance fields, and hands the text to a transform object built by reflection. transformOutput
 * picks the transform the same way and appends a 0x04 byte. useDefault is set only in
 * validTransactionType and read by both transforms, so validTransactionType must run first on the
 * same instance.
 */
package MelvaRo.ppn;

import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.InterfaceClient.InterfaceClientThread;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.InterfaceClient.InterfaceTransaction;
import MelvaRo.InterfaceClient.TransactionException;
import MelvaRo.InterfaceClient.TransactionXref;

import org.apache.log4j.Logger;

public class PpnTransaction extends InterfaceTransaction {
	public PpnTransaction(byte[] requestData, InterfaceHeader iHeader,InterfaceClientThread parent){
		super(requestData, iHeader,parent);
	}
	public PpnTransaction() {}

	@Override
	public boolean isPingOrHandshakeFunction() {return false;}

	@Override
	public boolean isPingOrHandshake() {return false;}


	static final String START_TAG= "<Auth>";
	static final String END_TAG= "</Auth>";
	static final int START_TAG_LENGTH= START_TAG.length();

	static final String R_START_TAG= "<D1>";
	static final String R_END_TAG= "</D1>";
	static final int R_START_TAG_LENGTH= R_START_TAG.length();
	static final Logger logger	= Logger.getLogger(PpnTransaction.class);

	String	transNo,transDate,authLines,trxTpe=null,source,destination,transactionNumber,timeStamp,rawTpe;
	boolean useDefault;

	@Override
	public void validTransactionType() throws TransactionException {
		String inTrx = new String(getTransActionInputBytes());
		logger.info("** Transaction in"+inTrx);
		int start= -1;
		int end	 = -1;
		// Records the latest '<' not followed by '?' and the latest '>' not preceded by '?', and
		// stops once both are set. For "<?xml?><TRX>" both ends of the declaration are skipped,
		// start=7 and end=11, giving "TRX".
		for(int i=0;i<inTrx.length();i++){
			if(inTrx.charAt(i)=='<' && inTrx.charAt(i+1)!='?'){
				start=i;
			}
			if(inTrx.charAt(i)=='>' && inTrx.charAt(i-1)!='?'){
				end =i;
			}
			if(start > -1 && end > -1){
				logger.debug("** start: "+start+" ** End: "+end);
				trxTpe=inTrx.substring(start+1,end);
				logger.debug("** trxTpe: "+trxTpe);
				break;
			}
		}
		// Reset on each call, so a TRX flag from an earlier request never carries over.
		useDefault= false;
		if(trxTpe != null && trxTpe.equals("TRX")){
			String transTpe="";
			try{
				// Any exception from getContent becomes a TransactionException, so a malformed TPE
				// rejects the request.
				transTpe=getContent("TPE",inTrx);
			}catch(Exception e){
				throw new TransactionException("Invalid  Transaction Type - TPE");
			}
			// A TRX request is accepted without a trxTransformMapPpn lookup, and later uses the
			// DEFAULT transform. If no cross-reference entry exists, the type stays "TRX".
			useDefault= true;
			if(InterfaceClientServer.transactionXRef!=null){
				TransactionXref tXref =InterfaceClientServer.transactionXRef.get(transTpe);
				if(tXref !=null){
					trxTpe=tXref.mhgFunction;
				}
			}
		}
		logger.info("**** Found transaction="+trxTpe+"=");
		if(trxTpe !=null && (useDefault || InterfaceClientServer.trxTransformMapPpn.containsKey(trxTpe))){
			iHeader.setTransActionType(trxTpe);
		}
		else
			throw new TransactionException("Invalid Transaction Type");	
	}
	/**
	 * Loads the class named in the metadata, creates it with its no-argument constructor and
	 * copies tqFunctionName into it. Each call builds a fresh instance. Null metadata, meaning the
	 * type is absent from the map, fails with a NullPointerException.
	 */
	PpnTransfromInterface getAnInstance(PpnTransfromMetaData ppnTransfromMetaData) throws Exception{
		Class<?> cls=null;
		PpnTransfromInterface ppnTransfromInterface=null;
		cls = Class.forName ( ppnTransfromMetaData.className);
		ppnTransfromInterface =(PpnTransfromInterface)cls.newInstance();
		ppnTransfromInterface.tqFunctionName=ppnTransfromMetaData.tqFunctionName;
		logger.debug("tqFunctionName: "+ppnTransfromInterface.tqFunctionName);
		return ppnTransfromInterface;
	}

	public static String DEFAULT= "DEFAULT";
	@Override
	public byte[] transformInput(byte[] transActionInput)throws Exception {
		// Cleared first so values from an earlier request are not reused if an extraction below
		// throws.
		transNo 	="";
		transDate	="";
		authLines	="";
		// drop the trailing terminator byte
		byte[] trxBytes= new byte[transActionInput.length-1];
		System.arraycopy(transActionInput, 0 ,trxBytes, 0, transActionInput.length-1);
		logger.debug("trxBytes transforming ... "+ trxBytes.length);
		String strInput = new String(trxBytes);
		// getContent returns "" for an absent tag, so each missing header field is stored as "".
		transNo 		= getContent("TranNum",strInput);
		transDate		= getContent("TranDate",strInput);
		authLines		= getContent("AuthLines",strInput);
		source			= getContent("SRC",strInput);
		destination		= getContent("DST",strInput);
		transactionNumber = getContent("SEQ",strInput);
		timeStamp		= getContent("TME",strInput);
		rawTpe			= getContent("TPE",strInput);

		PpnTransfromInterface ppnTf=null;
		if(useDefault){
			ppnTf=getAnInstance(InterfaceClientServer.trxTransformMapPpn.get(DEFAULT));
		}else{
			ppnTf=getAnInstance(InterfaceClientServer.trxTransformMapPpn.get(iHeader.getTransActionType()));
		}
		// The transform receives this transaction, so it can read the fields captured above.
		String out=ppnTf.transformInput(this, strInput);
		return out.getBytes();
	}

	@Override
	public byte[] processTransaction(byte[] transactionsInput,String connectorID)throws Exception {
		return doRpcTransaction(transactionsInput,parent.socket,connectorID,false);
	}

	@Override
	public void setTransactionType() throws Exception {
		transactionType	= iHeader.getTransActionType();

	}
	@Override
	public void setHeaderType() throws Exception {
		iHeader.setEnvString("default");

	}
	@Override
	public void preTransactionDebugInfo() {}

	@Override
	public byte[] transformOutput(byte[] transactionsOutput) throws Exception {
		PpnTransfromInterface ppnTf=null;
		if(useDefault){
			ppnTf=getAnInstance(InterfaceClientServer.trxTransformMapPpn.get(DEFAULT));
		}else{
			ppnTf=getAnInstance(InterfaceClientServer.trxTransformMapPpn.get(iHeader.getTransActionType()));
		}
		String strOut=ppnTf.transformOutput(this, new String(transactionsOutput));
		byte[] tBytes=strOut.getBytes();

		// append the 0x04 terminator byte
		byte[] trxBytes= new byte[tBytes.length+1];
		System.arraycopy(tBytes, 0 ,trxBytes, 0, tBytes.length);
		trxBytes[trxBytes.length-1]=(byte)0x04;
		logger.debug("trxBytes sendind ... "+ trxBytes.length);
		return trxBytes;
	}
	@Override
	public byte[] translateException(Exception e) {return null;}

	@Override
	public void postTransactionDebugInfo() {}

	@Override
	public String getTqFunction() throws Exception{
		// Without transformed input there is no function to report, so "" is returned instead of
		// calling the superclass.
		byte[] input=getTransformedInputBytes();
		if(input !=null){
			String dStr= super.getTqFunction();
			if(dStr.length()==0)
				return "";
			else
				return dStr;
		}
		else
			return "";
	}
	@Override
	public String getContent(String tag, String xmlData) throws Exception {
		// Matches only the first occurrence of the exact start tag, without attributes. For tag
		// "SEQ" and data "<SEQ> 12 </SEQ>", start lands after the tag, stop at "</SEQ>", and the
		// trimmed result is "12". A missing start or end tag yields "".
		String startTag="<"+tag+">";
		String endTag="</"+tag+">";
		int start=xmlData.indexOf(startTag);
		if(start ==-1)
			return "";
		start+=startTag.length();
		int stop=xmlData.indexOf(endTag);
		if(stop ==-1)
			return "";
		return xmlData.substring(start,stop).trim();
	}
}
