/*
 * Lists bulk Form16 jobs filtered by tax year and company. populateData builds the request URL
 * from the two combos, reads a Form16BulkRequest from the JSON reply, fills each combo while it
 * has no value, and replaces the table rows with the returned jobs. initialize sets up the link
 * and status cells, the combo converters and the change listeners that reload the list. Each row's
 * link opens the job details screen with that job's id.
 */
package in.privevo.documentsigner.ctrl;

import in.privevo.documentsigner.http.HRWorksRequestGenerator;
import in.privevo.documentsigner.http.HRWorksResponse;
import in.privevo.documentsigner.model.Company;
import in.privevo.documentsigner.model.Form16BulkJobDetails;
import in.privevo.documentsigner.model.Form16BulkRequest;
import in.privevo.documentsigner.model.TaxYear;
import in.privevo.documentsigner.utils.FXUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.codehaus.jackson.map.ObjectMapper;

public class Form16BulkRequestController {

	private static Logger logger = Logger.getLogger(Form16BulkRequestController.class.getName());	
	@FXML private ComboBox<TaxYear> yearCombo;
	@FXML private ComboBox<Company> companyCombo;
	@FXML private TableView<Form16BulkJobDetails> jobTable;
	@FXML private TableColumn<Form16BulkJobDetails, Void> linkColumn;
	@FXML private TableColumn<Form16BulkJobDetails, String> statusCol;
	
	@FXML
	public void initialize() {
	
		// The link column carries no data (its value type is Void), and each row just shows a
		// "Show Details" link.
		linkColumn.setCellFactory(new Callback<TableColumn<Form16BulkJobDetails, Void>, TableCell<Form16BulkJobDetails, Void>>() {
			@Override
			public TableCell<Form16BulkJobDetails, Void> call(TableColumn<Form16BulkJobDetails, Void> tableColumn) {
				return new HyperLinkCell<>();
			}
		});
		statusCol.setCellValueFactory(new Callback<CellDataFeatures<Form16BulkJobDetails, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(CellDataFeatures<Form16BulkJobDetails, String> param) {

				return new SimpleStringProperty(param.getValue().getStatusStr());
			}
		});
		// The status text sits in a wrapping label capped at 50 px high, so long texts wrap
		// instead of widening the row.
		statusCol.setCellFactory(new Callback<TableColumn<Form16BulkJobDetails, String>, TableCell<Form16BulkJobDetails, String>>() {			
			@Override
			public TableCell<Form16BulkJobDetails, String> call(TableColumn<Form16BulkJobDetails, String> param) {
				return new TableCell<Form16BulkJobDetails, String>() {
					@Override
					protected void updateItem(String statusStr, boolean empty) {
						super.updateItem(statusStr, empty);
						// Cells are reused across rows, so an empty or null cell must clear its
						// graphic.
						if (statusStr == null || empty) {
							setGraphic(null);
						} else {
							VBox vBox = new VBox();
							Label label = new Label(statusStr);
							label.setWrapText(true);
							label.setMaxHeight(50);
							vBox.getChildren().add(label);
							setGraphic(vBox);
						}
					}
				};
			}
		});
		
		yearCombo.setConverter(new StringConverter<TaxYear>() {
			@Override
			public TaxYear fromString(String taxYearStr) {
				return null; //not used
			}
			
			@Override
			public String toString(TaxYear taxYear) {
				return taxYear.getTaxYearStr();
			}
		});
		// This listener is added before the first populateData. When that call selects the first
		// year, it fires this listener, which runs a nested reload with both filters set. The
		// outer call then finishes by putting its own reply into the table.
		yearCombo.valueProperty().addListener(new ChangeListener<TaxYear>() {
			@Override
			public void changed(ObservableValue<? extends TaxYear> observable, TaxYear oldValue, TaxYear newValue) {
				populateData();
			}			
		});
		
		companyCombo.setConverter(new StringConverter<Company>() {
			@Override
			public Company fromString(String companyName) {
				return null; //not used
			}
			
			@Override
			public String toString(Company company) {
				return company.getShortName();
			}
		});
		
		populateData();
		
		// Added only after the first load, so selecting the first company there does not trigger a
		// reload, but later changes do.
		companyCombo.valueProperty().addListener(new ChangeListener<Company>() {
			@Override
			public void changed(ObservableValue<? extends Company> observable, Company oldValue, Company newValue) {
				populateData();
			}			
		});		
	}

	/**
	 * Each call fetches the job list again. For example, year id 5 and company id 2 give
	 * "Form16BulkJsonRequest.do?taxYear=5&company=2". The combos are filled only while they have
	 * no value, so their items are added once.
	 */
	private void populateData() {
		String url = "Form16BulkJsonRequest.do";
		if (yearCombo.getValue() != null) {
			url += "?taxYear=" + yearCombo.getValue().getObjId();
		}
		if (companyCombo.getValue() != null) {
			url += "&company=" + companyCombo.getValue().getObjId();
		}
		
		try {
			HRWorksResponse response = HRWorksRequestGenerator.makeRequest(url);
			String responseStr = response.getResponseStr();
			Form16BulkRequest form16BulkRequest = new ObjectMapper().readValue(responseStr, Form16BulkRequest.class);
			if (companyCombo.getValue() == null) {
				companyCombo.getItems().addAll(form16BulkRequest.getCompanies());
				companyCombo.getSelectionModel().select(0);
			}
			if (yearCombo.getValue() == null) {
				yearCombo.getItems().addAll(form16BulkRequest.getTaxYears());
				yearCombo.getSelectionModel().select(0);
			}
			// Clearing before adding makes each reply replace the rows instead of appending to
			// them.
			jobTable.getItems().clear();
			jobTable.getItems().addAll(form16BulkRequest.getJobs());
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			FXUtils.showError(null);
		}
	}
	
	
	/**
	 * Each cell owns one link. The click handler looks up the item by the row index at click time,
	 * because a cell can be reused for different rows, and it casts that item to
	 * Form16BulkJobDetails.
	 */
	public static class HyperLinkCell<S> extends TableCell<S, Void> {
		
		private Hyperlink link = new Hyperlink("Show Details");
		
		public HyperLinkCell() {
			link.setOnAction(event -> {
				Form16BulkJobDetails selectedForm16Job = (Form16BulkJobDetails) getTableView().getItems().get(getTableRow().getIndex());
				logger.info("Retrieving details for row: " + getTableRow().getIndex());
				FXUtils.loadFxml("/in/privevo/documentsigner/fxml/Form16BulkJobDetails.fxml", new Integer(selectedForm16Job.getObjId()));
			});
		}
		
		@Override
		protected void updateItem(Void item, boolean empty) {
			super.updateItem(item, empty);
			setGraphic(empty ? null : link);
		}
	}
}
