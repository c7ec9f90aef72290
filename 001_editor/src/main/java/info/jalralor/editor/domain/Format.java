/*
 * Lists display formats, each with a unique id, display text and a value code, and records which
 * formats are allowed for each Datasource. The static block runs after all constants exist and
 * fills two tables: formatMappings, which links every Datasource constant to an array of allowed
 * formats, and map, which turns ids back into constants. getAvailableFormatsForDatasource gives
 * the choices for a source, while getId and getById convert between a constant and its stored
 * number.
 */
package info.jalralor.editor.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public enum Format implements Serializable {

	/**
	 * For NONE and the RTC formats, the value equals the id.
	 */
	NONE(0, "Не определен", 0),
	RTC_TIME(1, "Время", 1),
	RTC_DATE(2, "Дата", 2),
	RTC_HH_MM(3, "ЧЧ:ММ", 3),
	RTC_HH_MM_SS( 4, "ЧЧ:ММ:СС", 4),
	RTC_MM_SS( 5, "ММ:СС", 5),
	RTC_HH( 6, "ЧЧ", 6),
	RTC_MM( 7, "ММ", 7),
	RTC_SS( 8, "СС", 8),
	RTC_DD_MN( 9, "ДД:МС", 9),
	RTC_DD_MN_YY( 10, "ДД:МС:ГГ", 10),
	RTC_DD_MN_YYYY( 11, "ДД:МС:ГГГГ", 11),
	RTC_YY( 12, "ГГ", 12),
	RTC_YYYY( 13, "ГГГГ", 13),
	RTC_MN( 14, "МС", 14),
	RTC_DD( 15, "ДД", 15),
	RTC_DOW( 16, "ДН", 16),
	RTC_DOW_MN_DD( 17, "ДН:МС:ДД", 17),
	RTC_DOW_MN_DD_YY( 18, "ДН:ММ:ДД:ГГ", 18),
	RTC_DOW_MN_DD_YYYY( 19, "ДН:ММ:ДД:ГГГГ", 19),
	
	/**
	 * Value codes restart at 0x01 in each group, so STR_LEFT, INT_LEFT, AUTO, ILLUMINATION_ADC and
	 * TIMER_SS all share value 1; only the id identifies a format on its own.
	 */
	STR_LEFT(20, "Строка по лев. краю",  0x01),
	STR_CENTER( 21, "Строка по центру",  0x02),
	STR_RIGHT( 22, "Строка по прав. краю",  0x03),
	STR_LSCROLL( 23, "Строка по лев. краю с прокр.",  0x04),
	STR_CSCROLL( 24, "Строка по центру с прокр.",  0x05),
	STR_RSCROLL( 25, "Строка по прав. краю с прокр.",  0x06),
	STR_LOW_SPEED( 26, "Бегущая строка с низ. скор.",  0x07),
	STR_MEDIUM_SPEED( 27, "Бегущая строка со сред. скор.",  0x08),
	STR_HIGH_SPEED( 28, "Бегущая строка с выс. скор.",  0x09),
	STR_CUSTOM_SPEED( 29, "Бегущая строка с заданной скор.",  0x0a),
	
	/**
	 * Across these twelve, the high hex digit is 4, 5 or 6 for the _L, _C and _R groups, and the
	 * low digit runs from 1 to 4 within each group.
	 */
	I_8_L(30, ".8 по лев. краю",  0x41),															
	I_88_L( 31, ".88 по лев. краю",  0x42),
	I_888_L( 32, ".888 по лев. краю",  0x43),
	I_8888_L( 33, ".8888 по лев. краю",  0x44),
	I_8_C( 34, ".8 по центру",  0x51),
	I_88_C( 35, ".88 по центру",  0x52),
	I_888_C( 36, ".888 по центру",  0x53),
	I_8888_C( 37, ".8888 по центру",  0x54),
	I_8_R( 38, ".8 по прав. краю",  0x61),
	I_88_R( 39, ".88 по прав. краю",  0x62),
	I_888_R( 40, ".888 по прав. краю",  0x63),
	I_8888_R( 41, ".8888 по прав. краю",  0x64),
	
	INT_LEFT( 42, "Число по лев. краю", 0x01),	//	Int
	INT_CENTER( 43, "Число по центру", 0x02),	//	Int
	INT_RIGHT( 44, "Число по прав. краю", 0x03),	//	Int
	INT_RIGHT_ZERO( 45, "Число по прав. краю с вед. нулями", 0x04),	//	Int

	AUTO(46, "Автоматически", 0x01),
	ILLUMINATION_ADC(47, "Освещенность, абс. значение", 0x01),
	ILLUMINATION_REL(48, "Освещенность, день/сумерки/ночь", 0x02),
	
	TIMER_SS(49, "Таймер, СС", 0x01),
	TIMER_SS_MS(50, "Таймер, СС:МС", 0x02),
	TIMER_MM_SS(51, "Таймер, ММ:СС", 0x03),
	TIMER_MM_SS_MS(52, "Таймер, ММ:СС:МС", 0x04),
	TIMER_HH_MM_SS(53, "Таймер, ЧЧ:ММ:СС", 0x05),
	TIMER_HH_MM_SS_MS(54, "Таймер, ЧЧ:ММ:СС:МС", 0x06),
	
	;

	private String mRepr;
	private int mValue;
	private int mId;
	
	final public static int SIZE = 1; 
	
	/**
	 * Several datasources share one array instance, and the getter returns that instance, so
	 * writing into a returned array changes the choices for every source mapped to it.
	 */
	static private final Map<Datasource, Format[]> formatMappings;
	static private final Map<Integer, Format>  map;

	static {
		formatMappings = new HashMap<Datasource, Format[]>();
		map = new HashMap<Integer, Format>();
		
		// A lookup for NONE, and for the three image sources below, yields a list holding only
		// Format.NONE rather than failing.
		formatMappings.put(Datasource.NONE,new Format[]{NONE});
		
		Format[] rtcFormats = new Format[]{
				RTC_TIME, RTC_DATE, RTC_HH_MM, RTC_HH_MM_SS,
				RTC_MM_SS, RTC_HH, RTC_MM, RTC_SS, RTC_DD_MN,
				RTC_DD_MN_YY,RTC_DD_MN_YYYY,RTC_YY,RTC_YYYY,
				RTC_MN,RTC_DD,RTC_DOW,RTC_DOW_MN_DD,RTC_DOW_MN_DD_YY,
				RTC_DOW_MN_DD_YYYY};
		formatMappings.put(Datasource.RTC,rtcFormats);
		
		Format[] timerFormats = new Format[]{
				TIMER_SS, TIMER_SS_MS, TIMER_MM_SS, TIMER_MM_SS_MS, TIMER_HH_MM_SS, TIMER_HH_MM_SS_MS};
		formatMappings.put(Datasource.TIMER,timerFormats);
		
		Format[] stringFormats = new Format[]{
				STR_LEFT, STR_CENTER, STR_RIGHT, STR_LSCROLL, STR_CSCROLL, STR_RSCROLL,
				STR_LOW_SPEED, STR_MEDIUM_SPEED, STR_HIGH_SPEED, STR_CUSTOM_SPEED};

		// Integer sources get the twelve I_ formats plus the four INT_ formats, sixteen in all.
		Format[] integerFormats =  new Format[]{
				I_8_L, I_88_L, I_888_L, I_8888_L,
				I_8_C, I_88_C, I_888_C, I_8888_C,
				I_8_R, I_88_R, I_888_R, I_8888_R,
				INT_LEFT, INT_CENTER, INT_RIGHT, INT_RIGHT_ZERO
				};

		formatMappings.put(Datasource.PERSISTENT_STRING,stringFormats);
		formatMappings.put(Datasource.TRANSIENT_STRING,stringFormats);
		formatMappings.put(Datasource.CONST_STRING,stringFormats);
		
		formatMappings.put(Datasource.PERSISTENT_INT,integerFormats);
		formatMappings.put(Datasource.TRANSIENT_INT,integerFormats);
		formatMappings.put(Datasource.CONST_INT,integerFormats);

		formatMappings.put(Datasource.STOP_LINE, stringFormats);
		formatMappings.put(Datasource.STOP_ROUTE, stringFormats);
		formatMappings.put(Datasource.STOP_STOP_NAME, stringFormats);
		formatMappings.put(Datasource.STOP_TIME_REMAINIG_TIME, stringFormats);
		formatMappings.put(Datasource.STOP_TIME_REMAINING_STRING, stringFormats);
		// STOP_LOGO, TEMPERATURE, PRESSURE, HUMIDITY and RADIATION share this one-element array,
		// while ILLUMINATION gets its own two-element list.
		Format[] autoFormat = new Format[]{AUTO};
		formatMappings.put(Datasource.STOP_LOGO, autoFormat);
		
		formatMappings.put(Datasource.TEMPERATURE, autoFormat);
		formatMappings.put(Datasource.PRESSURE, autoFormat);
		formatMappings.put(Datasource.HUMIDITY, autoFormat);
		formatMappings.put(Datasource.RADIATION, autoFormat);
		formatMappings.put(Datasource.ILLUMINATION, new Format[]{ILLUMINATION_ADC, ILLUMINATION_REL});
		
		Format[] imgFormat = new Format[]{NONE};
		formatMappings.put(Datasource.CONST_IMAGE, imgFormat);
		formatMappings.put(Datasource.TRANSIENT_IMAGE, imgFormat);
		formatMappings.put(Datasource.PERSISTENT_IMAGE, imgFormat);
		
		
	    // Ids 0 to 54 are each used once, so every constant can be reached through getById.
	    for (Format f : Format.values()) {
	        map.put(f.getId(), f);
	    }
	    
	    
	}
	
	Format(int id, String repr, int value)
	{
		mId = id;
		mRepr = repr;
		mValue = value;
	}
	
	public int getValue()
	{
		return mValue;		
	}
	@Override
	public String toString()
	{
		return mRepr;
	}
	public String getName() {
		return super.toString();
	}

	public int getId() {
		return mId;
	}

	
	
	/**
	 * Every Datasource constant has an entry, so the exception is reached only for a null
	 * argument; for example, ILLUMINATION returns [ILLUMINATION_ADC, ILLUMINATION_REL].
	 */
	public static Format[] getAvailableFormatsForDatasource(Datasource d) {
		Format[] result = formatMappings.get(d);
		if (result == null) {
			throw new RuntimeException("Format list is not specified for "
					+ d);
		}
		return result;
	}
	
	/**
	 * getById(44) returns INT_RIGHT, while any id outside 0 to 54 throws the checked
	 * ClassNotFoundException.
	 */
	public static Format getById(int id) throws ClassNotFoundException {
		Format result = map.get(id);
		if (result == null) {
			throw new ClassNotFoundException();
		}
		return result;
	}
	
	
}
