/*
 * A JavaFX background Task that signs two batches of PDFs for one job. call() marks signing as
 * started on the server, runs download for tax statements and then for Form 16s, marks signing as
 * ended and notifies the controller. Each batch fetches a zip and unpacks it with ZipArchive. Each
 * PDF then gets that employee's password, a visible signature from a key in a keystore file or the
 * Windows store, and optional encryption. The batch is re-zipped, uploaded, and its temporary
 * files are deleted. An exception at any step ends call, and no later step runs.
 */
package in.privevo.documentsigner.security;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import in.privevo.documentsigner.ctrl.Form16BulkJobDetailsController;
import in.privevo.documentsigner.exception.HRWorksException;
import in.privevo.documentsigner.http.BinaryDataValuePair;
import in.privevo.documentsigner.http.HRWorksRequestGenerator;
import in.privevo.documentsigner.http.HRWorksResponse;
import in.privevo.documentsigner.io.ZipArchive;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;

import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;

public class Form16SignerTask extends Task<Void> {
    private static Logger logger = Logger.getLogger(Form16SignerTask.class.getName());
    private int jobObjId;
    /**
     * Never reset between the two batches, so the progress bar receives a running total across
     * both.
     */
    private int count = 0;
    final Form16BulkJobDetailsController controller;
    /**
     * The employee id is appended directly to this query string.
     */
    private static final String PASSWORD_URL = "GetForm16PdfPassword.do?employee_ObjId=";

    public Form16SignerTask(final Form16BulkJobDetailsController ctrl) {
        this.controller = ctrl;
        // The job id is read once here, so the task keeps working on that job even if the
        // controller's job changes later.
        this.jobObjId = ctrl.getForm16Job().getObjId();
    }

    @Override
    protected Void call() throws Exception {
        // Logs uncaught exceptions on the worker thread; an exception thrown out of call itself is
        // caught by Task and recorded as the task's failure.
        Thread.currentThread().setUncaughtExceptionHandler((t,e) -> logger.log(Level.SEVERE, e.getMessage(), e));

        logger.info("Starting sign");
        updateTimestamp(true);
        logger.info("Begin time updated");

        logger.info("Signing Taxsheet files");
        // Tax statements (partA false) run before Form 16s (partA true). The end mark and
        // signCompleted are reached only if both batches return without throwing.
        download(controller.getKeyAlias(), false, controller.getKeyPassword(), controller.getPfxFile());
        logger.info("Signing Form16 files");
        download(controller.getKeyAlias(), true, controller.getKeyPassword(), controller.getPfxFile());
        updateTimestamp(false);
        logger.info("End time updated");
        controller.signCompleted();
        return null;
    }

    private void updateTimestamp(boolean signStart) throws IOException, HRWorksException {
        HRWorksResponse response = HRWorksRequestGenerator
                .makePostRequest("UpdateForm16ReportControllerTimestamp.do?objId=" + jobObjId + "&start=" + signStart);
        // Any status other than 200 raises HRWorksException, which stops call.
        if(response.getStatusCode() != HttpStatus.SC_OK) {
            throw new HRWorksException("updateTimestamp() retiurned with status: "+response.getStatusCode());
        }
    }
    
    private void download(String alias, boolean partA, String password, File pfxFile) throws Exception {
        String downloadUrl = "DownloadForm16sZip.do?objId=" + jobObjId;
        // The same flag is sent back as the "traces" field on upload, so the server can tell which
        // batch came back.
        if(partA) {
            downloadUrl += "&partA=traces";
        }
        HRWorksResponse response = HRWorksRequestGenerator.downloadFile(jobObjId, downloadUrl);
        if (response.getStatusCode() == HttpStatus.SC_OK) {
            logger.info("Hrworks response received, content type: " + response.getMime());
            // A text response means there is no zip; the batch is skipped without an exception,
            // and call goes on to the next step.
            if (response.getMime().contains("text")) {
                logger.severe("Zip file not found for " + (partA ? "Form 16s" : "Tax Statements"));
                return;
            }

            // The key is loaded once per batch, so twice per run.
            KeyDetail keyDetail = initSecurityKey(alias, password, pfxFile);
            PrivateKey privKey = keyDetail.key;
            Certificate[] certificate = keyDetail.certificateChain;

            String pdfPassword;

            ZipArchive zipArchive = new ZipArchive(jobObjId, response.getDownloadedFile());
            for (File inputFile : zipArchive.files()) {
                // The employee id is the file name before the first "_Apr"; for example,
                // "E123_Apr.pdf" gives "E123". A name without "_Apr" is used whole, extension
                // included.
                String empid = inputFile.getName().split("_Apr")[0];

                logger.info("Processing Employee: " + empid);

                HRWorksResponse passwordResponse = HRWorksRequestGenerator.makeRequest(PASSWORD_URL + empid);
                // A non-200 reply throws, abandoning the rest of the batch and the upload.
                if (passwordResponse.getStatusCode() == HttpStatus.SC_OK) {
                    pdfPassword = passwordResponse.getResponseStr();

                    PdfReader pdfReader = new PdfReader(Files.readAllBytes(inputFile.toPath()));
                    // The signed copy is written to the output folder under the same name, where
                    // archive collects it; '\0' keeps the input PDF's version.
                    PdfStamper pdfStamper = PdfStamper.createSignature(pdfReader,
                            new FileOutputStream(zipArchive.getOutputFile(inputFile.getName())), '\0');

                    PdfSignatureAppearance pdfSignatureAppearance = pdfStamper.getSignatureAppearance();
                    pdfSignatureAppearance.setCrypto(privKey, certificate, null,
                            PdfSignatureAppearance.WINCER_SIGNED);
                    pdfSignatureAppearance.setReason("Form16 Authentication");
                    
                    // The box spans x 35 to 275 and y 440 to 500 in PDF points, 240 by 60.
                    Rectangle rect = new Rectangle(35, 500, 275, 440);
                    rect.setBackgroundColor(Color.cyan);
                    
                    // The signature is placed on page 1; the null field name lets the library
                    // create a new signature field.
                    pdfSignatureAppearance.setVisibleSignature(rect, 1, null);

                    // A null or empty password leaves the file unencrypted. Otherwise the trimmed
                    // password, in the platform's default charset, becomes the user password, with
                    // no owner password, printing as the only permission, and AES-128.
                    if (pdfPassword != null && !pdfPassword.equals(""))
                        pdfStamper.setEncryption(
                                pdfPassword.trim().getBytes(), null, PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);

                    // Closing the stamper writes the signed file; this must happen before archive
                    // reads the output folder.
                    pdfStamper.close();

                    logger.info("Employee processed, file: " + inputFile.getName());

                    count++;
                    controller.updateProgressBar(count);

                } else {
                    throw new HRWorksException("Error while retrieving pdf password for employee: " + empid);
                }

                // Sent after every employee; its response is not checked.
                HRWorksRequestGenerator.makeRequest("KeepAlive.do");
            }

            File signedZipFile = zipArchive.archive();
            HRWorksResponse uploadResponse = HRWorksRequestGenerator.makeMultipartRequest("UploadSignedForm16s.do",
                    new BinaryDataValuePair[]{
                        new BinaryDataValuePair("input", signedZipFile)
                    },
                    new BasicNameValuePair("objId", String.valueOf(jobObjId)),
                    new BasicNameValuePair("traces", String.valueOf(partA)));
            
            if(uploadResponse.getStatusCode() != HttpStatus.SC_OK) {
                String message = "Uploading signed Zip file for " + (partA ? "Form 16s" : "Tax Statements")
                        + "have failed with http error: " + uploadResponse.getStatusCode()
                        + ". Please contact Acme Tech Support.";
                throw new HRWorksException(message);
            }

            // Reached only after a successful upload; it removes the unpacked and signed files and
            // the signed zip.
            zipArchive.cleanup();
            

            File zipFile = response.getDownloadedFile();
            // Every file in the directory that holds the downloaded zip is deleted, not just the
            // zip, so that directory must hold nothing else that is needed.
            File downloadDir = zipFile.getParentFile();

            // delete the downloaded files and directory also
            Files.walk(downloadDir.toPath()).map(Path::toFile).forEach(File::delete);
            downloadDir.delete();
        } else {
            String message = "Downloading Zip file for " + (partA ? "Form 16s" : "Tax Statements")
                    + "have failed with http error: " + response.getStatusCode()
                    + ". Please contact Acme Tech Support.";
            throw new HRWorksException(message);
        }
    }

    private KeyDetail initSecurityKey(String alias, String password, File pfxFile) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
        KeyDetail keyDetail = new KeyDetail();
        // A non-null file selects a keystore file: a ".ks" name uses the platform default type,
        // and any other name uses PKCS12. A null file uses the Windows store in KeystoreUtil.ks,
        // which getKeyStoreAliases must have loaded beforehand, or getKey fails on null.
        if (pfxFile != null) {
            if (pfxFile.getName().endsWith(".ks")) {
                logger.info("Using ks file");
                keyDetail.keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            } else {
                logger.info("Using pfx file");
                keyDetail.keystore = KeyStore.getInstance("pkcs12");
            }
            FileInputStream fisKS = new FileInputStream(pfxFile);
            try {
                // A null or empty password is passed as null both when loading the store and when
                // reading the key.
                keyDetail.keystore.load(fisKS,
                        (password != null && !password.isEmpty()) ? password.toCharArray() : null);
                // For a keystore file, the caller's alias is replaced by the file's first alias;
                // an empty store makes nextElement throw.
                alias = keyDetail.keystore.aliases().nextElement();
                keyDetail.key = (PrivateKey) keyDetail.keystore.getKey(alias,
                        (password != null && !password.isEmpty()) ? password.toCharArray() : null);
            } catch (Exception  e) {
                // The stack trace is printed and the exception rethrown, and finally closes the
                // stream in both cases.
                e.printStackTrace();
                throw e;
            } finally {
                fisKS.close();
            }
        } else {
            logger.info("Using USB Token");
            keyDetail.keystore = KeystoreUtil.ks;
            // The Windows store keeps the caller's alias and uses no key password.
            keyDetail.key = (PrivateKey) keyDetail.keystore.getKey(alias, null);
        }

        // The chain is read under the same alias as the key, which for files is the first alias
        // found.
        keyDetail.certificateChain = keyDetail.keystore.getCertificateChain(alias);

        logger.info("Private Key initialized");
        return keyDetail;
    }

    /**
     * Carries the store, the private key and the certificate chain from initSecurityKey to
     * download.
     */
    private static class KeyDetail {
        private KeyStore keystore = null;
        private PrivateKey key = null;
        private Certificate[] certificateChain;
    }

}
