/*
 * Fills the header with the company and user from the shared user that login sets, and its logout
 * button sends a logout to the server and closes the main stage. initialize reads
 * FXInstances.user, so the header must load only after a login has set it.
 */
package in.privevo.documentsigner.ctrl;

import in.privevo.documentsigner.http.HRWorksRequestGenerator;
import in.privevo.documentsigner.utils.FXInstances;

import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.scene.text.Text;

public class HeaderController {

	Logger logger = Logger.getLogger(HeaderController.class.getName());
	
	@FXML
	private Text companyName;
	@FXML
	private Text userName;
	
	@FXML
	void initialize() {
		companyName.setText("Organization : " + FXInstances.user.getCompanyName() + " (" + FXInstances.user.getCompanyShortName() + ")");
		userName.setText("User : " + FXInstances.user.getUserName());
	}
	
	@FXML
	public void logout() {
		logger.info("Logout pressed");
		HRWorksRequestGenerator.logout();
		FXInstances.stage.close();
	}
}
