/*
 * Shows the error message of a failed response: initData casts its data to GenericModel and copies
 * that model's error text into the label.
 */
package in.privevo.documentsigner.ctrl;

import in.privevo.documentsigner.model.GenericModel;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class ErrorResponseController implements InitController {

	@FXML
	private Label errorLabel;
	
	@Override
	public void initData(Object data) {
		GenericModel genericModel = (GenericModel) data;
		errorLabel.setText(genericModel.getErrorMsg());		
	}

}
