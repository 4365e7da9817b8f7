/*
 * Holds the logged-in user's name, company name, company short name and status code, on top of
 * GenericModel's id and error message. FXInstances.user keeps the current one for the whole
 * program.
 */
package in.privevo.documentsigner.model;

/**
 * The logged-in user. A status code other than 200 means the user may not sign Form16s.
 */
public class User extends GenericModel {
	private String userName;
	private String companyName;
	/**
	 * The job list header shows this in parentheses after companyName, as in "Acme Industries Pvt
	 * Ltd (ACME)".
	 */
	private String companyShortName;
	private int statusCode;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyShortName() {
		return companyShortName;
	}

	public void setCompanyShortName(String companyShortName) {
		this.companyShortName = companyShortName;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
