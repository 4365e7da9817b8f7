/*
 * Base class for the UI tests. Once per class it registers the primary stage and makes the token
 * keystore. Before each test it starts a fresh ServerStandIn on the port from server.properties
 * and clears the shared user and session in FXInstances; after each test it closes the stages and
 * stops that server. Subclasses call startSigner or loginAsSigner first, because every other
 * helper looks up nodes on the screen those calls put up.
 */
package in.privevo.documentsigner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import in.privevo.documentsigner.utils.ConfigUtil;
import in.privevo.documentsigner.utils.FXInstances;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.Labeled;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import standin.ServerStandIn;

/**
 * Starts the server stand-in and the signer (Main) in a headless window for each test, and drives
 * the signer as a user would.
 */
public abstract class SignerTest extends FxRobot {

	/**
	 * Static because FxToolkit registers the primary stage once per class and every test reuses
	 * it.
	 */
	protected static Stage stage;
	protected ServerStandIn server;
	protected File uploads;

	@BeforeAll
	static void setUpToolkit() throws Exception {
		stage = FxToolkit.registerPrimaryStage();
		// The Windows-MY stand-in reads this PKCS#12 file, made as the README says.
		File tokenKeystore = makeKeystore("token.p12", "Asha Rao", "CN=Asha Rao, O=Acme Industries", "changeit");
		System.setProperty("windowsmy.keystore", tokenKeystore.getPath());
		System.setProperty("windowsmy.password", "changeit");
	}

	/**
	 * Runs the JDK's own keytool to make a PKCS12 keystore holding one RSA key pair under the
	 * given alias. Each call uses a new temp folder, so equal file names never clash. A nonzero
	 * keytool exit fails the test.
	 */
	protected static File makeKeystore(String name, String alias, String dname, String password) throws Exception {
		File keystore = new File(Files.createTempDirectory("keystore").toFile(), name);
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				alias, "-keyalg", "RSA", "-dname", dname, "-storetype", "PKCS12", "-keystore", keystore.getPath(),
				"-storepass", password).inheritIO().start();
		assertEquals(0, keytool.waitFor());
		return keystore;
	}

	@BeforeEach
	void startServer() throws Exception {
		// Each test gets its own empty upload folder, so checks on job_N folders see only that
		// test's uploads.
		uploads = Files.createTempDirectory("uploads").toFile();
		// 1.6.0 is the lowest signer version this server accepts; StartAndLoginTest restarts it
		// with a higher minimum to test the refusal.
		server = startServer("1.6.0");
		// FXInstances fields are static and outlive a test, so the previous test's user and HTTP
		// session are dropped; wrongPasswordIsRefused relies on user being null.
		FXInstances.user = null;
		FXInstances.hrworkSession = null;
	}

	protected ServerStandIn startServer(String minVersion) throws Exception {
		// Listens on the port the signer reads from server.properties, so the signer reaches it
		// with no other setting.
		return new ServerStandIn(ConfigUtil.getPort(), minVersion, uploads);
	}

	@AfterEach
	void stopAll() throws Exception {
		// Closes every window a test left open, including unanswered messages, before the server
		// goes away.
		FxToolkit.cleanupStages();
		server.stop();
	}

	/** Runs Main.start as the launcher does, without waiting, as it may wait on a message. */
	protected void startSigner() {
		interactNoWait(() -> new Main().start(stage));
		// Lets the first screen, or a message, appear before the test looks for it.
		WaitForAsyncUtils.waitForFxEvents();
	}

	protected void login(String user, String company, String password) {
		// Fields are found by fx:id and filled by typing, as a user would. The company field takes
		// a company number, "1" in these tests.
		clickOn("#userId").write(user);
		clickOn("#companyName").write(company);
		clickOn("#password").write(password);
		clickOn("Sign in");
	}

	protected void loginAsSigner() {
		startSigner();
		login("signer", "1", "secret");
	}

	protected void showDetails(int row) {
		// Picks the row cell by its index in the table rather than its place on screen, then
		// clicks that row's hyperlink, which opens the job's details.
		Node tableRow = lookup(".table-row-cell").match(each -> ((TableRow<?>) each).getIndex() == row).query();
		clickOn(from(tableRow).lookup(".hyperlink").queryAs(Node.class));
	}

	protected void waitFor(long seconds, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Polls the condition for up to the given seconds and fails with a timeout after that. It
		// then drains pending FX events so the screen has caught up.
		WaitForAsyncUtils.waitFor(seconds, TimeUnit.SECONDS, condition);
		WaitForAsyncUtils.waitForFxEvents();
	}

	/** The text of the message on screen, after closing it with OK. */
	protected String closeMessage() throws Exception {
		// A message that follows server work can take a while to show, hence the wait of up to 20
		// seconds.
		waitFor(20, () -> lookup(".dialog-pane").tryQuery().isPresent());
		DialogPane pane = lookup(".dialog-pane").queryAs(DialogPane.class);
		String text = pane.getContentText();
		// Firing OK on the FX thread closes the dialog, so the signer's showAndWait returns and
		// the signer goes on.
		interact(() -> ((Button) pane.lookupButton(ButtonType.OK)).fire());
		return text;
	}

	protected <T extends Node> T node(String query) {
		return lookup(query).query();
	}

	protected String text(String query) {
		Node node = node(query);
		// Labeled controls and Text nodes expose their text separately; any other node type here
		// throws ClassCastException.
		return node instanceof Labeled ? ((Labeled) node).getText() : ((Text) node).getText();
	}
}
