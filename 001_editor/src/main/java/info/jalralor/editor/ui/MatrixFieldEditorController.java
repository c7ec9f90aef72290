/*
 * Runs the modal dialog that lays out matrix fields on a fixed grid of MATRIX_COUNT_X by
 * MATRIX_COUNT_Y cells and picks the field driver for them. The caller loads it through getLoader,
 * then must call setBoardConfiguration before the user acts, since the handlers use the field list
 * and board modes it stores. The list of fields and the DallePane are kept in step by every add,
 * remove and edit, and each change is passed to addUserAction as an undoable action. OK validates
 * the layout and pushes the chosen driver into every logical field; the caller then reads
 * isChangesApproved.
 */
package info.jalralor.editor.ui;

import info.jalralor.editor.Main;
import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.BoardMode;
import info.jalralor.editor.domain.FieldDriver;
import info.jalralor.editor.domain.ModuleType;
import info.jalralor.editor.domain.MultipleFieldContainer;
import info.jalralor.editor.domain.Rectangle;
import info.jalralor.editor.domain.SingleModeLogicalField;
import info.jalralor.editor.util.GeometryHelper;
import info.jalralor.editor.util.PopupHelper;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class MatrixFieldEditorController
	extends BasicEditor<Void, Void>
	implements Initializable, Deconstructable {
	
	@FXML private Button addFieldButton;
	@FXML private Button removeFieldButton;
	@FXML private Button editFieldModesButton;
	@FXML private Button okButton;
	@FXML private Button cancelButton;
	
	@FXML private DallePane<MultipleFieldContainer> dallePane;
	
	@FXML private TextField fieldNameField;
	
	@FXML private ComboBox<FieldDriver> driverCombo;
	@FXML private ComboBox<ModuleType> typeCombo;
	
	private ObservableList<MultipleFieldContainer> physicalFields;
	private ObjectProperty<ObservableList<BoardMode>> boardModes;

	private boolean changesApproved;

	/**
	 * Static, so its value is shared by every instance and is readable through
	 * getCurrentFieldDriver after the dialog closes.
	 */
	private static FieldDriver currentFieldDriver = FieldDriver.MATRIX_ITD2M;
	
	private BoardConfiguration conf;
	

	public static FXMLLoader getLoader() {
		return new FXMLLoader(MatrixFieldEditorController.class.getResource(Main.getFullOrCustomerFxmlVersion("fxml/MatrixFieldEditor.fxml")));
	}


	@Override public void initialize(URL url, ResourceBundle rb) {
		attachEventListeners(dallePane.sceneProperty());

		attachDallePaneActionHistory(dallePane);

		BooleanBinding dalleNotSelected = dallePane.selectedDalleProperty().isNull();
		editFieldModesButton.disableProperty().bind(dalleNotSelected);

		// Rebinds the name field and type combo on each selection change; the old dalle is unbound
		// first so edits never reach a field that is no longer selected.
		dallePane.setOnDalleSelected(
			t -> {
				if (t.getPreviouslySelectedDalle() != null) {
					fieldNameField.textProperty().unbindBidirectional(t.getPreviouslySelectedDalle().nameProperty());
					fieldNameField.setText("");
					typeCombo.valueProperty().unbindBidirectional(t.getPreviouslySelectedDalle().moduleTypeProperty());
				}
				
				if (t.getSelectedDalle() != null) {
					fieldNameField.textProperty().bindBidirectional(t.getSelectedDalle().nameProperty());
					typeCombo.valueProperty().bindBidirectional(t.getSelectedDalle().moduleTypeProperty());
				}
			}
		);
		
		if (!Main.IS_BUILD_FOR_CUSTOMER) {
			fieldNameField.disableProperty().bind(dalleNotSelected);
			typeCombo.disableProperty().bind(dalleNotSelected);
			
			// Ctrl+Delete removes the selected fields, but only outside customer builds, where the
			// name and type controls are also disabled until a field is selected.
			dallePane.sceneProperty().
				addListener((v, o, n) -> {
					n.setOnKeyPressed(t -> {
						if (t.getCode() == KeyCode.DELETE && t.isControlDown()) {
							removeSelectedField();
						}
					});
				});
		}
		
		if (Main.IS_BUILD_FOR_CUSTOMER) {
			dallePane.disableDragging();
		}
		
		dallePane.setCellCountX(BoardConfiguration.MATRIX_COUNT_X);
		dallePane.setCellCountY(BoardConfiguration.MATRIX_COUNT_Y);

		dallePane.setCellSize(25);
		
		dallePane.setOnDalleEditRequested(
				t -> editDalle(t.getDalle())
			);
		
		driverCombo.setItems(
			FXCollections.<FieldDriver> observableArrayList(
				FieldDriver.MATRIX_ITD2M,
				FieldDriver.MAXTRIX_MATRIX_CONV,
				FieldDriver.MATRIX_HUB75
			)
		);
		// Selecting here can fire driverSelected before setBoardConfiguration has run, which is
		// why that handler returns early while physicalFields is null.
		driverCombo.getSelectionModel().selectFirst();
		
		typeCombo.setItems(FXCollections.observableArrayList(ModuleType.CHINEESE_MATRIX));
		typeCombo.getSelectionModel().select(0);
	}

	
	/**
	 * Only the name binding is undone here; the type combo binding set on selection is left in
	 * place.
	 */
	@Override public void deconstruct() {
		if (dallePane.getSelectedDalle() != null) {
			fieldNameField.textProperty().unbindBidirectional(dallePane.getSelectedDalle().nameProperty());
		}
	}
	
	
	/**
	 * The clipboard hooks of BasicEditor do nothing in this editor, and both content getters
	 * return null.
	 */
	@Override protected void pasteFromClipboard(List<Void> content) {

	}

	
	@Override protected List<Void> getClipboardContent() {
		return null;
	}


	@Override protected void removeCutContent() {

	}


	@Override protected void altPasteFromClipboard(List<Void> content) {

	}


	@Override protected List<Void> getAltClipboardContent() {
		return null;
	}


	@Override protected void removeAltCutContent() {

	}

	
	/**
	 * Replaces every dalle on the pane with the given fields and selects drv when it is not null,
	 * otherwise keeping the combo's current choice. Either way the static driver is then read back
	 * from the combo.
	 */
	public void setBoardConfiguration(BoardConfiguration conf, FieldDriver drv, ObjectProperty<ObservableList<BoardMode>> boardModes, ObservableList<MultipleFieldContainer> physicalFields) {
		this.boardModes = boardModes;
		this.physicalFields = physicalFields;
		dallePane.removeAllDalles();
		dallePane.addAllDalles(physicalFields);
		
		if (drv != null) {
			driverCombo.getSelectionModel().select(drv);
		}
		currentFieldDriver = driverCombo.getValue();
		
		this.conf = conf;
	}


	public ObservableList<MultipleFieldContainer> getPhysicalFields() {
		return physicalFields;
	}


	@FXML private void addFieldButtonClicked(MouseEvent t) {
		MultipleFieldContainer newField = new MultipleFieldContainer();

		// Place the new field to the right of the last one, or at the start of the first free row
		if (!physicalFields.isEmpty()) {
			MultipleFieldContainer lastField =
				physicalFields.get(physicalFields.size() - 1);
			Rectangle fullMatrixArea = new Rectangle(0, 0, BoardConfiguration.MATRIX_COUNT_X, BoardConfiguration.MATRIX_COUNT_Y);
			boolean[][] map = GeometryHelper.getCellMap(physicalFields, fullMatrixArea);

			if ((lastField.getRightX() < (fullMatrixArea.getWidth() - 1)) && !map[lastField.getTopY()][lastField.getRightX() + 1]) {
				newField.setX(lastField.getRightX() + 1);
				newField.setY(lastField.getTopY());
			}
			else {
				// Otherwise the first row whose column 0 is free is used; if no such row exists,
				// nextFreeRow stays 0. With an empty list the new field keeps the position the
				// container starts with.
				int nextFreeRow = 0;
				for (int i = 0; i < map.length; i++) {
					if (!map[i][0]) {
						nextFreeRow = i;
						break;
					}
				}
				newField.setY(nextFreeRow);
			}
		}

		newField.setModuleType(ModuleType.CHINEESE_MATRIX);
		physicalFields.add(newField);
		dallePane.addDalle(newField);
		
		addUserAction(new FieldAdditionAction(newField));
	}

	
	@FXML private void removeFieldButtonClicked(MouseEvent t) {
		removeSelectedField();
	}
	
	private void removeSelectedField() {
		// The removed fields are taken from the pane's selection, and that same list is stored in
		// the action so redo and undo act on exactly these fields.
		List<MultipleFieldContainer> s = dallePane.removeSelectedDalles();
		for (MultipleFieldContainer c : s) {
			physicalFields.remove(c);
		}
		
		addUserAction(new FieldRemovingAction(s));
	}

	
	@FXML private void editFieldModesButtonClicked(MouseEvent t) {
		editDalle(dallePane.getSelectedDalle());
	}


	/**
	 * Opens the mode editor as an application modal window over a new container built from c.
	 * showAndWait blocks until that window closes. If loading the FXML fails the method returns
	 * silently.
	 */
	private void editDalle(MultipleFieldContainer c) {
		FXMLLoader loader = MultipleFieldContainerEditorController.getLoader();
		Parent root;
		try {
			root = loader.load();
		}
		catch (IOException e) {
			return;
		}
		MultipleFieldContainerEditorController controller = loader.getController();
		controller.setBoardConfiguration(conf, boardModes, new MultipleFieldContainer(c));

		Stage stage = new Stage();
		Scene scene = new Scene(root);
		stage.setScene(scene);
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.initOwner(dallePane.getScene().getWindow());
		stage.setTitle("Режимы");
		stage.showAndWait();

		controller.deconstruct();
		// On approval the pane's currently selected dalle is swapped for the edited field, which
		// is appended at the end of physicalFields.
		if (controller.isChangesApproved()) {
			MultipleFieldContainer oldField = dallePane.getSelectedDalle();
			dallePane.removeDalle(oldField);
			physicalFields.remove(oldField);

			MultipleFieldContainer newField = controller.getPhysicalField();
			dallePane.addDalle(newField);
			physicalFields.add(newField);
		}
	}
	

	/**
	 * Checks run in a fixed order: gaps (the last argument is true only for the converter driver),
	 * overlaps, per-container checks against all board modes, and for ITD2M full coverage of the
	 * fields' bounding rectangle. The first failure shows a popup and keeps the dialog open.
	 */
	@FXML private void okButtonClicked() {
		Window w = dallePane.getScene().getWindow();
		if (
			GeometryHelper.haveGaps(
				new Rectangle(0, 0, BoardConfiguration.MATRIX_COUNT_X, BoardConfiguration.MATRIX_COUNT_Y),
				physicalFields,
				driverCombo.getSelectionModel().getSelectedItem() == FieldDriver.MAXTRIX_MATRIX_CONV
			)
		) {
			PopupHelper.showPopup("Есть зазоры между полями", w);
			return;
		}

		if (GeometryHelper.haveOverlaps(physicalFields)) {
			PopupHelper.showPopup("Некоторые поля пересекаются", w);
			return;
		}

		for (MultipleFieldContainer c : physicalFields) {
			String s =
				GeometryHelper.checkMultipleFieldContainer(boardModes.get(), c);
			// A non-null string from checkMultipleFieldContainer is an error message and is shown
			// prefixed with the field's name.
			if (s != null) {
				PopupHelper.showPopup(c.getName() + ": " + s, w);
				return;
			}
		}

		if (driverCombo.getValue() == FieldDriver.MATRIX_ITD2M) {
			Rectangle areaDimensions =
				GeometryHelper.findAreaDimensions(physicalFields);

			if (!GeometryHelper.fillsWholeRectangle(areaDimensions, physicalFields)) {
				PopupHelper
					.showPopup("При использовании драйвера ITD2M поля должны полностью покрывать прямоугольную область", w);
				return;
			}
		}
		// The driver is written into every logical field only after all checks pass, then the
		// dialog closes as approved.
		setFieldDriverForConfiguration();
		finish(true);
	}


	@FXML private void driverSelected(ActionEvent t) {
		if (physicalFields == null)
			return;

		currentFieldDriver = driverCombo.getValue();
		setFieldDriverForConfiguration();
	}


	/**
	 * Sets currentFieldDriver on every logical field of every container in every board mode, so it
	 * needs both physicalFields and boardModes to be set.
	 */
	private void setFieldDriverForConfiguration() {
		for (MultipleFieldContainer c : physicalFields) {
			for (BoardMode m : boardModes.get()) {
				for (SingleModeLogicalField f : c.getLogicalFields(m)) {
					f.setFieldDriver(currentFieldDriver);
				}
			}
		}
	}


	@FXML private void cancelButtonClicked() {
		finish(false);
	}


	public boolean isChangesApproved() {
		return changesApproved;
	}


	/**
	 * The flag is set before hiding the window, so a caller waiting in showAndWait sees the final
	 * value once it resumes.
	 */
	private void finish(boolean isChangesApproved) {
		this.changesApproved = isChangesApproved;
		dallePane.getScene().getWindow().hide();
	}


	public static FieldDriver getCurrentFieldDriver() {
		return currentFieldDriver;
	}
	
	
	
	/**
	 * Undo adds the fields back at the end of physicalFields, so their former positions in the
	 * list are not restored.
	 */
	private class FieldRemovingAction implements UserAction {
		private List<MultipleFieldContainer> target;

		public FieldRemovingAction(List<MultipleFieldContainer> target) {
			this.target = target;
		}

		
		@Override public void undo() {
			physicalFields.addAll(target);
			dallePane.addAllDalles(target);
		}

		@Override public void redo() {
			for (MultipleFieldContainer c : target) {
				dallePane.removeDalle(c);
			}
			physicalFields.removeAll(target);
		}
		
	}

	/**
	 * Undo and redo mirror the add handler, removing the field from or adding it back to both the
	 * pane and the field list.
	 */
	private class FieldAdditionAction implements UserAction {
		private MultipleFieldContainer target;

		public FieldAdditionAction(MultipleFieldContainer target) {
			this.target = target;
		}

		
		@Override public void undo() {
			dallePane.removeDalle(target);
			physicalFields.remove(target);
		}

		@Override public void redo() {
			physicalFields.add(target);
			dallePane.addDalle(target);
		}
		
	}

}
