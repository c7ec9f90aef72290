/*
 * Lists the actions a logic rule can perform, each paired with a fixed numeric code and a display
 * text. The code, not the ordinal, is what gets stored: LogicPseudofield writes getValue() and
 * turns it back with getByValue, while toString returns the text.
 */
package info.jalralor.editor.domain;

public enum LogicAction {

SET_MODE(0, "Установить режим"),
LOGIC_TABLE(1, "Результат таблицы истинности"),
REBOOT(2, "Перезагрузить"),
TURN_ON_ALL_LEDS(3, "Зажечь все табло"),
SET_TRANSIENT_NUMBER(4, "Установить опер. число"),
INC_TRANSIENT_NUMBER(5, "Увеличить опер. число"),
DEC_TRANSIENT_NUMBER(6, "Уменьшить опер. число"),
ADD_TO_TRANSIENT_NUMBER(7, "Добавить к опер. числу"),
SUB_FROM_TRANSIENT_NUMBER(8, "Вычесть из опер. числа"),
SET_BIT_IN_TRANSIENT_NUMBER(9, "Установка бита в опер. числе"),
CLEAR_BIT_IN_TRANSIENT_NUMBER(10, "Сброс бита в опер. числе"),
COPY_MODE_UPTIME_TO_TRANSIENT_NUMBER(11, "Скопировать в опер. число время в режиме"),
COPY_UPTIME_TO_TRANSIENT_NUMBER(12, "Скопировать в опер. число время работы"),
START_TIMER(13, "Запустить таймер"),
STOP_TIMER(14, "Остановить таймер"),
SET_TIMER_CURRENT_VALUE(15, "Установить текущее значение таймера"),
SET_TIMER_START_VALUE(16, "Установить начальное значение таймера"),
SET_TIMER_STOP_VALUE(17, "Установить конечное значение таймера"),
COPY_TIMER_CURRENT_VALUE_TO_TRANSIENT_NUMBER(18, "Скопировать текущее значение таймера в опер. число"),
COPY_RTC_CURRENT_VALUE_TO_TRANSIENT_NUMBER(19, "Скопировать текущее время в опер. число"),
COPY_CONST_STRING_TO_TRANSIENT_STRING(20, "Скопировать пост. строку в опер. строку"),
COPY_BRIGHTNESS_TO_TRANSIENT_NUMBER(21, "Скопировать яркость в опер. число"),
COPY_TRANSIENT_NUMBER_TO_BRIGHTNESS(22, "Скопировать опер. число в яркость"),
COPY_CONST_TO_SIREN_DURATION(23, "Скопировать пост. число в длит. сирены"),
SET_DIGITAL_OUTPUT(24, "Установить цифровой выход"),
CLEAR_DIGITAL_OUTPUT(25, "Сбросить цифровой выход"),
INVERT_DIGITAL_OUTPUT(26, "Инвертировать цифровой пин"),
SET_DIGITAL_OUTPUT_FROM_CONST(27, "Установить цифровые выходы по пост. числу"),
SET_DIGITAL_OUTPUTS_FROM_TRANSIENT_NUMBER(28, "Установить цифровые выходы по опер. числу")
;
	
	/**
	 * Numeric code used in serialized data; constants may be reordered or inserted only if each
	 * keeps its code and codes stay distinct, since getByValue returns the first match.
	 */
	private final int value;
	private final String description;
	
	LogicAction(int value, String description) {
		this.value = value;
		this.description = description;
	}
	
	public int getValue() {
		return value;
	}
	
	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns the display text rather than the constant name, so code that prints or lists a
	 * constant through toString shows the text.
	 */
	@Override
	public String toString() {
		return description;
	}
	
	/**
	 * Linear search over all constants; an unknown code such as 29 or -1 yields null rather than
	 * an exception, so callers must handle null.
	 */
	public static LogicAction getByValue(int value) {
		for (LogicAction lc: values()) {
			if (lc.getValue() == value) return lc;
		}
		return null;
	}
}
