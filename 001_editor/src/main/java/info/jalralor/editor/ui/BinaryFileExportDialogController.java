/*
 * Lets the user pick a version triple and a target file, then writes the board configuration
 * through BinaryConfExportHelper. The last successful file and version live in static fields
 * shared by every dialog instance. Because of this, a new dialog starts prefilled, and
 * exportConfigurationToLastFile can repeat the export with no dialog at all. setBoardConfiguration
 * must be called before the export button is pressed.
 */
package info.jalralor.editor.ui;

import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.util.BinaryConfExportHelper;
import info.jalralor.editor.util.BinaryConfExportHelper.ConfigInfo;
import info.jalralor.editor.util.BinaryConfExportHelper.WrongDataException;
import info.jalralor.editor.util.PopupHelper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Asks for the version and the file, then writes the binary configuration. A successful export is
 * remembered, so the next one can go to the same file with the same version without the dialog.
 */
public class BinaryFileExportDialogController implements Initializable {

    @FXML private TextField majorField;
    @FXML private TextField minorField;
    @FXML private TextField buildField;
    @FXML private TextField fileField;
    @FXML private Button exportButton;

    private BoardConfiguration boardConfiguration;

    /**
     * These are static, so they outlive the dialog window. lastFile is null until the first
     * successful export, and again after resetLastFileInfo.
     */
    private static File lastFile;
    private static int lastMajor;
    private static int lastMinor;
    private static int lastBuild;

    public static FXMLLoader load() {
        return new FXMLLoader(BinaryFileExportDialogController.class.getResource("fxml/BinaryFileExportDialog.fxml"));
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        majorField.setText(Integer.toString(lastMajor));
        minorField.setText(Integer.toString(lastMinor));
        buildField.setText(Integer.toString(lastBuild));
        fileField.setText(lastFile == null ? "" : lastFile.getPath());
        // Major and minor take one byte each, build two bytes.
        exportButton.disableProperty().bind(IntegerValidatorBinding.containsUnsignedByte(majorField)
                .and(IntegerValidatorBinding.containsUnsignedByte(minorField))
                .and(IntegerValidatorBinding.containsUnsignedShort(buildField))
                .and(fileField.textProperty().isNotEmpty()).not());
    }

    public void setBoardConfiguration(BoardConfiguration c) {
        boardConfiguration = c;
    }

    /**
     * Called when another configuration file is opened: its export must not go to the previous
     * file unasked.
     */
    public static void resetLastFileInfo() {
        // Only the file is cleared. The version numbers stay and still prefill the next dialog.
        lastFile = null;
    }

    public static boolean canExportWithoutDialog() {
        return lastFile != null;
    }

    /**
     * Callers should check canExportWithoutDialog first, since lastFile is passed on as it is. The
     * success flag is dropped, so a failure shows only its popup.
     */
    public static void exportConfigurationToLastFile(BoardConfiguration c, Window owner) {
        export(c, lastMajor, lastMinor, lastBuild, lastFile, owner);
    }

    /**
     * Returns true when the file was written; otherwise the reason is shown in a popup.
     */
    private static boolean export(BoardConfiguration c, int major, int minor, int build, File f, Window owner) {
        // For data errors, the exception's own message is shown. I/O errors get a fixed text, and
        // their stack trace is printed.
        try {
            BinaryConfExportHelper.exportBinaryConfiguration(c, new ConfigInfo(major, minor, build), f);
            return true;
        } catch (WrongDataException e) {
            PopupHelper.showPopup(e.getMessage(), owner);
        } catch (IOException e) {
            e.printStackTrace();
            PopupHelper.showPopup("Не удалось сохранить файл", owner);
        }
        return false;
    }

    @FXML
    private void chooseFileButtonClicked(MouseEvent event) {
        // Starts in the last file's folder with its name, if there was a last file. A cancelled
        // chooser returns null and leaves the field as it was.
        FileChooser chooser = new FileChooser();
        if (lastFile != null) {
            chooser.setInitialDirectory(lastFile.getParentFile());
            chooser.setInitialFileName(lastFile.getName());
        }
        File f = chooser.showSaveDialog(fileField.getScene().getWindow());
        if (f != null) {
            fileField.setText(f.getPath());
        }
    }

    @FXML
    private void exportButtonClicked(MouseEvent event) {
        // Relies on the binding from initialize, which keeps the button disabled unless all three
        // fields pass their validators.
        int major = Integer.parseInt(majorField.getText());
        int minor = Integer.parseInt(minorField.getText());
        int build = Integer.parseInt(buildField.getText());
        File f = new File(fileField.getText());
        Window window = fileField.getScene().getWindow();
        // The values are remembered and the window closed only on success. On failure the dialog
        // stays open so the user can correct the input.
        if (export(boardConfiguration, major, minor, build, f, window)) {
            lastFile = f;
            lastMajor = major;
            lastMinor = minor;
            lastBuild = build;
            window.hide();
        }
    }

    @FXML
    private void cancelButtonClicked(MouseEvent event) {
        fileField.getScene().getWindow().hide();
    }
}
