/*
 * Background thread that, every two seconds, compares the MIDlet's cached activation flag with the
 * client's state and rebuilds the menu when they differ.
 */
package com.norbelio.pas.test;

final class ActivationPoller extends Thread {
	private final TestMidlet midlet;

	ActivationPoller(TestMidlet m) {
		this.midlet = m;
	}

	public final void run() {
		while (midlet.running) {
			if (midlet.activated != midlet.activation.isActivated()) {
				midlet.activated = midlet.activation.isActivated();
				TestMidlet.refreshMenuOf(midlet);
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
