package in.privevo.documentsigner.utils;

import in.privevo.documentsigner.model.User;

import javafx.stage.Stage;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Shared state of the running signer: the main window, the logged-in user and the HTTP client that
 * holds the server session.
 */
public class FXInstances {

	public static Stage stage;
	public static User user;
	public static CloseableHttpClient hrworkSession;

	private FXInstances() {
	}
}
