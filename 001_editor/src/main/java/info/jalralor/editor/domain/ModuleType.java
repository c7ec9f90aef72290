/*
 * Lists the display module types, each with a numeric id, a display name, a supply voltage and a
 * power per module. A static map built once when the enum loads lets getById turn a stored number
 * back into a constant, and toString returns the display name. Ids run from 0 to 38 without gaps,
 * in declaration order.
 */
package info.jalralor.editor.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * Тип модуля индикации. The id is what saved files store.
 * The voltage is taken from a trailing _12, _15, _18, _24 or _30 in the name; where the name gives
 * none, Defaults.VOLTAGE is used. Defaults.VOLTAGE and Defaults.POWER are placeholders, not the
 * modules' real figures.
 */
public enum ModuleType {

	ITS80(0, "ITS80", Defaults.VOLTAGE, Defaults.POWER),
	ITS120(1, "ITS120", Defaults.VOLTAGE, Defaults.POWER),
	ITS200_12(2, "ITS200-12", 12, Defaults.POWER),
	ITS200_15(3, "ITS200-15", 15, Defaults.POWER),
	ITS280(4, "ITS280", Defaults.VOLTAGE, Defaults.POWER),
	ITS280_1(5, "ITS280-1", Defaults.VOLTAGE, Defaults.POWER),
	ITS400(6, "ITS400", Defaults.VOLTAGE, Defaults.POWER),
	ITT38_4(7, "ITT38-4", Defaults.VOLTAGE, Defaults.POWER),
	ITT57_4(8, "ITT57-4", Defaults.VOLTAGE, Defaults.POWER),
	ITT90_4_12(9, "ITT90-4-12", 12, Defaults.POWER),
	ITT90_4_18(10, "ITT90-4-18", 18, Defaults.POWER),
	ITT90_6_1(11, "ITT90-6-1", Defaults.VOLTAGE, Defaults.POWER),
	ITT90_6_2(12, "ITT90-6-2", Defaults.VOLTAGE, Defaults.POWER),
	ITT90_6_3(13, "ITT90-6-3", Defaults.VOLTAGE, Defaults.POWER),
	ITT90_6_4(14, "ITT90-6-4", Defaults.VOLTAGE, Defaults.POWER),
	ITT90_6_5(15, "ITT90-6-5", Defaults.VOLTAGE, Defaults.POWER),
	ITT90_6_6(16, "ITT90-6-6", Defaults.VOLTAGE, Defaults.POWER),
	ITT130_12(17, "ITT130-12", 12, Defaults.POWER),
	ITT130_18(18, "ITT130-18", 18, Defaults.POWER),
	ITT130_4_12(19, "ITT130-4-12", 12, Defaults.POWER),
	ITT130_4_18(20, "ITT130-4-18", 18, Defaults.POWER),
	ITT130_5_1(21, "ITT130-5-1", Defaults.VOLTAGE, Defaults.POWER),
	ITT130_5_2(22, "ITT130-5-2", Defaults.VOLTAGE, Defaults.POWER),
	ITT130_5_3(23, "ITT130-5-3", Defaults.VOLTAGE, Defaults.POWER),
	ITT130_5_4(24, "ITT130-5-4", Defaults.VOLTAGE, Defaults.POWER),
	ITT130_5_5(25, "ITT130-5-5", Defaults.VOLTAGE, Defaults.POWER),
	ITT130_5_3_18(26, "ITT130-5-3-18", 18, Defaults.POWER),
	ITT200_15(27, "ITT200-15", 15, Defaults.POWER),
	ITT200_24(28, "ITT200-24", 24, Defaults.POWER),
	ITT200_4_12(29, "ITT200-4-12", 12, Defaults.POWER),
	ITT200_4_15(30, "ITT200-4-15", 15, Defaults.POWER),
	ITTC200_4_12(31, "ITTC200-4-12", 12, Defaults.POWER),
	ITTC200_4_15(32, "ITTC200-4-15", 15, Defaults.POWER),
	ITT300_24(33, "ITT300-24", 24, Defaults.POWER),
	ITT300_30(34, "ITT300-30", 30, Defaults.POWER),
	ITT500(35, "ITT500", Defaults.VOLTAGE, Defaults.POWER),
	ITT700(36, "ITT700", Defaults.VOLTAGE, Defaults.POWER),
	ITT1000(37, "ITT1000", Defaults.VOLTAGE, Defaults.POWER),
	CHINEESE_MATRIX(38, "Китайская матрица", Defaults.VOLTAGE, Defaults.POWER);

	private final int id;
	private final String description;
	private final double voltage;
	private final double power;

	/**
	 * Filled by the static block once all constants exist. It is keyed by id, so two constants
	 * sharing an id would leave only the later one reachable.
	 */
	private static final Map<Integer, ModuleType> map = new HashMap<>();

	static {
		for (ModuleType t : values()) {
			map.put(t.getId(), t);
		}
	}

	ModuleType(int id, String description, double voltage, double power) {
		this.id = id;
		this.description = description;
		this.voltage = voltage;
		this.power = power;
	}

	public int getId() {
		return id;
	}

	/**
	 * Напряжение питания, В
	 */
	public double getVoltage() {
		return voltage;
	}

	/**
	 * Потребляемая мощность одного модуля, Вт
	 */
	public double getPower() {
		return power;
	}

	@Override
	public String toString() {
		return description;
	}

	/**
	 * Throws the checked ClassNotFoundException, which a deserialization method can simply pass
	 * on, so an unknown stored id fails the read. For example, getById(9) gives ITT90_4_12 with 12
	 * V, while getById(39) throws.
	 */
	public static ModuleType getById(int id) throws ClassNotFoundException {
		ModuleType result = map.get(id);
		if (result == null) {
			throw new ClassNotFoundException();
		}
		return result;
	}

	/**
	 * Kept in a nested class so the constant list can refer to it. Each constant whose name
	 * carries no voltage gets 12 V, and every constant gets 10 W.
	 */
	private static class Defaults {
		static final double VOLTAGE = 12;
		static final double POWER = 10;
	}
}
