/*
 * Opens a JavaFX file dialog with one filter per comma-separated extension, so ".pdf,.docx" gives
 * the filters "*.pdf" and "*.docx", and starts each dialog in the folder of the previous pick.
 */
package in.privevo.documentsigner.fxext;

import java.io.File;

import javafx.stage.FileChooser;

public class HRWorksFileChooser {
	private static File INITIAL_DIRECTORY = null;

	public static File openDialog(String title, String extensionStr) {
		FileChooser chooser = new FileChooser();
		for (String extension : extensionStr.split(",")) {
			FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("*" + extension, "*" + extension);
			chooser.getExtensionFilters().add(extFilter);
		}
		chooser.setInitialDirectory(INITIAL_DIRECTORY);
		chooser.setTitle(title);
		File file = chooser.showOpenDialog(null);
		// Cancelling returns null and leaves the remembered folder as it was.
		if (file != null && file.getParentFile().isDirectory()) {
			INITIAL_DIRECTORY = file.getParentFile();
		}
		return file;
	}
}
