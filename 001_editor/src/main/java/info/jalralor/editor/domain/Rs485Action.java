package info.jalralor.editor.domain;

/**
 * Action codes for RS-485 transfers. Each numeric value is what gets written to saved files and to
 * the binary configuration, so existing values must not be changed or reused.
 */
public enum Rs485Action {

READ_FROM_SLAVE(0, "Чтение из ведомого"),
WRITE_TO_SLAVE(1, "Запись в ведомый")
;

	private final int value;
	private final String description;

	Rs485Action(int value, String description) {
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
	 * Returns null for an unknown code.
	 */
	public static Rs485Action getByValue(int value) {
		for (Rs485Action a: values()) {
			if (a.getValue() == value) return a;
		}
		return null;
	}
}
