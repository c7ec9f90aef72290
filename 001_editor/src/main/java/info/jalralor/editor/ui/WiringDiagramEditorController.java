/*
 * JavaFX controller that shows each physical field's wiring-diagram rectangle on a grid pane and
 * keeps a combo box of the fields in step with the selected rectangle, in both directions.
 * setBoardConfiguration fills the pane and the combo from one configuration. It must run before a
 * rectangle is picked or the size button is pressed, because both iterate models, which is null
 * until then. The size button resizes the grid but never below the extent of the loaded
 * rectangles. Export renders the current configuration into a PNG file the user picks, and the
 * clipboard hooks of the base editor do nothing here.
 */
package info.jalralor.editor.ui;

import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.PhysicalField;
import info.jalralor.editor.domain.Rectangle;
import info.jalralor.editor.domain.RectangularArea;
import info.jalralor.editor.util.FxWiringDiagramHelper;
import info.jalralor.editor.util.PopupHelper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class WiringDiagramEditorController extends BasicEditor<Void, Void> implements Initializable, Deconstructable {
	
	@FXML
	private DallePane<RectangularArea> dallePane;
	@FXML
	private ComboBox<PhysicalField> fieldCombo;
	@FXML
	private TextField widthField;
	@FXML
	private TextField heightField;
	
	/**
	 * Fields of the loaded configuration, in the order the combo lists them; findFieldByBounds and
	 * the resize handler both scan it.
	 */
	private ObservableList<PhysicalField> models;
	/**
	 * Kept only so the export handler can render the configuration that was last loaded.
	 */
	private BoardConfiguration boardConfiguration;
	
	/**
	 * Used both as the chooser's filter pattern and as the suffix appended to names that lack it.
	 */
	private static final String FILE_EXTENTION = ".png";
	private static final String FILE_DESCRIPTION = "Изображение в формате PNG";
	
	/**
	 * The FXML path is resolved relative to this class's package, under its fxml folder.
	 */
	public static FXMLLoader getLoader() {
		return new FXMLLoader(WiringDiagramEditorController.class.getResource("fxml/WiringDiagramEditor.fxml"));
	}
	
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	
    	attachEventListeners(dallePane.sceneProperty());
    	attachDallePaneActionHistory(dallePane);
    	
    	// The grid starts at 50 by 50 cells of size 40, and the two size fields show the same
    	// count so they match the pane before any resize.
    	int cellCount = 50;
    	dallePane.setCellCountX(cellCount);
    	dallePane.setCellCountY(cellCount);
    	dallePane.setCellSize(40);
    	widthField.setText(Integer.toString(cellCount));
    	heightField.setText(Integer.toString(cellCount));
    	
    	// Picking a rectangle on the pane selects the field that owns it in the combo; no single
    	// rectangle (a click on empty space) clears the combo.
    	dallePane.setOnDalleSelected(new EventHandler<DallePane.DalleSelectedEvent<RectangularArea>>() {

			@Override
			public void handle(DallePane.DalleSelectedEvent<RectangularArea> t) {
				// findFieldByBounds throws if the picked rectangle belongs to none of the loaded
				// fields.
				PhysicalField f = t.getSelectedDalle() == null ? null : findFieldByBounds(t.getSelectedDalle());
				fieldCombo.getSelectionModel().select(f);
			}
		});
    	
    }

	@Override
	protected void pasteFromClipboard(List<Void> content) {
		// No clipboard support here
		
	}

	@Override
	protected List<Void> getClipboardContent() {
		// No clipboard support here
		return null;
	}

	@Override
	protected void removeCutContent() {
		// No clipboard support here
		
	}

	@Override
	protected void altPasteFromClipboard(List<Void> content) {
		// No clipboard support here
		
	}

	@Override
	protected List<Void> getAltClipboardContent() {
		// No clipboard support here
		return null;
	}

	@Override
	protected void removeAltCutContent() {
		// No clipboard support here
		
	}
	
	/**
	 * Replaces every rectangle on the pane and every combo item with the fields of conf. When conf
	 * has fields, the first one is selected in both the combo and the pane; an empty configuration
	 * leaves nothing selected.
	 */
	public void setBoardConfiguration(BoardConfiguration conf) {
		
		boardConfiguration = conf;
		models = conf.getAllPhysicalFields();
		dallePane.removeAllDalles();
		
		for (PhysicalField f : models) {
			dallePane.addDalle(f.getBoundsOnWiringDiagram());
		}
		
		fieldCombo.getItems().clear();
		fieldCombo.getItems().addAll(models);
		
		if (!models.isEmpty()) {
			fieldCombo.getSelectionModel().select(0);
			dallePane.selectDalle(models.get(0).getBoundsOnWiringDiagram());
		}
	}
	
	@Override
	public void deconstruct() {
		fieldCombo.setItems(FXCollections.<PhysicalField>observableArrayList());
	}
	
	/**
	 * Matches by reference (==), so only the exact Rectangle instance added in
	 * setBoardConfiguration is found; an equal but distinct rectangle ends in the exception.
	 */
	private PhysicalField findFieldByBounds(Rectangle bounds) {
		for (PhysicalField f : models) {
			if (f.getBoundsOnWiringDiagram() == bounds) return f;
		}
		throw new RuntimeException("Field not found");
	}
	
	@FXML
	private void changeFieldSizeButtonClicked(MouseEvent t) {
		
		int newWidth;
		int newHeight;
		
		// Non-numeric text in either field makes the click do nothing, and the grid keeps its
		// size.
		try {
			newWidth = Integer.parseInt(widthField.getText());
			newHeight = Integer.parseInt(heightField.getText());
		} catch (NumberFormatException e) {
			return;
		}
		
		// Each rectangle raises the minimum to its right and bottom cell plus one. For example, a
		// field whose last column is 9 forces a width of at least 10, so a request for 5 becomes
		// 10, and zero or negative input becomes at least 1.
		int minWidth = 1;
		int minHeight = 1;
		
		for (PhysicalField f : models) {
			Rectangle bounds = f.getBoundsOnWiringDiagram();
			if (bounds.getRightX() + 1 > minWidth) minWidth = bounds.getRightX() + 1;
			if (bounds.getBottomY() + 1 > minHeight) minHeight = bounds.getBottomY() + 1;
		}
		
		newWidth = Math.max(minWidth, newWidth);
		newHeight = Math.max(minHeight, newHeight);
		
		dallePane.setCellCountX(newWidth);
		dallePane.setCellCountY(newHeight);
	}
	
	@FXML
	private void fieldComboValueSelected(ActionEvent t) {
		// A null selection, such as after a click on empty space clears the combo, leaves the
		// pane's selection unchanged.
		if (fieldCombo.getSelectionModel().getSelectedItem() != null) {
			dallePane.selectDalle(fieldCombo.getSelectionModel().getSelectedItem().getBoundsOnWiringDiagram());
		}
	}
	
	@FXML
	private void exportButtonClicked(MouseEvent t) {
		
		Window w = dallePane.getScene().getWindow();
		FileChooser d = new FileChooser();
		d.getExtensionFilters().add(new FileChooser.ExtensionFilter(FILE_DESCRIPTION, "*" + FILE_EXTENTION));
		// Null when the dialog is cancelled, in which case nothing is written.
		File f = d.showSaveDialog(w);
		
		if (f != null) {
			// A chosen name such as "scheme" becomes "scheme.png", while "scheme.png" is kept as
			// is.
			if (!f.getAbsolutePath().endsWith(FILE_EXTENTION)) {
				f = new File(f.getAbsolutePath() + FILE_EXTENTION);
			}
			
			try {
				FxWiringDiagramHelper.drawWiringDiagram(boardConfiguration, f);
			} catch (IOException e) {
				// A write failure is shown as a popup on the editor's window instead of being
				// thrown to the caller.
				PopupHelper.showPopup("Не удалось сохранить файл", w);
			}
		}
	}

}
