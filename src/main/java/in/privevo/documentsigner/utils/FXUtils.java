package in.privevo.documentsigner.utils;

import in.privevo.documentsigner.ctrl.InitController;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

public class FXUtils {

	private static Logger logger = Logger.getLogger(FXUtils.class.getName());

	private FXUtils() {
	}

	/**
	 * Waits until the user closes the message, as callers go on or exit right after. A null
	 * message shows a general one.
	 */
	public static void showError(String message) {
		show(AlertType.ERROR, "Error", message != null ? message : "Something went wrong. Please try again later.");
	}

	public static void showWarning(String message) {
		show(AlertType.WARNING, "Warning", message);
	}

	private static void show(AlertType type, String title, String message) {
		Alert alert = new Alert(type);
		alert.setTitle(title);
		alert.setHeaderText(null);
		alert.setContentText(message);
		alert.showAndWait();
	}

	/**
	 * Shows the view in the main window, then hands data to its controller when that is an
	 * InitController.
	 */
	public static void loadFxml(String fxmlPath, Object data) {
		try {
			FXMLLoader loader = new FXMLLoader(FXUtils.class.getResource(fxmlPath));
			Parent root = loader.load();
			FXInstances.stage.getScene().setRoot(root);
			if (loader.getController() instanceof InitController) {
				((InitController) loader.getController()).initData(data);
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			showError(null);
		}
	}
}
