/*
 * Names the driver kinds a field can use, each with display text and a numeric id, and turns ids
 * back into constants through a static map filled at class load, so getById(100) gives
 * LOGIC_PSEUDOFIELD.
 */
package info.jalralor.editor.domain;

import java.util.HashMap;
import java.util.Map;

public enum FieldDriver {
	
	SEGMENT("Cегм. индикатор", 1),
	SEGMENT_FULL("Cегм. индикатор с : и .", 2),
	MATRIX_ITD2M("Матрицы (ITD2M)", 3),
	STATIC("Стат. строка", 4),
	DYNAMIC("Дин. строка", 5),
	MAXTRIX_MATRIX_CONV("Матрицы (MatrixConv)", 6),
	MATRIX_HUB75("Семицветные матрицы", 7),
 	LOGIC_PSEUDOFIELD("Логика", 100), 
	RS485_TRANSFER("RS485", 101);

	
	private int id;
	private String descr;
	static private final Map<Integer, FieldDriver> map;
	
	static {
		map = new HashMap<Integer, FieldDriver>();
	    for (FieldDriver d : FieldDriver.values()) {
	    	
	        map.put(d.getId(), d);
	    }
	}
	
	/**
	 * Takes the description first and the id second, the reverse of the argument order in
	 * Datasource and Format.
	 */
	FieldDriver(String descr, int id) {
		this.descr=descr;
		this.id=id;
	}

	public int getId() {
		return id;
	}
	
	public String getDescription() {
		return descr;
	}
	

	@Override
	public String toString() {
		return descr;
	}

	/**
	 * Ids 8 to 99 have no constant and throw ClassNotFoundException.
	 */
	public static FieldDriver getById(int id) throws ClassNotFoundException {
		FieldDriver result = map.get(id);
		if (result == null) {
			throw new ClassNotFoundException();
		}
		return result;
	}
    
}
