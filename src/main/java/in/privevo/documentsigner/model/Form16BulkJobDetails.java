/*
 * Holds the state of one bulk Form 16 job as a mutable bean: who asked for it and when, a status
 * code, signing options, and when signing started and finished. getStatusStr combines the status
 * code with the two signing timestamps into one label, and getRequestDateStr formats requestDate
 * through DateHelper. Every other member only reads or writes its own field.
 */
package in.privevo.documentsigner.model;

import in.privevo.documentsigner.utils.DateHelper;

import java.sql.Timestamp;

public class Form16BulkJobDetails extends GenericModel {
    private String requestor;
    private Timestamp requestDate;
    private String status;
    private boolean singlePdf;
    private boolean toBeSignedLatter;
    private boolean signedbyHRWorks;
    private Timestamp signStartTime;
    private Timestamp signCompletionTime;
    private int form16ControllerObjId;
    private int recordCount;
    private int submitIndex;

    public Form16BulkJobDetails() {
    
    }

    public String getRequestor() {
        return requestor;
    }

    public void setRequestor(String requestor) {
        this.requestor = requestor;
    }
		
    public Timestamp getRequestDate() {
        return requestDate;
    }
		
    /**
     * Pattern gives a two-digit day, a three-letter month, a four-digit year and 24-hour time to
     * the second.
     */
    public String getRequestDateStr() {
        return DateHelper.dateTimeToString(requestDate, "dd-MMM-yyyy HH:mm:ss");
    }

    public void setRequestDate(Timestamp requestDate) {
        this.requestDate = requestDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusStr() {
        // Only the exact value "C" counts as generated; any other code gives "Failed", and a null
        // status throws NullPointerException. Example: "C" with signStartTime set and
        // signCompletionTime null gives "Signing in progress". The completion time is checked only
        // once the start time is non-null.
        if(status.equals("C")) {
            if(signStartTime == null) {
                return "Form16 generated - To be signed";
            } else if(signCompletionTime == null) {
                return "Form16 generated - Signing in progress";
            } else {
                return "Form16 generated and signed successfully";
            }
        }
        return "Failed";
    }

    public boolean isSuccessful() {
        // Uses the same test as getStatusStr, so the two always agree, and it also throws on a
        // null status.
        return status.equals("C");
    }

    public boolean getSinglePdf() {
        return singlePdf;
    }

    public void setSinglePdf(boolean singlePdf) {
        this.singlePdf = singlePdf;
    }

    public boolean getToBeSignedLatter() {
        return toBeSignedLatter;
    }

    public void setToBeSignedLatter(boolean toBeSignedLatter) {
        this.toBeSignedLatter = toBeSignedLatter;
    }
		
    public boolean getSignedbyHRWorks() {
        return signedbyHRWorks;
    }
		
    public void setSignedbyHRWorks(boolean signedbyHRWorks) {
        this.signedbyHRWorks = signedbyHRWorks;
    }
		
    public Timestamp getSignStartTime() {
        return signStartTime;
    }

    public void setSignStartTime(Timestamp signStartTime) {
        this.signStartTime = signStartTime;
    }

    public Timestamp getSignCompletionTime() {
        return signCompletionTime;
    }

    public void setSignCompletionTime(Timestamp signCompletionTime) {
        this.signCompletionTime = signCompletionTime;
    }

    public int getForm16ControllerObjId() {
        return form16ControllerObjId;
    }
		
    public void setForm16ControllerObjId(int form16ControllerObjId) {
        this.form16ControllerObjId = form16ControllerObjId;
    }

    public int getRecordCount() {
        return recordCount;
    }
		
    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }
		
    public int getSubmitIndex() {
        return submitIndex;
    }
		
    public void setSubmitIndex(int submitIndex) {
        this.submitIndex = submitIndex;
    }
}
