/*
 * Boots the JavaFX desktop app. A static block loads the logging settings from the classpath
 * before any logger is created. start then asks the server whether this client version is
 * accepted, loads the login screen into the primary stage and stores that stage in the shared
 * FXInstances holder so other controllers can use it. Closing the window sends a logout, and any
 * failure during start shows an error dialog and ends the process.
 */
package in.privevo.documentsigner;

import in.privevo.documentsigner.http.HRWorksRequestGenerator;
import in.privevo.documentsigner.http.HRWorksResponse;
import in.privevo.documentsigner.utils.FXInstances;
import in.privevo.documentsigner.utils.FXUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.http.HttpStatus;
import org.apache.http.impl.client.CloseableHttpClient;

public class Main extends Application {

	/**
	 * Set only inside the static block, after the logging configuration is read, so the logger is
	 * created under that configuration.
	 */
	private static Logger logger;
	static {
		try {
			LogManager.getLogManager().readConfiguration(Main.class.getResourceAsStream("/config/logging.properties"));
			logger = Logger.getLogger(Main.class.getName());
		} catch (final SecurityException | IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void start(Stage primaryStage) {
		try {
			logger.info("Starting application");
			logger.info("Verifying Signer Application..");
			CloseableHttpClient client = HRWorksRequestGenerator.createHttpClient();
			// The client version travels in the query string, and any status other than 200 is
			// handled as a refused client version.
			HRWorksResponse response = HRWorksRequestGenerator.makeRequest(client, "VerifyDocumentSigner.do?version=1.6.0");  
			client.close();
			if (response.getStatusCode() != HttpStatus.SC_OK) {
				FXUtils.showError("You seem to be running older version of the application. Please download the latest version and try.");
				System.exit(1);
			}			
			
		    Parent root = FXMLLoader.load(getClass().getResource("/in/privevo/documentsigner/fxml/login.fxml"));
		    primaryStage.setScene(new Scene(root, 600, 500));
			primaryStage.show();
			primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent t) {
                	HRWorksRequestGenerator.logout();
                }
            });
			primaryStage.setTitle("HRWorks Document Signer");
			// Other controllers read this shared stage, for example HeaderController closes it on
			// logout. It is assigned only after the stage is shown, so it is set only once start
			// has succeeded.
			FXInstances.stage = primaryStage;
			
		} catch (Exception e) {
			// The start failed before the window was shown, so the user is told and the process
			// ends, as when this version is refused.
			logger.log(Level.SEVERE, e.getMessage(), e);
			FXUtils.showError(null);
			System.exit(1);
		}
	}

	public static void main(String[] args) {
		launch(args);
	}
}
