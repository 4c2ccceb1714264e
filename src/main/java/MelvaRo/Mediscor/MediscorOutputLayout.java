/*
 * Builds a 105-byte fixed-length response record from an input record plus reply values that are
 * set one at a time. init copies a record type and a 14-byte reference from the input and reads
 * the transaction type at byte 155. The setters store the parsed reply fields. getOutput then
 * blanks bytes 15 onward and writes a paid, rejected or reversal layout, or a system-error layout,
 * chosen from outputType and the transaction type.
 */
package MelvaRo.Mediscor;

import MelvaRo.Utils.FixedLengthConversion;

import org.apache.log4j.Logger;

public class MediscorOutputLayout {
	public static final Logger logger = Logger.getLogger(MediscorOutputLayout.class);

	//the mediskor output fixed length field
	byte output[] = new byte[105];
	
	//Default output values
	static final String RECORDTYPE ="R";
	static final String REJECTED = "R";
	static final String PAID = "P";
	static final String ACCEPTED = "A";
	static final String PROCESS_TYPE = "P";
	static final String REVERSAL_TYPE = "X";
	static final String REVERSAL_REJECT_CODE="87";
	static final String SPACE =" ";
	//Processing the output type (NORMAL/ERROR)
	int outputType=0;
	/**
	 * Chosen through the constructor or setOutputType. SYSTEM_ERROR_OUTPUT skips the
	 * transaction-type layouts in getOutput.
	 */
	static final int NORMAL_OUTPUT=0;
	static final int SYSTEM_ERROR_OUTPUT=1;
	
	
	//Input Field
	String trxType = null; 
	
	//Output Fields
	String clmAuthNo = null;
	int clmScriptLevel=0;
	String clmScriptCode=null;
	String clmScripterMess=null;
	int clmFeesCharged=0;
	int clmComm=0;
	int clmCheckFee=0;	
	int clmAmountToPay=0;
	
	public MediscorOutputLayout(byte[] inputTrans){
		init(inputTrans,NORMAL_OUTPUT);
	}	
	
	
	public MediscorOutputLayout(byte[] inputTrans, int outputType) {
		init(inputTrans,outputType);
	}
	
	private void init(byte[] inputTrans,int outputType){
		System.arraycopy(RECORDTYPE.getBytes(), 0, output, 0, 1);
		// Input bytes 131-144 go to output positions 1-14 only when the input has more than 144
		// bytes. Otherwise those positions keep their initial zero bytes, because getOutput only
		// fills from 15.
		if (inputTrans.length>144){
			System.arraycopy(inputTrans, 131, output, 1, 14);
		}
		// Byte 155 is read only when the input has at least 156 bytes. Otherwise trxType stays
		// null, and a normal output writes neither the paid nor the reversal layout.
		if (inputTrans.length>155){
			byte type[] = new byte[1];
			System.arraycopy(inputTrans, 155, type, 0, 1);
			this.trxType = new String(type);	
		}
		this.outputType=outputType;
	}

	public byte[] getOutput(){
		// Each call first blanks positions 15-104, so any field a branch leaves alone comes out as
		// spaces, and a repeated call keeps no earlier values.
		fillOutput(SPACE, 15, output.length - 15);
		if (outputType == NORMAL_OUTPUT){
			if (PAID.equals(this.trxType)){
				// Script level 0 pays with blank message areas. Levels 1-3 pay and also write the
				// message. Level 4 or more rejects and puts the script code at positions 30-31.
				if(clmScriptLevel >0){
					fillOutput(clmScripterMess, 32, 20);
					fillOutput(clmScripterMess, 65, 40);
				}else{
					fillOutput(SPACE, 32, 20);
					fillOutput(SPACE, 65, 40);					
				}
				if (clmScriptLevel<4){
					fillOutput(clmAuthNo, 15, 14);
					fillOutput(PAID, 29, 1);
					fillOutput(SPACE, 30, 2);
					fillOutput(clmAmountToPay, 52, 6);
					// Example: fees 1000, commission 50, checking fee 20 and amount to pay 900
					// give 1000 - 50 + 20 - 900 = 70, written into the six-byte field at 58.
					int benefitExceeded = clmFeesCharged - clmComm + clmCheckFee - clmAmountToPay;
					fillOutput(benefitExceeded, 58, 6);
					fillOutput(SPACE, 64, 1);
					logger.debug("PROCESS_TYPE "+clmScriptLevel+"|"+clmAuthNo+"|"+PAID+"|"+clmAmountToPay+"|"+benefitExceeded);
					
				}else{
					fillOutput(SPACE, 15, 14);
					fillOutput(REJECTED, 29, 1);
					// The field is two bytes wide, so only the first two bytes of the
					// four-character code stored by setErrorLevelArea are copied.
					fillOutput(clmScriptCode, 30, 2);
					fillOutput(SPACE, 52, 13);
				}
			}
			else if (REVERSAL_TYPE.equals(this.trxType)){
				fillOutput(clmAuthNo, 15, 14);
				fillOutput(ACCEPTED, 29, 1);
				fillOutput(SPACE, 30, 2);
				fillOutput(SPACE, 32, 33);
			}
		}else{
				// The rejected layout is written whatever trxType holds. A null message is
				// replaced by SYSTEM ERROR, which also sets the code to 92.
				fillOutput(REJECTED, 29, 1);
				if (clmScripterMess==null){
					setSystemError("SYSTEM ERROR");
				}
				fillOutput(clmScriptCode, 30, 2);
				fillOutput(clmScripterMess, 32, 20);
				fillOutput(clmScripterMess, 65, 40);	
			
		}
		logger.debug("Mediskor Output = "+new String(output));
		return 	output;
	}
	
	private void fillOutput(String inStr, int outPos, int length){
		if (inStr==null)
			inStr=SPACE;
		// Null becomes a single space before padding. arraycopy takes exactly length bytes from
		// fillString's result, so that result must have at least length bytes.
		System.arraycopy(FixedLengthConversion.fillString(inStr,length).getBytes(), 0, output, outPos, length);
	}
	
	public void setOutputType(int outputType){
		this.outputType = outputType;
	}
	
	private void fillOutput(int inInt, int outPos, int length){
		// Numbers are turned into text and passed through paddWithZeros with the field width. The
		// same exact-length byte copy applies.
		System.arraycopy(FixedLengthConversion.paddWithZeros(inInt+"", length).getBytes(), 0, output, outPos, length);
	}

	/**
	 * @param clmAuthNo The clmAuthNo to set.
	 */
	public void setClmAuthNo(String clmAuthNo) {
		this.clmAuthNo = clmAuthNo;
	}
	/**
	 * @param clmScriptLevel The clmScriptLevel to set.
	 */
	public void setClmScriptLevel(String clmScriptLevel) {
		// Integer.parseInt throws NumberFormatException on blank or non-numeric text. The fee,
		// commission, checking-fee and amount setters behave the same way.
		this.clmScriptLevel= Integer.parseInt(clmScriptLevel);
	}
	/**
	 * @param errorLevelArea The error area: first four characters are the script code, the rest the message.
	 */
	public void setErrorLevelArea(String errorLevelArea) {
		// Needs at least four characters or substring throws. For example, "E123NOT FOUND" gives
		// code "E123" and message "NOT FOUND".
		this.clmScriptCode= errorLevelArea.substring(0,4);
		this.clmScripterMess= errorLevelArea.substring(4);
	}
	
	/**
	 * @param clmScripterMess The clmScripterMess to set.
	 */
	public void setClmScripterMess(String clmScripterMess) {
		this.clmScripterMess= clmScripterMess;
	}
	/**
	 * @param clmFeesCharged The clmFeesCharged to set.
	 */
	public void setClmFeesCharged(String clmFeesCharged) {
		this.clmFeesCharged = Integer.parseInt(clmFeesCharged) ;
	}
	/**
	 * @param clmComm The clmComm to set.
	 */
	public void setClmComm(String clmComm) {
		this.clmComm = Integer.parseInt(clmComm) ;
	}
	
	public void setClmCheckFee(String clmCheckFee){
		this.clmCheckFee = Integer.parseInt(clmCheckFee);
	}
	
	/**
	 * @param clmAmountToPay The clmAmountToPay to set.
	 */
	public void setClmAmountToPay(String clmAmountToPay) {
		this.clmAmountToPay = Integer.parseInt(clmAmountToPay);
	}
	
	public void setSystemError(String clmScripterMess){
		// Overwrites any code stored earlier by setErrorLevelArea.
		clmScriptCode = "92"; 
		this.clmScripterMess = clmScripterMess;
	}
	
	
	

}
