/*
 * Lists the conditions under which a logic rule fires, each with a numeric code used for storage
 * and a display text returned by toString; lookup works the same way as in LogicAction.
 */
package info.jalralor.editor.domain;

public enum LogicCondition {
	
	ONCE(0, "Один раз"),
	ALWAYS(1, "Всегда"),
	WHEN_TRUE(2, "Выполнение при истинности"),
	WHEN_FALSE(3, "Выполнение при ложности"),
	RISING_EDGE(4, "Восходящий фронт"),
	FALLING_EDGE(5, "Нисходящий фронт"),
	HIGH_LEVEL(6, "Высокий уровень"),
	LOW_LEVEL(7, "Низкий уровень"),
	IR_KEYPAD_KEY_PUSH(8, "Нажатие кнопки на ИК-пульте"),
	IR_KEYPAD_KEY_PUSH_AND_HOLD(9, "Удержание кнопки на ИК-пульте"),
	TRANSIENT_NUMBER_EQ_CONST(10, "Оперативное число равенство"),
	TRANSIENT_NUMBER_LEQ_CONST(11, "Оперативное число меньше или равно"),
	TRANSIENT_NUMBER_GEQ_CONST(12, "Оперативное число больше или равно"),
	TRANSIENT_NUMBER_EQ_TIMER(13, "Равенство значения таймера")
	;
	
	private final String description;
	/**
	 * Stored code, separate from the ordinal so declaration order can change without altering
	 * saved data.
	 */
	private final int value;
	
	LogicCondition(int value, String description) {
		this.value = value;
		this.description = description;
	}
	
	public int getValue() {
		return value;
	}
	
	public String getDescription() {
		return description;
	}
	
	@Override
	public String toString() {
		return description;
	}
	
	/**
	 * Scans every constant for a matching code and returns null when none matches, for instance
	 * for 14.
	 */
	public static LogicCondition getByValue(int value) {
		for (LogicCondition lc: values()) {
			if (lc.getValue() == value) return lc;
		}
		return null;
	}
	
	
}
