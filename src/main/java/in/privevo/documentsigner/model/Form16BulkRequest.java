/*
 * Bean for a bulk Form 16 request: a chosen tax-year id plus arrays of tax years, companies and
 * job details. The indexed accessors read or replace one slot of an array that is already set.
 * They never create or grow it, so a null array throws NullPointerException and a bad index throws
 * ArrayIndexOutOfBoundsException.
 */
package in.privevo.documentsigner.model;

public class Form16BulkRequest extends GenericModel {
    private int taxYearObjId;
    private TaxYear[] taxYears;
    private Company[] companies;
    private Form16BulkJobDetails[] jobs;
    
    public Form16BulkRequest() {
    
    }
    
    public int getTaxYearObjId() {
        return taxYearObjId;
    }

    public void setTaxYearObjId(int taxYearObjId) {
        this.taxYearObjId = taxYearObjId;
    }

    public TaxYear getTaxYears(int index) {
        return taxYears[index];
    }

    public void setTaxYears(int index, TaxYear taxYear) {
        this.taxYears[index] = taxYear;
    }

    public TaxYear[] getTaxYears() {
        return taxYears;
    }

    /**
     * The array is stored as passed, and the getter returns that same array, so changes made
     * through either are shared.
     */
    public void setTaxYears(TaxYear[] taxYears) {
        this.taxYears = taxYears;
    }

    public Company getCompanies(int index) {
        return companies[index];
    }

    public void setCompanies(int index, Company company) {
        this.companies[index] = company;
    }

    public Company[] getCompanies() {
        return companies;
    }

    public void setCompanies(Company[] companies) {
        this.companies = companies;
    }

    public Form16BulkJobDetails[] getJobs() {
        return jobs;
    }

    public void setJobs(Form16BulkJobDetails[] jobs) {
        this.jobs = jobs;
    }
    
    public Form16BulkJobDetails getJobs(int index) {
        return this.jobs[index];
    }

    public void setJobs(int index, Form16BulkJobDetails jobDetails) {
        this.jobs[index] = jobDetails;
    }
}
