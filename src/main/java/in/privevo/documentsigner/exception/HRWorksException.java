/*
 * Checked exception for this application; every constructor passes its message, cause, suppression
 * and stack-trace arguments unchanged to Exception.
 */
package in.privevo.documentsigner.exception;

public class HRWorksException extends Exception {

	private static final long serialVersionUID = 1L;

	public HRWorksException() {
		super();
	}

	public HRWorksException(String message) {
		super(message);
	}

	public HRWorksException(Throwable cause) {
		super(cause);
	}

	public HRWorksException(String message, Throwable cause) {
		super(message, cause);
	}

	public HRWorksException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
