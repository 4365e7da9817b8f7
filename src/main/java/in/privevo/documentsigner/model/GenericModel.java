package in.privevo.documentsigner.model;

/**
 * What every object read from the server has: its id and, when the server refuses something, the
 * message for the user.
 */
public class GenericModel {
	private int objId;
	private String errorMsg;

	public int getObjId() {
		return objId;
	}

	public void setObjId(int objId) {
		this.objId = objId;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
