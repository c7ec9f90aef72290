/*
 * Starts the configuration editor. start creates an empty BoardConfiguration and loads the main
 * window through MainStageController's loader. It then gives that controller the configuration and
 * the stage, loads Preferences and shows the window. getFullOrCustomerFxmlVersion maps a layout
 * file name to its customer variant when IS_BUILD_FOR_CUSTOMER is set.
 */
package info.jalralor.editor;

import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.ui.MainStageController;
import info.jalralor.editor.util.Preferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * 
 * Главный класс приложения-редактора. Точка входа.
 */
public class Main extends Application {

	@Override
	public void start(Stage stage) throws Exception {

		BoardConfiguration conf = new BoardConfiguration();
		//создаём интерфейс главного окна
		FXMLLoader mainStageLoader = MainStageController.getLoader();
		Parent root = mainStageLoader.load();
		MainStageController mainStageController = mainStageLoader.getController();
		mainStageController.setBoardConfiguration(conf);
		mainStageController.setWindow(stage);
		Preferences.load();

		Scene scene = new Scene(root);

		stage.setScene(scene);
		stage.setTitle("Редактор конфигураций");
		stage.show();
	}

	public static void main(String[] args) {

		launch(args);
	}
	
	public static String getFullOrCustomerFxmlVersion(String source) {

		if(!IS_BUILD_FOR_CUSTOMER) {
			
			return source;
		}
		else {
			
			Matcher m = FXML_FILE_NAME_PATTERN.matcher(source);
			
			// With the flag set, the name must end in .fxml and have at least one character before
			// it: "main.fxml" becomes "main_ForCustomer.fxml", while "main.xml" or a bare ".fxml"
			// throws.
			if(m.matches()) {
				
				String result = m.group(1) + "_ForCustomer.fxml";
				System.out.println(result);
				return result;
			}
			else {
				
				throw new RuntimeException();
			}
		}
	}
	
	/**
	 * Public and mutable; whatever it holds when getFullOrCustomerFxmlVersion runs decides which
	 * name comes back.
	 */
	public static boolean IS_BUILD_FOR_CUSTOMER = false;
	private static final Pattern FXML_FILE_NAME_PATTERN = Pattern.compile("^(.+?)(\\.fxml)$");
}
