package info.jalralor.editor.util;

import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.BoardMode;
import info.jalralor.editor.domain.DataBinding;
import info.jalralor.editor.domain.LogicalField;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

/**
 * Генератор основного конфигурационного файла BoardConfiguration.java
 */
public class ConfExportHelper {

	/**
	 * Генерация контента для основного конфигурационного файла BoardConfiguration.java
	 * @param conf конфигурация панели
	 * @param outputStream выходной поток
	 */
	public static void exportBoardConfiguration(BoardConfiguration conf, OutputStream outputStream) {
		// Closing this PrintStream also closes the caller's outputStream.
		try (PrintStream out = new PrintStream(outputStream)) {
			out.println("public final class BoardConfiguration {\n");

			int viewIndex = 0; //идентификатор режима (индекс)
			for (BoardMode mode : conf.getModes()) {
				List<LogicalField> fields = conf.getAllLogicalFields(mode);
				
				out.println("\tpublic static class " + mode.getJavaId() + " {\n");
				// The mode id is its position in getModes(), starting at 0, so reordering modes
				// changes every later id.
				out.println("\t\tpublic static int id = " + (viewIndex++) + ";\n");
				for (LogicalField field : fields) {
					List<DataBinding> dataBindings = field.getDataBindings(mode).get();
					//для всех не-пустых лог.полей режима
					if (!isEmpty(field.getName())
							&& !isEmpty(field.getJavaId())
							&& !dataBindings.isEmpty()) {
						// Fields with no name, no javaId or no bindings get no array, so the
						// generated class has no member for them.
						out.println("\t\tpublic static DataBinding[] " + field.getJavaId() + " = new DataBinding[] {");
						//привязки поля к источникам данных
						for (DataBinding db : dataBindings) {
							// Every element ends with ", ", including the last. A Java array
							// initializer accepts that trailing comma.
							out.println("\t\t\tnew DataBinding(" + 
									db.getDatasource().getName() + ", " +
									db.getItemIndex() + ", " + 
									db.getFormat().getName() + ", " + 
									db.getDurationItem() + "), ");
						}
						out.println("\t\t};");
					}
				}
				out.println("\t};\n");
			}
			out.println("}");
		}
	}

	/**
	 * Проверяет на null или пустую строку
	 */
	private static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}
}
