package info.jalralor.editor.util;

import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.DataBinding;
import info.jalralor.editor.domain.LogicalField;

import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class BindingHelper {

	/**
	 * Проверяет на валидность привязки данных
	 * Проверяются корректность индексов привязки для лог. измерения и его временных вариаций для отображения
	 * @param dataBindings привязки
	 * @param field логическое поле
	 * @param boardConfiguration конфигурация панели
	 * @param out куда писать лог ошибок
	 */
	public static void checkDataBindings(List<DataBinding> dataBindings, LogicalField field, BoardConfiguration boardConfiguration, StringBuilder out) {
		// Errors from all bindings go into the same out, in list order. The same field name
		// repeats in each message.
		for (DataBinding binding : dataBindings) {
			checkDataBinding(binding, field, boardConfiguration, out);
		}	
	}

	/**
	 * Problems are appended to out and nothing is thrown, so one binding can report both errors.
	 * Sources not listed in the switch are skipped entirely, including the duration check.
	 */
	public static void checkDataBinding(DataBinding binding, LogicalField field, BoardConfiguration boardConfiguration,
			StringBuilder out) {
		IntegerProperty itemCount; //количество данных в источнике
		switch (binding.getDatasource()) {
		case CONST_INT:
			itemCount = boardConfiguration.constantIntegerCountProperty();
			break;
		case CONST_STRING:
			itemCount = boardConfiguration.constantStringCountProperty();
			break;
		case PERSISTENT_INT:
			itemCount = boardConfiguration.persistentIntegerCountProperty();
			break;
		case TRANSIENT_INT:
			itemCount = boardConfiguration.transientIntegerCountProperty();
			break;
		case PERSISTENT_STRING:
			itemCount = boardConfiguration.persistentStringCountProperty();
			break;
		case TRANSIENT_STRING:
			itemCount = boardConfiguration.transientStringCountProperty();
			break;
		case TIMER:
			itemCount = boardConfiguration.timerCountProperty();
			break;
		//остальные источники - скалярные данные
		case HUMIDITY:
		case ILLUMINATION:
		case PRESSURE:
		case RADIATION:
		case RTC:
		case TEMPERATURE:
			// Scalar sources hold a single value, so only index 0 passes.
			itemCount = new SimpleIntegerProperty(1);
			break;
		default:
			return;
		}
		//проверка индекса данных из источника
		if (binding.getItemIndex() >= itemCount.get() || binding.getItemIndex() < 0) {
			// out of range
			out.append(String.format("Поле %s: недопустимый индекс элемента в источнике %s - %d (0 <= n <= %d)\n",
					field.getName(), binding.getDatasource().toString(), binding.getItemIndex(),
					itemCount.get() - 1)); 
		}
		// Valid durations are 0..6. For example, 7 is rejected with the range shown as 0 <= n <=
		// 6.
		final int EECONT_DISPLAY_VARIATION_COUNT = 7; 
		//проверка временной вариации
		if (binding.getDurationItem() < 0 || binding.getDurationItem() >= EECONT_DISPLAY_VARIATION_COUNT) {
			out.append(String.format("Поле %s: недопустимое значение времени отображения %d (0 <= n <= %d)\n",
					field.getName(), binding.getDurationItem(), EECONT_DISPLAY_VARIATION_COUNT - 1));
		}
	}
}
