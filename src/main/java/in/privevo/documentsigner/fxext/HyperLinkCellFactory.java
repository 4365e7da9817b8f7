/*
 * Supplies table cells that show a "Show Details" hyperlink in every non-empty row; clicking the
 * link prints that row's index to standard output.
 */
package in.privevo.documentsigner.fxext;

import javafx.event.ActionEvent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class HyperLinkCellFactory<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {

	@Override
	public TableCell<S, T> call(TableColumn<S, T> param) {
		return new HyperLinkCell<S, T>();
	}

	/**
	 * A table cell containing a "Show Details" hyperlink.
	 */
	public static class HyperLinkCell<S, T> extends TableCell<S, T> {

		/**
		 * Created once per cell and reused as the cell is moved between rows.
		 */
		private Hyperlink link;

		public HyperLinkCell() {
			link = new Hyperlink("Show Details");
			link.setOnAction((ActionEvent t) -> {
				System.out.println(getTableRow().getIndex());
			});

		}

		// Display the link if the row is not empty
		@Override
		protected void updateItem(T t, boolean empty) {
			super.updateItem(t, empty);
			// Cells are recycled for rows past the end of the data, so the graphic must be cleared
			// here or the link would stay on blank rows.
			if (empty) {
				setGraphic(null);
			} else {
				setGraphic(link);

			}
		}
	}
}
