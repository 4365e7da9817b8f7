/*
 * Holds the label of a tax year, the text the year combo shows, on top of GenericModel's id and
 * error message.
 */
package in.privevo.documentsigner.model;

public class TaxYear extends GenericModel {
	private String taxYearStr;

	public String getTaxYearStr() {
		return taxYearStr;
	}

	public void setTaxYearStr(String taxYearStr) {
		this.taxYearStr = taxYearStr;
	}
}
