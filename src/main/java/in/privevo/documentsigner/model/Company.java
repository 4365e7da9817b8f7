/*
 * Holds a company's short name, on top of GenericModel's id and error message.
 */
package in.privevo.documentsigner.model;

public class Company extends GenericModel {
	private String shortName;

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
}
