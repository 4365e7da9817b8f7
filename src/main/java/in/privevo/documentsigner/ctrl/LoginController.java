/*
 * Handles the login form. The submit button and the Enter key run the same steps: log in with the
 * user id, company and password, then read the result from the shared FXInstances.user. A 200
 * status opens the bulk request list, and any other status loads the error screen with that user
 * object as its data. If no user object was set, the screen stays as it is.
 */
package in.privevo.documentsigner.ctrl;

import in.privevo.documentsigner.http.HRWorksRequestGenerator;
import in.privevo.documentsigner.utils.FXInstances;
import in.privevo.documentsigner.utils.FXUtils;

import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Text;

import org.apache.http.HttpStatus;

public class LoginController {
	private static Logger logger = Logger.getLogger(LoginController.class.getName());
	@FXML private Text actiontarget;
	@FXML private PasswordField password;
	@FXML private TextField userId;
	@FXML private TextField companyName;
	
	@FXML
    protected void handleSubmitButtonAction(ActionEvent event) {
		logger.info("Logging in as " + userId.getText());
		// The outcome is not returned by this call, so the lines below read it from
		// FXInstances.user.
		HRWorksRequestGenerator.login(userId.getText(), companyName.getText(), password.getText());
		logger.info("Logged in as " + userId.getText());
		if (FXInstances.user != null) {
			if (FXInstances.user.getStatusCode() == HttpStatus.SC_OK) {
				FXUtils.loadFxml("/in/privevo/documentsigner/fxml/Form16BulkRequest.fxml", null);
			} else {
				FXUtils.loadFxml("/in/privevo/documentsigner/fxml/ErrorResponse.fxml", FXInstances.user);
			}
		}		
	}

	@FXML
	protected void handleEnterPressed(KeyEvent event) {
		// Every other key is ignored. Enter repeats the submit button's login path.
		if (event.getCode() == KeyCode.ENTER) {
			logger.info("Logging in as " + userId.getText());
			HRWorksRequestGenerator.login(userId.getText(), companyName.getText(), password.getText());
			logger.info("Logged in as " + userId.getText());
			if (FXInstances.user != null) {
				if (FXInstances.user.getStatusCode() == HttpStatus.SC_OK) {
					FXUtils.loadFxml("/in/privevo/documentsigner/fxml/Form16BulkRequest.fxml", null);
				} else {
					FXUtils.loadFxml("/in/privevo/documentsigner/fxml/ErrorResponse.fxml", FXInstances.user);
				}
			}
		}
	}
}
