/*
 * Signs job 101 end to end, once with a keystore file and once with the token store, then opens
 * every uploaded PDF to check its encryption, its single valid signature and the signer's name.
 * Two more tests check that a wrong key password or a failed password fetch stops the task early.
 * The chosen pfx is written into the controller's pfxFile field by reflection, in place of the
 * file chooser. A failed task shows no message, so those tests wait for the task thread to end
 * before checking.
 */
package in.privevo.documentsigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;

import in.privevo.documentsigner.ctrl.Form16BulkJobDetailsController;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;

/** Jobs 6 and 7: signing a job with a .pfx file and with a token certificate. */
class SigningTest extends SignerTest {

	private static final Map<String, String> PASSWORDS = Map.of("5001", "MEER1985", "5002", "KARA1990");

	/** The details screen's controller, which the file chooser would hand the chosen file. */
	private Form16BulkJobDetailsController detailsController() throws Exception {
		Object handler = this.<Button>node("#browseButton").getOnAction();
		// Reads the private field handler of the onAction object, then the field controller of
		// that object. If either field is missing, getDeclaredField throws NoSuchFieldException.
		Field methodHandler = handler.getClass().getDeclaredField("handler");
		methodHandler.setAccessible(true);
		Object method = methodHandler.get(handler);
		Field controller = method.getClass().getDeclaredField("controller");
		controller.setAccessible(true);
		return (Form16BulkJobDetailsController) controller.get(method);
	}

	private void choosePfxFile(File pfx, String password) throws Exception {
		clickOn("Certificate file (pfx/ks)");
		// Fills the field the file chooser would set. The password is typed after the file radio
		// is clicked, because that radio is what enables keyPassword.
		Field pfxFile = Form16BulkJobDetailsController.class.getDeclaredField("pfxFile");
		pfxFile.setAccessible(true);
		pfxFile.set(detailsController(), pfx);
		clickOn("#keyPassword").write(password);
	}

	private static Stream<String> openFiles() {
		// Lists the files this JVM holds open by resolving each link under /proc/self/fd, a Linux
		// path.
		return Arrays.stream(new File("/proc/self/fd").listFiles()).map(fd -> {
			try {
				return Files.readSymbolicLink(fd.toPath()).toString();
			} catch (IOException closedMeanwhile) {
				// A descriptor closed between listing and reading yields an empty name, which
				// matches no pattern in the checks.
				return "";
			}
		});
	}

	/** Waits until the task's thread has gone, as it ends without a message when it fails. */
	private void waitForTaskEnd() throws Exception {
		// The task counts as running while any live thread has a stack frame from a class whose
		// name ends in Form16SignerTask.
		waitFor(30, () -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().endsWith("Form16SignerTask"))));
	}

	private void startAndCheckUploads(String signerName) throws Exception {
		clickOn("Start");
		// Start first shows this notice, and the second message comes when signing ends, so both
		// are closed in that order.
		assertEquals("Please don't close the window till the process is complete.", closeMessage());
		assertTrue(closeMessage().startsWith("Signing is complete."));
		// Four PDFs processed: two employees times two archives.
		assertEquals("4", text("#processedCount"));
		for (String part : new String[] { "taxStatements", "form16s" }) {
			File[] pdfs = new File(uploads, "job_101/" + part).listFiles();
			assertEquals(2, pdfs.length, part);
			for (File pdf : pdfs) {
				// Opening without a password must fail, which proves each PDF is encrypted.
				// Opening with the employee's password from PASSWORDS must then work; the employee
				// id is the part of the name before the first underscore.
				assertThrows(BadPasswordException.class, () -> new PdfReader(pdf.getPath()));
				PdfReader reader = new PdfReader(pdf.getPath(), PASSWORDS.get(pdf.getName().split("_")[0]).getBytes());
				AcroFields fields = reader.getAcroFields();
				List<?> names = fields.getSignatureNames();
				assertEquals(1, names.size());
				// Rebuilds the PKCS#7 data of the one signature field. verify() checks the signed
				// digest against the document, and the certificate subject must name the expected
				// signer.
				PdfPKCS7 signature = fields.verifySignature((String) names.get(0));
				assertTrue(signature.verify(), pdf.getName());
				assertTrue(signature.getSigningCertificate().getSubjectDN().getName().contains("CN=" + signerName));
				// getFieldPositions puts the page number first in each group of five values, so
				// [0] is the page of the signature's first widget.
				assertEquals(1, fields.getFieldPositions((String) names.get(0))[0], "signature on page 1");
			}
		}
		assertNotNull(server.job(101).get("signCompletionTime").getTextValue());
		// No download, input or output temp file of job 101 may still be open after signing.
		assertEquals(List.of(), openFiles().filter(name -> name.matches(".*/(download|input|output)_101_.*")).toList());
		clickOn("Previous");
		assertTrue(lookup("Form16 generated and signed successfully").tryQuery().isPresent());
	}

	@Test
	void signWithKeyFile() throws Exception {
		// A fresh pfx with its own subject, so the signature check can tell it apart from Asha
		// Rao's token key.
		File pfx = makeKeystore("signer.pfx", "file signer", "CN=Form16 File Signer", "pfxpass");
		loginAsSigner();
		showDetails(0);
		choosePfxFile(pfx, "pfxpass");
		startAndCheckUploads("Form16 File Signer");
	}

	@Test
	void keyFileWithoutItsPasswordStopsBeforeAnyPdf() throws Exception {
		File pfx = makeKeystore("signer.pfx", "file signer", "CN=Form16 File Signer", "pfxpass");
		loginAsSigner();
		showDetails(0);
		// An empty password can't open a keystore made with pfxpass, so the task must fail before
		// it extracts any archive.
		choosePfxFile(pfx, "");
		// Archives are extracted into the working folder as input_101_ files, so counting those
		// files before and after shows whether any extraction happened.
		FilenameFilter extracted = (dir, name) -> name.startsWith("input_101_");
		int before = new File(".").list(extracted).length;
		clickOn("Start");
		// Closes the notice Start shows first; the failure itself brings no message.
		closeMessage();
		waitForTaskEnd();
		assertEquals(before, new File(".").list(extracted).length, "no archive extracted");
		assertFalse(new File(uploads, "job_101").exists());
	}

	@Test
	void signWithTokenCertificate() throws Exception {
		loginAsSigner();
		showDetails(0);
		// The token's combo already holds Asha Rao's certificate, so choosing the token needs no
		// further input.
		clickOn("USB Token");
		startAndCheckUploads("Asha Rao");
	}

	@Test
	void missingArchiveIsSkippedAndFailedPasswordStops() throws Exception {
		loginAsSigner();
		clickOn("#yearCombo").clickOn("2024-2025");
		showDetails(0);
		clickOn("USB Token").clickOn("Start");
		closeMessage();
		waitForTaskEnd();
		assertEquals("1", text("#processedCount"));
		// Stopping partway uploads nothing and leaves the start time set with no completion time,
		// and no message stays open.
		assertFalse(new File(uploads, "job_104").exists());
		assertNotNull(server.job(104).get("signStartTime").getTextValue());
		assertNull(server.job(104).get("signCompletionTime").getTextValue());
		assertTrue(lookup(".dialog-pane").tryQuery().isEmpty());
	}
}
