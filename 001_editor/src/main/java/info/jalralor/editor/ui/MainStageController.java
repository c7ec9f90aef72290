/*
 * JavaFX controller for the main configuration editor window. It holds the current
 * BoardConfiguration in an observable property, binds the modes table and the matrix-fields
 * checkbox to it, and opens modal sub-editors. Most menu handlers follow one sequence: load the
 * FXML with loadUI, take its controller, pass it the live configuration or copies of its field
 * collections, block in showModal, then write results back only when the editor reports approval,
 * and call deconstruct afterwards. Opening and saving go through IOHelper and remember dialog
 * directories in Preferences, while currentFile lets later saves skip the dialog. setWindow must
 * be called before any handler runs, because window is the owner of every dialog and is cast to
 * Stage for title updates.
 */
package info.jalralor.editor.ui;

import info.jalralor.editor.Main;
import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.BoardMode;
import info.jalralor.editor.domain.LogicPseudofield;
import info.jalralor.editor.domain.Rs485Pseudofield;
import info.jalralor.editor.domain.SingleFieldContainer;
import info.jalralor.editor.util.BomGeneratorHelper;
import info.jalralor.editor.util.IOHelper;
import info.jalralor.editor.util.PopupHelper;
import info.jalralor.editor.util.Preferences;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class MainStageController implements Initializable
{
    public static FXMLLoader getLoader ()
    {
        // The resource path is chosen by Main.getFullOrCustomerFxmlVersion; the caller must call
        // load() before getController() returns anything.
        return new FXMLLoader (MainStageController.class.getResource(Main.getFullOrCustomerFxmlVersion("fxml/MainStage.fxml")));
    }
    
    public void setBoardConfiguration (BoardConfiguration c)
    {
        // Unbinding first keeps the checkbox from still driving the previous configuration's
        // property. On the first call the property is still null, so there is nothing to unbind.
        if (boardConfiguration.get() != null)
            useMatrixFieldsCheckbox.selectedProperty().unbindBidirectional(boardConfiguration.get().haveMatrixFieldsProperty());
        boardConfiguration.set (c);
        // c must be non-null, otherwise dereferencing the new value fails here.
        useMatrixFieldsCheckbox.selectedProperty().bindBidirectional(boardConfiguration.get().haveMatrixFieldsProperty());
    }
    
    public BoardConfiguration getBoardConfiguration ()
    {
        return boardConfiguration.get();
    }
    
    public ObjectProperty<BoardConfiguration> boardConfigurationProperty ()
    {
        return boardConfiguration;
    }
    
    public void setWindow (Window w)
    {
        window = w;
    }
    
    // <editor-fold defaultstate="collapsed" desc="CONTROLLER">
    @Override
    public void initialize (URL url, ResourceBundle rb)
    {
        // Bindings.select follows boardConfiguration and then its modes property, so the table
        // shows the modes of whichever configuration is set later, and shows nothing while none is
        // set.
        ObjectBinding<ObservableList<BoardMode>> modes = Bindings.select (boardConfiguration, "modes");
        Bindings.selectBoolean(boardConfiguration, "haveMatrixFields");
        
        modesTable.itemsProperty().bind (modes);
        // selectedMode is bound to the table selection, so it can only change through the table
        // and never through set().
        selectedMode.bind (modesTable.getSelectionModel().selectedItemProperty());
        
        // In a customer build none of these three bindings are created, so those controls keep
        // whatever state the FXML gives them.
        if (!Main.IS_BUILD_FOR_CUSTOMER)
        {
            // Remove is disabled while nothing is selected, so removeButtonClicked receives a
            // non-null mode.
            removeButton.disableProperty().bind (selectedMode.isNull());
            // The string-field and matrix-field editors are mutually exclusive. Checking the box
            // enables only the matrix item, and unchecking it enables only the string item.
            stringFieldsMenuItem.disableProperty().bind (useMatrixFieldsCheckbox.selectedProperty());
            matrixFieldsMenuItem.disableProperty().bind (useMatrixFieldsCheckbox.selectedProperty().not());
        }
     }
    
    @FXML
    private void modeNameEditCommit (TableColumn.CellEditEvent<BoardMode, String> t)
    {
        // Renames the selected mode rather than t.getRowValue(), which relies on the edited row
        // also being the selected one.
        selectedMode.get().setName (t.getNewValue());
     }
    
    @FXML
    private void addButtonClicked (MouseEvent t)
    {
        getBoardConfiguration().getModes().add (new BoardMode());
     }
    
    @FXML
    private void removeButtonClicked (MouseEvent t)
    {
        getBoardConfiguration().removeMode(selectedMode.get());
     }
    
    @FXML
    private void numericFieldsMenuItemSelected (ActionEvent t)
    {
        // The editor works on a copy, so cancelling leaves the configuration untouched. A null
        // result means the changes were not approved.
        ObservableList<SingleFieldContainer> newFields = editLinearFields (
            "Числовые поля", boardConfiguration.get().copyNumericFields(), false);
        if (newFields != null)
            boardConfiguration.get().setNumericFields (newFields);
     }
    
    @FXML
    private void stringFieldsMenuItemSelected (ActionEvent t)
    {
        ObservableList<SingleFieldContainer> newFields = editLinearFields (
            "Строковые поля", boardConfiguration.get().copyStringFields(), true);
        if (newFields != null)
            boardConfiguration.get().setStringFields(newFields);
     }
    
    @FXML
    private void wiringDiagramMenuItemSelelected (ActionEvent e)
    {
        // Unlike the field editors, the wiring editor receives the live configuration, so its
        // edits apply directly with no approval step.
        FXMLLoader loader = WiringDiagramEditorController.getLoader();
        Parent root = loadUI (loader);
        WiringDiagramEditorController ctl = loader.getController();
        ctl.setBoardConfiguration (boardConfiguration.get());
        showModal (root, "Сборочный чертеж");
        ctl.deconstruct();
     }
    
    @FXML
    private void openFileMenuItemSelected (ActionEvent t)
    {
        // createFileChooser calls isEmpty on the directory, so Preferences must return a non-null
        // string here.
        FileChooser d = createFileChooser (Preferences.getLastOpenDialogDirectory());
        File f = d.showOpenDialog(window);
        if (f != null)
        {
            Preferences.setLastOpenDialogDirectory (f.getParent());
            try
            {
                // If reading throws, currentFile and the title keep their previous values.
                setBoardConfiguration (IOHelper.readConfiguration(f));
                currentFile = f;
                // Clears the export state that BinaryFileExportDialogController keeps statically,
                // since that state was set up for the previous configuration.
                BinaryFileExportDialogController.resetLastFileInfo();
                // update title
                ((Stage) window).setTitle ("Редактор конфигураций: " + f.getName());
            }
            catch (IOException e)
            {
                e.printStackTrace();
                PopupHelper.showPopup ("Не удалось загрузить файл", window);
            }
        }
     }
    
    @FXML
    private void saveFileMenuItemSelected (ActionEvent t)
    {
        // Once a file has been opened or saved, saving writes straight to it with no dialog.
        File f = currentFile;
        if (f == null)
        {
            FileChooser d = createFileChooser (Preferences.getLastSaveDialogDirectory());
            f = d.showSaveDialog(window);
        }
        
        if (f == null)
            return;
        
        // The directory is stored before the extension is appended, which does not change the
        // parent. For example, typing "board" in /home/x saves to /home/x/board.object.
        Preferences.setLastSaveDialogDirectory (f.getParent());
        
        // Add exteation if not provided by user
        if (!f.getAbsolutePath().endsWith(CONFIGURATION_FILE_EXTENTION))
            f = new File (f.getAbsolutePath() + CONFIGURATION_FILE_EXTENTION);
        
        try
        {
            // currentFile changes only after a successful write, so a failed first save still asks
            // for a file next time.
            IOHelper.writeConfiguration (getBoardConfiguration(), f);
            currentFile = f;
            // update title
            ((Stage) window).setTitle ("Редактор конфигураций: " + f.getName());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            PopupHelper.showPopup ("Не удалось сохранить файл", window);
        }
    }
    
    private FileChooser createFileChooser (String initDir)
    {
        FileChooser result = new FileChooser();
        // An empty initDir leaves the chooser at its default start directory.
        if (!initDir.isEmpty())
            result.setInitialDirectory(new File(initDir));
        result.getExtensionFilters().add (new FileChooser.ExtensionFilter (CONFIGURATION_FILE_DESCRIPTION, "*" + CONFIGURATION_FILE_EXTENTION));
        return result;
     }
    
    private ObservableList<SingleFieldContainer> editLinearFields (String stageTitle,
        ObservableList<SingleFieldContainer> fields, boolean isStringFields)
    {
        FXMLLoader loader = LinearFieldEditorController.getLoader();
        Parent root = loadUI (loader);
        LinearFieldEditorController controller = loader.getController();
        controller.setCellCountX(1024);
        controller.setBoardConfiguration(boardConfiguration.get(), boardConfiguration.get().getModes(),
        fields, isStringFields);
        showModal (root, stageTitle);
        controller.deconstruct();
           // Returns the edited list only when approved. Both callers treat null as a cancel.
           return controller.isChangesApproved() ? controller.getPhysicalField() : null;
     }
    
    @FXML
    private void matrixFieldsMenuItemSelected (ActionEvent t)
    {
        FXMLLoader loader = MatrixFieldEditorController.getLoader();
        Parent root = loadUI (loader);
        MatrixFieldEditorController controller = loader.getController();
        // The modes list is wrapped in a fresh property, which holds this list reference and does
        // not follow later configuration swaps.
        controller.setBoardConfiguration (boardConfiguration.get(), boardConfiguration.get().getMatrixFieldsDriver(),
            new SimpleObjectProperty (boardConfiguration.get().getModes()), boardConfiguration.get().copyMatrixFields());
        showModal (root, "Матричные поля");
        // The results are read after showModal returns, and deconstruct runs only after they have
        // been taken.
        if (controller.isChangesApproved())
            boardConfiguration.get().setMatrixFields (controller.getPhysicalFields());
        controller.deconstruct();
     }
    
    @FXML
    private void javaIdFieldsMenuItemSelected (ActionEvent t)
    {
        FXMLLoader loader = IdEditorController.getLoader();
        Parent root = loadUI (loader);
        IdEditorController controller = loader.getController();
        // This editor receives the live configuration, so its changes apply without an approval
        // check.
        controller.setBoardConfiguration (boardConfiguration.get());
        showModal (root, "Идентификаторы");
        controller.deconstruct();
     }
    
    @FXML
    private void constantsMenuItemSelected (ActionEvent t)
    {
        FXMLLoader loader = ConstantDataEditorController.getLoader();
        Parent root = loadUI (loader);
        ConstantDataEditorController controller = loader.getController();
        // The live constant collections are passed, so edits apply directly.
        controller.setData (boardConfiguration.get().getIntegerConstants(), boardConfiguration.get().getStringConstants());
        showModal (root, "Константы");
        controller.deconstruct();
     }
    
    @FXML
    private void exportBinaryConfigurationMenuItemSelected (ActionEvent t)
    {
        FXMLLoader loader = BinaryFileExportDialogController.load();
        Parent root = loadUI (loader);
        BinaryFileExportDialogController controller = loader.getController();
        // The export dialog works from the live configuration and handles the writing itself.
        // Nothing is read back from it.
        controller.setBoardConfiguration (boardConfiguration.get());
        showModal (root, "Экспорт");
     }
    
    @FXML
    private void exportBinaryConfWithoutDialogMenuItemSelected (ActionEvent t)
    {
        // A quick export is possible only when BinaryFileExportDialogController reports it.
        // Otherwise this falls back to the full export dialog.
        if (BinaryFileExportDialogController.canExportWithoutDialog())
            BinaryFileExportDialogController.exportConfigurationToLastFile (boardConfiguration.get(), window);
        else exportBinaryConfigurationMenuItemSelected (t);
     }
    
    @FXML
    private void exportModuleListMenuItemSelected (ActionEvent t)
    {
        // Unlike configuration files, this chooser gets no remembered start directory, and the
        // chosen directory is not stored.
        FileChooser d = new FileChooser();
        d.getExtensionFilters().add (new FileChooser.ExtensionFilter (MODULE_LIST_DESCRIPTION, "*" + MODULE_LIST_EXTENTION));
        File f = d.showSaveDialog(window);
        
        if (f != null)
        {
            // Add exstension if not provided by user
            if (!f.getAbsolutePath().endsWith(MODULE_LIST_EXTENTION))
                f = new File (f.getAbsolutePath() + MODULE_LIST_EXTENTION);
            
            try
            {
                // BomGeneratorHelper writes the module list for the current configuration to the
                // chosen file, which has been forced to end in .html.
                BomGeneratorHelper.saveBom (boardConfiguration.get(), f);
            }
            catch (IOException e)
            {
                PopupHelper.showPopup ("Не удалось сохранить файл: " + e.getMessage(), window);
            }
        }
    }
    
    @FXML
    private void parametersMenuItemSelected (ActionEvent t)
    {
        FXMLLoader loader = ConfigurationConstrainsEditorController.load();
        Parent root = loadUI (loader);
        ConfigurationConstrainsEditorController ctr = loader.getController();
        ctr.setBoardConfiguration (boardConfiguration.get());
        showModal (root, "Параметры");
     }
    
    @FXML
    private void showLogicFieldEditor ()
    {
        FXMLLoader loader = LogicPseudofieldEditor.getLoader();
        Parent root = loadUI (loader);
        LogicPseudofieldEditor ctr = loader.getController();
        // The editor mutates these copies in place. Both are written back together, and only when
        // it reports acceptance.
        Map<BoardMode, List<LogicPseudofield>> copy = boardConfiguration.get().copyLogicPseudofields();
        Map<BoardMode, List<Rs485Pseudofield>> copyRs485 = boardConfiguration.get().copyRs485Pseudofields();
        ctr.setBoardConfiguration (boardConfiguration.get().getModes(), copy, copyRs485);
        showModal (root, "Логика");
        if (ctr.isAccepted())
        {
            boardConfiguration.get().setLogicPseudofields (copy);
            boardConfiguration.get().setRs485Pseudofields (copyRs485);
        }
    }
    
    private Parent loadUI (FXMLLoader loader)
    {
        try
        {
            // Any FXML loading failure is treated as fatal, and the application exits with status
            // 1.
            return loader.load();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            System.exit(1);
        }
        // Java's definite-return rule requires this line, because it does not know that
        // System.exit never returns.
        return null;
    }
    
    private void showModal (Parent root, String title)
    {
        Stage stage = new Stage();
        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initOwner (window);
        stage.setTitle (title);
        // showAndWait blocks until the dialog closes, and APPLICATION_MODAL blocks input to the
        // main window meanwhile. This is why every caller can read results right after this
        // returns.
        stage.showAndWait();
    }
    
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="DATA">
    private ObjectProperty<BoardConfiguration> boardConfiguration = new SimpleObjectProperty<>();
    private ObjectProperty<BoardMode> selectedMode = new SimpleObjectProperty<>();
    @FXML private TableView<BoardMode> modesTable;
    @FXML private Button removeButton;
    @FXML private Button addButton;
    @FXML private CheckBox useMatrixFieldsCheckbox;
    @FXML private MenuItem stringFieldsMenuItem;
    @FXML private MenuItem matrixFieldsMenuItem;
    /**
     * Owner of every modal and chooser. It is cast to Stage when the title is set, so it must be a
     * Stage.
     */
    private Window window;
    /**
     * Null until an open or a save succeeds. It then makes saving skip the file dialog.
     */
    private File currentFile;
    
    /**
     * Appended to any saved path that does not already end with it. The same value also filters
     * the open and save dialogs.
     */
    private static final String CONFIGURATION_FILE_EXTENTION = ".object";
    private static final String CONFIGURATION_FILE_DESCRIPTION = "Файл конфигурации";
    
    private static final String MODULE_LIST_EXTENTION = ".html";
    private static final String MODULE_LIST_DESCRIPTION = "Файл HTML";
    // </editor-fold>
}
