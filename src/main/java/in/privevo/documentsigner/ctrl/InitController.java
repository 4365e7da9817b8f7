/*
 * Implemented by controllers that take input when their screen is loaded, such as a job id or an
 * error model.
 */
package in.privevo.documentsigner.ctrl;

public interface InitController {

	public void initData(Object data);
}
