/*
 * Lists the kinds of value source a field can read, each with a numeric id, an item count, a size
 * and display text, and turns an id back into its constant through a static map built once at
 * class load. toString gives the display text and getName gives the constant name, so text shown
 * to users stays apart from stable identifiers.
 */
package info.jalralor.editor.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public enum Datasource implements Serializable {

	NONE(0, 1, 1,  "Не определен"),
	RTC(1, 1, 4, "Часы"),
	TEMPERATURE(2, 1, 4, "Температура"),
	ILLUMINATION(3, 1, 4, "Освещенность"),
	PRESSURE(4, 1, 4, "Давление"),
	HUMIDITY(5, 1, 4, "Влажность"),
	RADIATION(6, 1, 4, "Радиация"),
	PERSISTENT_STRING(7, 2, 1024, "Энергонез. строка"),
	TRANSIENT_STRING(8, 32, 128, "Опер. строка"),
	CONST_STRING(9, 32, 128, "Пост. строка"),
	PERSISTENT_INT(10, 256, 4, "Энергонез. число"),
	TRANSIENT_INT(11, 256, 4, "Опер. число"),
	CONST_INT(12, 256, 4, "Пост. число"),
	TIMER(13, 64, 4, "Таймер"),
	PERSISTENT_IMAGE(20, 2, 1024, "Энергонеp. изобр."),
	TRANSIENT_IMAGE(21, 32, 128, "Опер. изобр."),
	CONST_IMAGE(22, 32, 128, "Пост. изобр."),

	/**
	 * These constants use ids 14 to 19 but are declared after ids 20 to 22, so ordinal order
	 * differs from id order; persist and look up by getId, not ordinal().
	 */
	STOP_LINE(14, 1, 32, "Ост. табло: строка"),///< Остановочное табло - строка
	STOP_ROUTE(15, 10, 32, "Ост. табло: описание"),///< Остановочное табло - строка
	STOP_STOP_NAME(16, 1, 32, "Ост. табло: название"),   ///<	Остановочное табло - строка
	STOP_TIME_REMAINIG_TIME(17, 10, 32, "Ост. табло: время в минутах"),///< Остановочное табло - время до прибытия в минутах
	STOP_TIME_REMAINING_STRING(18, 10, 32, "Ост. табло: время строкой"),///< Остановочное табло - время до прибытия строкой
	STOP_LOGO(19, 1, 16, "Ост. табло: изображение");///< Остановочное табло - изображение

    private int mId;
	private int mItemCount;
	private int mSize;
	private String mDescr;
    
		
	/**
	 * Filled from values() in the static block; every id is distinct, so no entry overwrites
	 * another.
	 */
	static private final Map<Integer, Datasource> map=new HashMap<Integer, Datasource>();
	
	static {
	    for (Datasource d : Datasource.values()) {
	        map.put(d.getId(), d);
	    }
	}
	 
	Datasource(int id, int itemCount, int size, String descr) {
		mId = id;
		mItemCount = itemCount;
		mSize = size;
		mDescr = descr;
	}
	
	public int getId()
	{
		return mId;
	}
	
	public int getItemCount() {
		return mItemCount;
	}

	public int getSize() {
		return mSize;
	}

	@Override
	public String toString() {
		return mDescr;
	}
	public String getName() {
		return super.toString();
	}
	/**
	 * For example, getById(21) returns TRANSIENT_IMAGE, while an id with no constant, such as 23,
	 * throws the checked ClassNotFoundException instead of returning null.
	 */
	public static Datasource getById(int id) throws ClassNotFoundException
	{
			Datasource result = map.get(id);
			if (result == null)
			{
				throw new ClassNotFoundException();
			}
			return result;
	}
 
  
}
