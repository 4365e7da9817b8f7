/*
 * Checks the job list and job details screens against the data the ServerStandIn loads. Each test
 * logs in through SignerTest.loginAsSigner, opens a row with showDetails and reads controls by
 * their fx:id. The job ids a list holds follow the chosen year and company, so the expected ids
 * change whenever that data changes. Tests that press Start check only its refusals, so none of
 * them signs.
 */
package in.privevo.documentsigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.privevo.documentsigner.http.HRWorksRequestGenerator;
import in.privevo.documentsigner.model.Company;
import in.privevo.documentsigner.model.Form16BulkJobDetails;
import in.privevo.documentsigner.model.TaxYear;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

/** Jobs 4, 5, 8 and 9: the job list, a job's details, the checks before signing, and back. */
class JobsTest extends SignerTest {

	/**
	 * Reads the ids of the rows now in the job table, in table order, so a test can compare the
	 * whole list in one assertion.
	 */
	private List<Integer> jobIds() {
		TableView<Form16BulkJobDetails> table = node("#jobTable");
		return table.getItems().stream().map(Form16BulkJobDetails::getObjId).collect(Collectors.toList());
	}

	@Test
	void jobListFollowsYearAndCompany() {
		loginAsSigner();
		assertEquals("2025-2026", this.<ComboBox<TaxYear>>node("#yearCombo").getValue().getTaxYearStr());
		assertEquals("ACME", this.<ComboBox<Company>>node("#companyCombo").getValue().getShortName());
		assertEquals(List.of(101, 102, 103), jobIds());
		assertTrue(lookup("Form16 generated - To be signed").tryQuery().isPresent());

		// Picking GLOBEX reloads the list with only its job, 201. Picking the year afterwards
		// keeps GLOBEX selected, so 202 is GLOBEX's job for the other year.
		clickOn("#companyCombo").clickOn("GLOBEX");
		assertEquals(List.of(201), jobIds());
		clickOn("#yearCombo").clickOn("2024-2025");
		assertEquals(List.of(202), jobIds());
	}

	@Test
	void signedJobShowsTimesAndInProgressJobSaysSo() throws Exception {
		loginAsSigner();
		// Row 1 is job 102, which is already signed: both sign times are filled, so the screen
		// shows them and hides every signing control.
		showDetails(1);
		assertEquals("Asha Rao", text("#requestor"));
		assertEquals("Form16 generated and signed successfully", text("#status"));
		assertEquals("03-May-2026 11:00:00", text("#signStartTime"));
		assertEquals("03-May-2026 11:04:10", text("#signCompletionTime"));
		assertEquals("Successful", text("#signStatus"));
		assertFalse(node("#signButtonPannel").isVisible());
		assertFalse(node("#startSignButton").isVisible());

		clickOn("Previous");
		// Marks job 101 as started on the server without the signer. Reopening its details then
		// fetches the job again and finds a start time but no completion time, which reads as In
		// Progress.
		HRWorksRequestGenerator.makePostRequest("UpdateForm16ReportControllerTimestamp.do?objId=101&start=true");
		showDetails(0);
		assertEquals("In Progress", text("#signStatus"));
		assertFalse(node("#signButtonPannel").isVisible());
	}

	@Test
	void failedJobOffersNoSigning() {
		loginAsSigner();
		// Row 2 is job 103, whose generation failed; neither the sign status grid nor any signing
		// control is offered.
		showDetails(2);
		assertEquals("Failed", text("#status"));
		assertFalse(node("#signStatusGrid").isVisible());
		assertFalse(node("#signButtonPannel").isVisible());
		assertFalse(node("#startSignButton").isVisible());
	}

	@Test
	void jobAwaitingSigningOffersTokenOrFileAndGoesBack() {
		loginAsSigner();
		showDetails(0);
		assertEquals("Form16 generated - To be signed", text("#status"));
		assertEquals("4", text("#recordCount"));
		assertFalse(node("#signStatusGrid").isVisible());
		assertTrue(node("#signButtonPannel").isVisible());
		assertTrue(node("#startSignButton").isVisible());
		assertEquals("asha rao", ((ComboBox<?>) node("#usbCombo")).getValue());

		// Each certificate source enables only its own inputs: the file choice disables the token
		// combo and enables browse and password, and the token choice does the reverse.
		clickOn("Certificate file (pfx/ks)");
		assertTrue(node("#usbCombo").isDisabled());
		assertFalse(node("#browseButton").isDisabled());
		assertFalse(node("#keyPassword").isDisabled());
		clickOn("USB Token");
		assertFalse(node("#usbCombo").isDisabled());
		assertTrue(node("#browseButton").isDisabled());
		assertTrue(node("#keyPassword").isDisabled());

		// Previous returns to the list for the same year and company, so it again holds jobs 101
		// to 103.
		clickOn("Previous");
		assertEquals(List.of(101, 102, 103), jobIds());
	}

	@Test
	void startIsRefusedWithoutTypeFileOrCertificate() throws Exception {
		loginAsSigner();
		showDetails(0);
		// Start checks its inputs in this order: the certificate type, then for a file a chosen
		// pfx, then for the token a selected certificate. Each failed check only shows a message.
		clickOn("Start");
		assertEquals("Please select Type of Certificate", closeMessage());
		clickOn("Certificate file (pfx/ks)").clickOn("Start");
		assertEquals("Please select a pfx file", closeMessage());
		clickOn("USB Token");
		// The selection is cleared through interact, which runs the change on the FX thread where
		// controls must be changed.
		interact(() -> ((ComboBox<?>) node("#usbCombo")).getSelectionModel().clearSelection());
		clickOn("Start");
		assertEquals("Please select a certificate", closeMessage());
		// After three refusals there is no progress box and no sign start time on the server, so
		// every check happens before the job is marked started.
		assertFalse(node("#progressBox").isVisible());
		assertNull(server.job(101).get("signStartTime").getTextValue());
	}
}
