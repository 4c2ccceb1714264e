/*
 * Stand-in for the interface of the outside Jam transform library (not on any registry):
 * a class named under <transaction-definitions> turns a request into the back end's input.
 * No transformer ships with this project.
 */
package Jam.Transform;

public interface Transformer {

	byte[] transformToInput(byte[] input) throws Exception;
}
