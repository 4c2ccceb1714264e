/*
 * Starts itself as soon as it is built and, on that new thread, calls sendData on the given
 * TestMKInterface with the value 999.
 */
package MelvaRo.Test;

class MK_SendDataThread extends Thread {
	TestMKInterface testMKInterface=null;
	
	MK_SendDataThread(TestMKInterface testMKInterface) {
		this.testMKInterface = testMKInterface;
		start();
	}

	public void run() {
		testMKInterface.sendData(999);
	}
}
