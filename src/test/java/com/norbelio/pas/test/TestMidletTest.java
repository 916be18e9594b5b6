/*
 * Starts TestMidlet once, with JAD properties that point the activation and buy URLs at a free
 * local port. Before each test, it launches stubs/LicenceServer.java as a separate Java process on
 * that port, and a reader thread gathers the process's output into serverOut. Tests walk the
 * activation screens and check the alerts shown. They also check the line the server logs for each
 * code it refuses. After each test, the process is destroyed and awaited. Messages that
 * MicroEmulator shows are collected into platformRequests for the buy-URL test.
 */
package com.norbelio.pas.test;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import unnamed.ActivationClient;

/** TestMidlet over the activation client, with the licence-server stand-in of stubs/ running. */
public class TestMidletTest {
	static Phone phone;
	static int port;
	static final StringBuffer platformRequests = new StringBuffer();

	Process server;
	final StringBuffer serverOut = new StringBuffer();

	@BeforeClass
	public static void start() throws Exception {
		// Binding port 0 lets the system pick a free port. It is closed again at once so the
		// server process can bind it.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		// The message text is gathered here so a test can find the URL that the platform was asked
		// to open.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				platformRequests.append(text).append('\n');
			}
		});
		phone = Phone.start("com.norbelio.pas.test.TestMidlet",
				"PAS-Activation-URL: http://localhost:" + port + "/activate\n"
				+ "PAS-Buy-URL: http://localhost:" + port + "/buy\n");
	}

	@Before
	public void startServer() throws Exception {
		// The java launcher of the running JVM runs the server from its source file without a
		// compile step.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Standard error is merged into the output, so the reader sees every line the server
		// prints.
		server = new ProcessBuilder(java, "stubs/LicenceServer.java", String.valueOf(port))
				.redirectErrorStream(true).start();
		final BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// The reader keeps the pipe drained so the server never blocks on writing. It runs as a
		// daemon, so it cannot keep the JVM alive.
		Thread reader = new Thread() {
			public void run() {
				try {
					for (String line; (line = lines.readLine()) != null;)
						serverOut.append(line).append('\n');
				} catch (Exception e) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		// Tests may only start once the server prints that it is listening, waiting up to 30
		// seconds.
		waitForServer("listening on port " + port);
	}

	@After
	public void stopServer() throws Exception {
		// Waiting for the process to end makes the port free again before the next test starts a
		// server on it.
		server.destroy();
		server.waitFor();
	}

	private void waitForServer(final String text) {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return serverOut.toString().contains(text);
			}
		}, 30000);
	}

	private List menu() {
		return (List) phone.waitForTitle("Product Not Activated");
	}

	private void assertNotActivated() throws Exception {
		// The MIDlet's private "activation" field is read by reflection and must report not
		// activated.
		assertFalse(((ActivationClient) Phone.get(phone.midlet, "activation")).isActivated());
		menu();
	}

	/** From the activation menu: types code, sends it, and returns the alert that answers. */
	private Alert sendCode(String code, String answerTitle) throws Exception {
		phone.waitForTitle("Activation");
		phone.select(0);
		TextBox box = (TextBox) phone.waitForTitle("Activation code");
		// Each visit opens a fresh, empty code box.
		assertEquals("", box.getString());
		box.setString(code);
		phone.command("Send");
		return (Alert) phone.waitForTitle(answerTitle);
	}

	@Test
	public void opensNotActivated() throws Exception {
		List list = menu();
		assertEquals("Activate Product", list.getString(0));
		assertEquals("Product was not activated", list.getTicker().getString());
	}

	@Test
	public void enteredCodesAreRefused() throws Exception {
		menu();
		// Row 0 opens the "Activation" menu, and sendCode then picks that menu's row 0.
		phone.select(0); // Activate Product
		Alert alert = sendCode("ABCD-1234", "Activation refused");
		assertTrue(alert.getString().contains("not activated"));
		waitForServer("product=100 code=ABCD-1234 -> REFUSED");
		phone.command("OK");
		phone.waitForTitle("Activation");
		phone.command("Back");
		assertNotActivated();

		// Row 3 reaches the same activation menu. An empty code is still sent, and the server logs
		// it as "code=" with nothing after it.
		phone.select(3); // ShowActivationMainMenu
		sendCode("", "Activation refused");
		waitForServer("product=100 code= -> REFUSED");
		phone.command("OK");
		phone.waitForTitle("Activation");
		phone.command("Back");
		assertNotActivated();
	}

	@Test
	public void magicKeysSpellACodeThatIsRefused() throws Exception {
		menu();
		// Row 1 sends a fixed code with no typing, and the server logs that code.
		phone.select(1);
		phone.waitForTitle("Activation refused");
		waitForServer("product=100 code=2111021ABCDEF -> REFUSED");
		phone.command("OK");
		assertNotActivated();
	}

	@Test
	public void informationShowsProductAndState() throws Exception {
		menu();
		phone.select(2);
		Alert alert = (Alert) phone.waitForTitle("Information");
		assertEquals("Product number: 100\nNot activated", alert.getString());
		phone.command("OK");
		menu();
	}

	@Test
	public void goToUrlAsksThePlatform() throws Exception {
		menu();
		// Row 4 asks the platform to open the buy URL, and the list then comes back.
		phone.select(4);
		final String url = "http://localhost:" + port + "/buy";
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return platformRequests.toString().contains(url);
			}
		}, 10000);
		menu();
	}

	@Test
	public void withoutTheServerTheRequestFails() throws Exception {
		// With the server stopped, nothing listens on the port, so the request fails and a "could
		// not be reached" alert appears instead of a refusal.
		stopServer();
		menu();
		phone.select(0);
		Alert alert = sendCode("ABCD-1234", "Activation failed");
		assertTrue(alert.getString().contains("could not be reached"));
		phone.command("OK");
		phone.waitForTitle("Activation");
		phone.command("Back");
		assertNotActivated();
	}
}
