/*
 * Base for the pluggable transforms that PpnTransaction creates by class name. A subclass converts
 * the request text and the reply, and receives tqFunctionName after construction.
 */
package MelvaRo.ppn;

public abstract class PpnTransfromInterface {

	final static String R_START_TAG= "<D1>";
	final static String R_END_TAG= "</D1>";
	final static int R_START_TAG_LENGTH= R_START_TAG.length();

	String tqFunctionName="";
	
	public abstract String transformInput(PpnTransaction ppnTransaction,String xmlData)throws Exception;
	public abstract String transformOutput(PpnTransaction ppnTransaction,String strOut)throws Exception;
	
}
