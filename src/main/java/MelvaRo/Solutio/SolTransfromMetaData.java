/*
 * Holds a class name and a TQ function name, printed together by toString.
 */
package MelvaRo.Solutio;

public class SolTransfromMetaData {

    public String tqFunctionName;
    public String className;

    @Override
    public String toString() {
        return "className = " + className + ", tqFunctionName = " + tqFunctionName;
    }

}
