/*
 * Tests start-up, login, the header, and leaving by Logout or by closing the window. Start-up
 * refusals end the JVM, so those two tests run Main in a child JVM through MessageProbe.
 * MessageProbe prints each message it closes and a marker once the login window shows, and the
 * test reads that output. The other tests drive the signer in the shared stage and check the
 * server session through KeepAlive.do, which answers 401 without one.
 */
package in.privevo.documentsigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.privevo.documentsigner.http.HRWorksRequestGenerator;
import in.privevo.documentsigner.utils.FXInstances;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.input.KeyCode;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

/** Jobs 1 to 3: start, log in, header and logout. */
class StartAndLoginTest extends SignerTest {

	@Test
	void startShowsLoginScreen() {
		startSigner();
		assertEquals("HRWorks Document Signer", stage.getTitle());
		assertEquals(600, stage.getScene().getWidth());
		assertTrue(lookup("#userId").tryQuery().isPresent());
	}

	@Test
	void olderVersionIsToldAndExits() throws Exception {
		server.stop();
		// The server accepts 1.6.0 as a minimum but refuses 1.7.0, so the signer's version lies
		// between the two. The signer must say so and exit before any login window appears.
		server = startServer("1.7.0");
		String output = runAloneAndExit();
		assertTrue(output.contains("Message: You seem to be running older version"), output);
		assertFalse(output.contains("Window: login"), output);
	}

	@Test
	void unreachableServerIsToldAndExits() throws Exception {
		server.stop();
		// With nothing listening, the version check can't connect, and the general error text of
		// FXUtils.showError(null) is shown.
		String output = runAloneAndExit();
		assertTrue(output.contains("Message: Something went wrong"), output);
	}

	/** Runs the signer in a JVM of its own, as Main ends it, and tells what it printed. */
	private String runAloneAndExit() throws Exception {
		File output = File.createTempFile("signer", ".log");
		// The child JVM uses the test class path and the headless Monocle platform with software
		// rendering, so it needs no display. Its output and errors go to one file.
		Process signer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dglass.platform=Monocle", "-Dmonocle.platform=Headless",
				"-Dprism.order=sw", MessageProbe.class.getName()).redirectErrorStream(true).redirectOutput(output).start();
		try {
			// Waits at most 60 seconds; destroyForcibly in finally ends a hung child, so no JVM
			// outlives the test.
			assertTrue(signer.waitFor(60, TimeUnit.SECONDS), "the signer ended");
		} finally {
			signer.destroyForcibly();
		}
		// Main must end with status 1 on both refusals.
		assertEquals(1, signer.exitValue());
		return Files.readString(output.toPath());
	}

	/** Starts the signer, closing with OK each message that it shows, and tells what it showed. */
	public static class MessageProbe {
		public static void main(String[] args) throws Exception {
			// Every 200 ms, on the FX thread, prints the text of any open message and closes it
			// with OK, and prints a marker when the login screen is up. The loop never ends, which
			// is why the thread is made a daemon.
			Thread closer = new Thread(() -> {
				while (true) {
					try {
						Thread.sleep(200);
						Platform.runLater(() -> Window.getWindows().forEach(window -> {
							if (window.getScene().getRoot() instanceof DialogPane) {
								DialogPane pane = (DialogPane) window.getScene().getRoot();
								System.out.println("Message: " + pane.getContentText());
								((Button) pane.lookupButton(ButtonType.OK)).fire();
							} else if (window.getScene().lookup("#userId") != null) {
								System.out.println("Window: login");
							}
						}));
					} catch (IllegalStateException | InterruptedException notStartedYet) {
						// the toolkit is not up yet
					}
				}
			});
			// As a daemon the closer can't keep the JVM alive, so the JVM ends when the signer
			// does.
			closer.setDaemon(true);
			closer.start();
			// Runs the signer as a real start-up would, version check included.
			Main.main(args);
		}
	}

	@Test
	void loginByButtonShowsJobListWithHeader() throws Exception {
		loginAsSigner();
		assertEquals("Organization : Acme Industries Pvt Ltd (ACME)", text("#companyName"));
		assertEquals("User : Asha Rao", text("#userName"));
		assertTrue(lookup("#jobTable").tryQuery().isPresent());
	}

	@Test
	void loginByEnter() {
		startSigner();
		clickOn("#userId").write("signer");
		clickOn("#companyName").write("1");
		// ENTER in the password field submits the form just as the Sign in button does.
		clickOn("#password").write("secret").type(KeyCode.ENTER);
		assertTrue(lookup("#jobTable").tryQuery().isPresent());
	}

	@Test
	void wrongPasswordIsRefused() throws Exception {
		startSigner();
		login("signer", "1", "wrong");
		// A refused login keeps the login screen and sets no user.
		assertEquals("Invalid User ID/Password.", closeMessage());
		assertEquals(null, FXInstances.user);
		assertTrue(lookup("#userId").tryQuery().isPresent());
	}

	@Test
	void userWhoMayNotSignGetsErrorScreen() {
		startSigner();
		// clerk's credentials are valid but the user may not sign, so an error screen showing the
		// server's message replaces the job list.
		login("clerk", "1", "secret");
		assertEquals("You are not authorised to sign Form16s. Please contact your administrator.", text("#errorLabel"));
	}

	@Test
	void logoutEndsSessionAndClosesWindow() throws Exception {
		loginAsSigner();
		clickOn("Logout");
		assertFalse(stage.isShowing());
		// Logout both closes the main window and ends the server session, so a later request is
		// refused with 401.
		assertEquals(401, HRWorksRequestGenerator.makeRequest("KeepAlive.do").getStatusCode());
	}

	@Test
	void closingWindowLogsOut() throws Exception {
		loginAsSigner();
		assertEquals(200, HRWorksRequestGenerator.makeRequest("KeepAlive.do").getStatusCode());
		// A close request on the window must log out as well, turning KeepAlive from 200 into 401.
		interact(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
		assertEquals(401, HRWorksRequestGenerator.makeRequest("KeepAlive.do").getStatusCode());
	}
}
