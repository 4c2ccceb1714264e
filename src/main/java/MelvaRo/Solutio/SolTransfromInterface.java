/*
 * Base of the transforms: transformInput builds the back-end request and transformOutput the
 * reply. Subclasses share the <D1> row delimiters and tqFunctionName, which is empty by default.
 */
package MelvaRo.Solutio;

public abstract class SolTransfromInterface {

    static final String R_START_TAG = "<D1>";
    static final String R_END_TAG = "</D1>";
    static final int R_START_TAG_LENGTH = R_START_TAG.length();
    String tqFunctionName = "";

    public abstract String transformInput(SolutioTransaction parent, String strInput) throws Exception;

    public abstract String transformOutput(SolutioTransaction parent, String transactionsOutput) throws Exception;
}
