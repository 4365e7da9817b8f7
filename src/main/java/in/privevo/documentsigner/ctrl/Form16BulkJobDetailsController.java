/*
 * Drives the details screen of one bulk Form16 job and the signing of its records. initData takes
 * the job id, fetches the job as JSON, and shows either the signing status, when signing has
 * started, or the signing panel, when the job succeeded and is waiting to be signed. The user
 * picks a USB alias, or a pfx/ks file with a password, and startSign checks that choice, locks the
 * inputs and runs a Form16SignerTask on a background thread. That task is given this controller,
 * whose getters expose the job and the key choice, and it reports progress through
 * updateProgressBar and signCompleted, which post their work to the FX thread.
 */
package in.privevo.documentsigner.ctrl;

import in.privevo.documentsigner.exception.HRWorksException;
import in.privevo.documentsigner.fxext.HRWorksFileChooser;
import in.privevo.documentsigner.http.HRWorksRequestGenerator;
import in.privevo.documentsigner.http.HRWorksResponse;
import in.privevo.documentsigner.model.Form16BulkJobDetails;
import in.privevo.documentsigner.security.Form16SignerTask;
import in.privevo.documentsigner.security.KeystoreUtil;
import in.privevo.documentsigner.utils.DateHelper;
import in.privevo.documentsigner.utils.FXUtils;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.codehaus.jackson.map.ObjectMapper;

public class Form16BulkJobDetailsController implements InitController {

	private static Logger logger = Logger.getLogger(Form16BulkJobDetailsController.class.getName());	
	/**
	 * Set by initData from the server reply. updateProgressBar divides by its record count, so
	 * initData must run before any progress update.
	 */
	private Form16BulkJobDetails form16Job;
	@FXML private Label requestor;
	@FXML private Label requestDateStr;
	@FXML private Label status;
	
	@FXML private GridPane signStatusGrid;
	@FXML private Label signStartTime;
	@FXML private Label signCompletionTime;
	@FXML private Label signStatus;
	
	@FXML private GridPane signButtonPannel;
	@FXML private ComboBox<String> usbCombo;
	@FXML private Label certInfo;
	@FXML private Label keyFile;
	@FXML private PasswordField keyPassword;
	@FXML private Button startSignButton;
	@FXML private Button prevButton;
	@FXML private ToggleGroup dscTypeGroup;
	@FXML private Button browseButton;
	
	@FXML private HBox actionBox;
	@FXML private VBox progressBox;
	@FXML private ProgressBar progressBar;
	@FXML private Label recordCount;
	@FXML private Label processedCount;
	
	/**
	 * Stays null until browse picks a file, and validate uses that null to stop pfx signing when
	 * no file has been chosen.
	 */
	private File pfxFile;
	
	@FXML
	public void initialize() {
		logger.info("initializing");
		// The radio text picks the mode. A label containing "pfx" enables the file button and the
		// password and disables the USB list, and any other choice does the reverse.
		dscTypeGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
			@Override
			public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
				RadioButton selected = (RadioButton) newValue;
			    if (selected.getText().contains("pfx")) {
			    	usbCombo.setDisable(true);
			    	browseButton.setDisable(false);
			    	keyPassword.setDisable(false);
			    } else {
			    	usbCombo.setDisable(false);
			    	browseButton.setDisable(true);
			    	keyPassword.setDisable(true);
			    }
			}			
		});		
	}

	
	@Override
	public void initData(Object data) {
		Integer jobId = (Integer)data;
		String url = "BulkForm16ReportDownLoadJson.do?context=F&objId=" + jobId;
		// The progress area is hidden and takes no layout space until startSign shows it.
		progressBox.setVisible(false);
		progressBox.setManaged(false);
		
		try {
			HRWorksResponse response = HRWorksRequestGenerator.makeRequest(url);
			String responseStr = response.getResponseStr();
			Form16BulkJobDetails jobDetails = new ObjectMapper().readValue(responseStr, Form16BulkJobDetails.class);
			form16Job = jobDetails;
			requestor.setText(jobDetails.getRequestor());
			requestDateStr.setText(jobDetails.getRequestDateStr());
			status.setText(jobDetails.getStatusStr());
			
			// This starting state matches the non-pfx branch of the toggle listener, because no
			// toggle change has fired yet.
			usbCombo.setDisable(false);
			browseButton.setDisable(true);
			keyPassword.setDisable(true);
			
			// Signing has already started, so the signing controls are hidden. The start time is
			// shown, and the completion time with "Successful" if signing finished, otherwise "In
			// Progress".
			if (jobDetails.isSuccessful() && jobDetails.getSignStartTime() != null && jobDetails.getToBeSignedLatter()) {
				signButtonPannel.setVisible(false);
				signButtonPannel.setManaged(false);
				
				startSignButton.setVisible(false);
				certInfo.setVisible(false);
				if (jobDetails.getSignStartTime() != null) {
					signStartTime.setText(DateHelper.dateTimeToString(jobDetails.getSignStartTime(), "dd-MMM-yyyy HH:mm:ss"));
				}
				if (jobDetails.getSignCompletionTime() != null) {
					signCompletionTime.setText(DateHelper.dateTimeToString(jobDetails.getSignCompletionTime(), "dd-MMM-yyyy HH:mm:ss"));
					signStatus.setText("Successful");
				} else {
					signStatus.setText("In Progress");
				}
			} else {
				certInfo.setVisible(true);
				signStatusGrid.setVisible(false);
				signStatusGrid.setManaged(false);
				// Only a successful job that is marked for later signing and has no start time
				// gets the record count, the USB list and a visible sign button.
				if (jobDetails.isSuccessful() && jobDetails.getToBeSignedLatter() && jobDetails.getSignStartTime() == null) {
					recordCount.setText(String.valueOf(jobDetails.getRecordCount()));
					initUsbTokens();
					signButtonPannel.setVisible(true);
					startSignButton.setVisible(true);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			FXUtils.showError(null);
		}
		
	}


	/**
	 * Adds the keystore aliases and preselects the first one. If loading fails, the list stays
	 * empty and an error is shown, but the screen stays open.
	 */
	private void initUsbTokens() {
		try {
			usbCombo.getItems().addAll(KeystoreUtil.getKeyStoreAliases());
			usbCombo.getSelectionModel().selectFirst();
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			FXUtils.showError("Unable to load USB certificates");			
		}
	}
	
	@FXML
	public void goPreviuosPage(ActionEvent actionEvent) {
		FXUtils.loadFxml("/in/privevo/documentsigner/fxml/Form16BulkRequest.fxml", null);
	}
	
	@FXML
	public void startSign(ActionEvent actionEvent) {
		System.out.println("Button pressed");
		try {
			// A failed check has already shown its own warning, so the method just returns.
			if (!validate()) {
				return;
			}
			Alert alert = new Alert(AlertType.INFORMATION);
			alert.setTitle("Note!");
			alert.setHeaderText(null);
			alert.setContentText("Please don't close the window till the process is complete.");
			alert.showAndWait();
			
			// All inputs are disabled before the task starts, so the alias, file and password
			// cannot change while the task may read them through the getters.
			actionBox.setDisable(true);
			startSignButton.setDisable(true);
			progressBox.setVisible(true);
			progressBox.setManaged(true);
			
			//disable other components
			dscTypeGroup.getToggles().forEach(toggle -> {
				RadioButton rdBtn = (RadioButton) toggle;
				rdBtn.setDisable(true);
			});
			usbCombo.setDisable(true);
			browseButton.setDisable(true);
			keyPassword.setDisable(true);
			
			//start Task
			Form16SignerTask task = new Form16SignerTask(this);
			Thread th = new Thread(task);
			// A daemon thread does not keep the JVM alive if the window closes while signing is
			// still running.
			th.setDaemon(true);
			th.start();
		    
		} catch (Exception e) {
			// Messages of the app's own exception type are shown as they are. Any other exception
			// calls showError with null.
			if (e instanceof HRWorksException) {
				FXUtils.showError(e.getMessage());
			} else {
				FXUtils.showError(null);
			}			
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when a certificate type is selected and then, for pfx, a file has been
	 * chosen, or otherwise a combo value other than the "Select Certificate" placeholder is
	 * selected.
	 */
	private boolean validate() {
		RadioButton selected = (RadioButton)dscTypeGroup.getSelectedToggle();
		if (selected == null) {
			FXUtils.showWarning("Please select Type of Certificate");
			return false;
		}
		
	    if (selected.getText().contains("pfx")) {
	    	if(pfxFile == null) {
	    		FXUtils.showWarning("Please select a pfx file");
	    		return false;
	    	}
	    } else {
	    	String selectedItem = usbCombo.getValue();
	    	if (selectedItem == null || selectedItem.equalsIgnoreCase("Select Certificate")) {
	    		FXUtils.showWarning("Please select a certificate");
	    		return false;
	    	}	    	
	    }	    
		return true;
	}


	@FXML
	public void browse() {
		// Returns null when the dialog is cancelled. The file and its label change only when a file
		// is picked.
		File chosen = HRWorksFileChooser.openDialog("Open *.PFS/*.KS File", ".pfx,.ks");		
		if (chosen != null) {
			pfxFile = chosen;
			keyFile.setText("(" + pfxFile.getName() + ")");
		}
	}


	/**
	 * Called from the signing thread with the count processed so far, and the UI change is posted
	 * to the FX thread. For example, 25 of 100 records sets the bar to 0.25.
	 */
	public void updateProgressBar(int i) {
		Platform.runLater(new Runnable() {
		    @Override public void run() {
		    	 processedCount.setText(String.valueOf(i));
		         progressBar.setProgress(i * 1.0/form16Job.getRecordCount());
		    }
		});		
	}


	/**
	 * Runs on the FX thread, with the alert kept on top. After it is dismissed, the action box and
	 * previous button are enabled again, while the certificate inputs stay disabled.
	 */
	public void signCompleted() {
		Platform.runLater(new Runnable() {
		    @Override public void run() {
		    	System.out.println("signCompleted");
				Alert alert = new Alert(AlertType.INFORMATION);
				alert.setTitle("Note!");
				alert.setHeaderText(null);
				alert.setContentText("Signing is complete. Please download the signed Form16 files from the HRWorks web application");
				Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
				stage.setAlwaysOnTop(true);
				alert.showAndWait();
				actionBox.setDisable(false);
				prevButton.setDisable(false);
				System.out.println("signCompleted done");
		    }
		});
	}


	public Form16BulkJobDetails getForm16Job() {
		return form16Job;
	}


	public String getKeyAlias() {
		return usbCombo.getValue();
	}

	public String getKeyPassword() {
		return keyPassword.getText();
	}


	public File getPfxFile() {
		return pfxFile;
	}
}
