/*
 * Pairs a transform class name with its tq function name; PpnTransaction.getAnInstance reads both
 * fields.
 */
package MelvaRo.ppn;

public class PpnTransfromMetaData {
	public String tqFunctionName;
	public String className;
	@Override
	public String toString() {
		return "className = "+ className + ", tqFunctionName = " + tqFunctionName;
	}

}
