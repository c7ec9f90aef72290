/*
 * Holds one editable board configuration. It keeps modes, numeric, string and matrix field
 * containers, integer and string constants, per-mode logic and RS-485 pseudofields, and several
 * count properties. Every instance field is transient, so writeObject and readObject carry the
 * whole state in a fixed order that the two methods must share. removeMode keeps mode references
 * consistent across containers, pseudofield maps and the mode list. The copy methods build
 * independent field and pseudofield collections, which the matching setters can later install.
 */
package info.jalralor.editor.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * 
 * Конфигурация табло: режимы, числовые, строковые и матричные поля,
 * константы, псевдополя и количества переменных и таймеров.
 */
public final class BoardConfiguration implements Serializable{
	
	/**
	 * A stored flag changed only through setHaveMatrixFields; nothing here derives it from
	 * matrixFields.
	 */
	private transient BooleanProperty haveMatrixFields = new SimpleBooleanProperty();
	
	/**
	 * The list sits inside a property, so setModes replaces the whole list and listeners on
	 * modesProperty see the swap.
	 */
	private transient ObjectProperty<ObservableList<BoardMode>> modes = new SimpleObjectProperty<>(FXCollections.<BoardMode>observableArrayList());
	private transient ObservableList<SingleFieldContainer> numericFields = FXCollections.observableArrayList();
	private transient ObservableList<SingleFieldContainer> stringFields = FXCollections.observableArrayList();
	private transient ObservableList<MultipleFieldContainer> matrixFields = FXCollections.observableArrayList();
	
	private transient ObservableList<IntegerConstant> integerConstants = FXCollections.observableArrayList();
	private transient ObservableList<StringConstant> stringConstants;
	
	/**
	 * Keyed by BoardMode; a mode gets an entry only when a getter for that mode is first called.
	 */
	private transient Map<BoardMode, List<LogicPseudofield>> logicPseudofields;
	private transient Map<BoardMode, List<Rs485Pseudofield>> rs485Pseudofields;
	
	private transient IntegerProperty persistentIntegerCount;
	private transient IntegerProperty transientIntegerCount;
	private transient IntegerProperty persistentStringCount ;
	private transient IntegerProperty transientStringCount;
	/**
	 * These defaults are read by the constructor to size the constant lists, so they must be set
	 * before it runs.
	 */
	private transient IntegerProperty constantStringCount = new SimpleIntegerProperty(16);
	private transient IntegerProperty constantStringLength = new SimpleIntegerProperty(128);
	private transient IntegerProperty constantIntegerCount = new SimpleIntegerProperty(16);
	private transient IntegerProperty timerCount;
	
	/**
	 * 
	 * Размеры матрицы в пикселях и количество матриц по осям X и Y.
	 */
	public static final int MATRIX_PIXEL_COUNT_X = 32;
	
	public static final int MATRIX_PIXEL_COUNT_Y = 16;
	
	public static final int MATRIX_COUNT_X = 16;
	
	/**
	 * Together the grid spans 16 × 32 = 512 pixels across and 8 × 16 = 128 pixels down.
	 */
	public static final int MATRIX_COUNT_Y = 8;
	
	private static final long serialVersionUID = 1L;

	public BoardConfiguration() {

		// The lists are sized from the count properties at construction time; changing those
		// properties later does not resize the lists in this class.
		for (int i = 0; i < constantIntegerCount.get(); i++) {
			
			integerConstants.add(new IntegerConstant());
		}
		
		stringConstants = FXCollections.observableArrayList();
		
		for (int i = 0; i < constantStringCount.get(); i++) {
			
			StringConstant c = new StringConstant();
			// Each string constant starts with left-aligned string format.
			c.setFormat(Format.STR_LEFT);
			stringConstants.add(c);
		}
		
		// Defaults: 16 transient and 16 persistent integers, 16 transient and 2 persistent
		// strings, 32 timers.
		transientIntegerCount = new SimpleIntegerProperty(16);
		persistentIntegerCount = new SimpleIntegerProperty(16);
		transientStringCount = new SimpleIntegerProperty(16);
		persistentStringCount= new SimpleIntegerProperty(2);
		timerCount = new SimpleIntegerProperty(32);
		
		logicPseudofields = new HashMap<>();
		rs485Pseudofields = new HashMap<>();
	}
	
	/**
	 * Writes every field by hand, because all of them are transient; the order here must match
	 * readObject exactly.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		
		out.defaultWriteObject();
		
		out.writeBoolean(haveMatrixFields.get());
		
		// Observable lists and properties are copied into plain ArrayLists or written as
		// primitives, so the stream holds only ordinary values.
		out.writeObject(new ArrayList<BoardMode>(modes.get()));
		out.writeObject(new ArrayList<SingleFieldContainer>(numericFields));
		out.writeObject(new ArrayList<SingleFieldContainer>(stringFields));
		out.writeObject(new ArrayList<MultipleFieldContainer>(matrixFields));
		
		out.writeObject(new ArrayList<IntegerConstant>(integerConstants));
		out.writeObject(new ArrayList<StringConstant>(stringConstants));
		out.writeInt(constantStringCount.get());
		out.writeInt(constantIntegerCount.get());
		out.writeInt(constantStringLength.get());
		
		out.writeInt(transientIntegerCount.get());
		out.writeInt(persistentIntegerCount.get());
		out.writeInt(transientStringCount.get());
		out.writeInt(persistentStringCount.get());
		out.writeInt(timerCount.get());
		
		// The pseudofield maps are written as they are, with BoardMode keys, so their keys and
		// values must be serializable too.
		out.writeObject(logicPseudofields);
		out.writeObject(rs485Pseudofields);
	}
	
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		
		// Deserialization skips this class's constructor and field initializers, so every field
		// below must be rebuilt here or it stays null.
		in.defaultReadObject();
		
		haveMatrixFields = new SimpleBooleanProperty(in.readBoolean());
		
		// observableList wraps the list read from the stream, so the restored observable list is
		// backed by that list.
		modes = new SimpleObjectProperty<>(FXCollections.<BoardMode>observableList((List<BoardMode>) in.readObject()));
		numericFields = FXCollections.<SingleFieldContainer>observableList((List<SingleFieldContainer>) in.readObject());
		stringFields = FXCollections.<SingleFieldContainer>observableList((List<SingleFieldContainer>) in.readObject());
		matrixFields = FXCollections.<MultipleFieldContainer>observableList((List<MultipleFieldContainer>) in.readObject());

		integerConstants = FXCollections.observableList((List<IntegerConstant>) in.readObject());
		stringConstants = FXCollections.observableList((List<StringConstant>) in.readObject());
		
		// Read in the written order: string count, integer count, then string length; swapping two
		// lines would silently exchange values.
		constantStringCount = new SimpleIntegerProperty(in.readInt());
		constantIntegerCount = new SimpleIntegerProperty(in.readInt());
		constantStringLength = new SimpleIntegerProperty(in.readInt());
		
		transientIntegerCount = readIntegerProperty(in);
		persistentIntegerCount = readIntegerProperty(in);
		transientStringCount = readIntegerProperty(in);
		persistentStringCount = readIntegerProperty(in);
		timerCount = readIntegerProperty(in);
		
		logicPseudofields = (Map<BoardMode, List<LogicPseudofield>>) in.readObject();
		rs485Pseudofields = (Map<BoardMode, List<Rs485Pseudofield>>) in.readObject();
	}
	
	private static IntegerProperty readIntegerProperty(ObjectInputStream in) throws IOException {
		
		return new SimpleIntegerProperty(in.readInt());
	}
	
	public boolean haveMatrixFields() {
		
		return haveMatrixFields.get();
	}
	
	public void setHaveMatrixFields(boolean v) {
		
		haveMatrixFields.set(v);
	}
	
	public BooleanProperty haveMatrixFieldsProperty() {
		
		return haveMatrixFields;
	}
	
	public ObservableList<BoardMode> getModes() {
		
		return modes.get();
	}

	public void setModes(ObservableList<BoardMode> modes) {
		
		this.modes.set(modes);
	}
	
	public ObjectProperty<ObservableList<BoardMode>> modesProperty() {
		
		return modes;
	}

	/**
	 * 
	 * Метод возвращает все логические поля для заданного режима:
	 * числовые, строковые и логические поля матричных полей.
	 * @return ObservableList<LogicalField>
	 */
	public ObservableList<LogicalField> getAllLogicalFields(BoardMode mode) {

		ObservableList<LogicalField> result = FXCollections.observableArrayList();
		
		// Numeric and string containers add one logical field each whatever the mode, while matrix
		// containers add their mode-specific list. For example, 2 numeric, 1 string and a matrix
		// container with 3 fields for the mode give 6 entries in a new list.
		for (SingleFieldContainer c : numericFields) {
			
			result.add(c.getLogicalField());
		}
		
		for (SingleFieldContainer c : stringFields) {

			result.add(c.getLogicalField());
		}

		for (MultipleFieldContainer c : matrixFields) {
		
			result.addAll(c.getLogicalFields(mode));
		}

		return result;
	}

	/**
	 * 
	 * Метод возвращает все поля: числовые, строковые и матричные.
	 */
	public ObservableList<PhysicalField> getAllPhysicalFields() {
		
		ObservableList<PhysicalField> result = FXCollections.observableArrayList();
		
		// Results come in the order numeric, string, matrix; the returned list is new, so editing
		// it does not change the configuration.
		result.addAll(numericFields);
		result.addAll(stringFields);
		result.addAll(matrixFields);

		return result;
	}

	public FieldDriver getMatrixFieldsDriver() {
		
		FieldDriver result = null;
		
		// Returns the first non-null driver found, scanning matrix containers, then modes in list
		// order, then logical fields. It returns null when there are no matrix fields or modes, or
		// when every driver is null.
		for (MultipleFieldContainer c : getMatrixFields()) { //по списку полей
			
			for (BoardMode m : getModes()) { //по списку режимов
				
				for (SingleModeLogicalField f : c.getLogicalFields(m)) { //получаем логич поля
					
					result = f.getFieldDriver();
					if (result != null) {
						
						return result;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * 
	 * Этот метод вызывается, когда из списка режимов удаляют какой-то
	 * режим. Так как мы храним ссылки на режимы во всех привязках логических полей,
	 * то все элементы, связанные с этим режимом нужно удалить. 
	 * При этом удаление надо проводить в массиве modes тоже.
	 * @param m - режим на удаление
	 */
	public void removeMode(BoardMode m) {
		
		// Bindings are cleared from all containers before the mode leaves the list, so listeners
		// on the mode list fire after the rest of the data is already clean.
		for (SingleFieldContainer c : numericFields) {
			
			c.getLogicalField().removeBindings(m);
		}
		
		for (SingleFieldContainer c : stringFields) {

			c.getLogicalField().removeBindings(m);
		}

		for (MultipleFieldContainer c : matrixFields) {
		
			c.removeLogicalFields(m);
		}
		
		// Both pseudofield maps lose their entry for the mode; removing an absent key does
		// nothing.
		logicPseudofields.remove(m);
		rs485Pseudofields.remove(m);
		modes.get().remove(m);
	}
	
	public ObservableList<SingleFieldContainer> getNumericFields() {
	
		return numericFields;
	}

	public void setNumericFields(ObservableList<SingleFieldContainer> t) {
	
		// Replaces the list reference; lists already handed out by getNumericFields keep pointing
		// at the old list.
		this.numericFields = t;
	}

	public ObservableList<SingleFieldContainer> copyNumericFields() {

		ObservableList<SingleFieldContainer> result = FXCollections.observableArrayList();
		
		for (SingleFieldContainer c : numericFields) {
			
			// Each container is copied through its copy constructor, so the result can be edited
			// without touching the live configuration.
			result.add(new SingleFieldContainer(c));
		}
		
		return result;
	}

	public ObservableList<SingleFieldContainer> getStringFields() {
	
		return stringFields;
	}
	
	public void setStringFields(ObservableList<SingleFieldContainer> t) {
		
	    this.stringFields = t;
	}
	
	public ObservableList<SingleFieldContainer> copyStringFields() {

		ObservableList<SingleFieldContainer> result = FXCollections.observableArrayList();
		
		for (SingleFieldContainer c : stringFields) {
			
			result.add(new SingleFieldContainer(c));
		}
		
		return result;
	}

	public ObservableList<MultipleFieldContainer> getMatrixFields() {
	
		return matrixFields;
	}

	public void setMatrixFields(ObservableList<MultipleFieldContainer> t) {
	
		this.matrixFields = t;
	}

	public ObservableList<MultipleFieldContainer> copyMatrixFields() {

		ObservableList<MultipleFieldContainer> result = FXCollections.observableArrayList();
		
		for (MultipleFieldContainer c : matrixFields) {
			
			result.add(new MultipleFieldContainer(c));
		}
		
		return result;
	}

	public ObservableList<IntegerConstant> getIntegerConstants() {
	
		return integerConstants;
	}
	
	public ObservableList<StringConstant> getStringConstants() {
		
		return stringConstants;
	}
	
	public IntegerProperty constantStringCountProperty() {
		
		return constantStringCount;
	}
	
	public IntegerProperty constantIntegerCountProperty() {
		
		return constantIntegerCount;
	}
	
	public IntegerProperty constantStringLengthProperty() {
		
		return constantStringLength;
	}
	
	public IntegerProperty persistentIntegerCountProperty() {
		
		return persistentIntegerCount;
	}
	
	public IntegerProperty transientIntegerCountProperty() {
		
		return transientIntegerCount;
	}

	public IntegerProperty persistentStringCountProperty() {
		
		return persistentStringCount;
	}
	
	public IntegerProperty transientStringCountProperty() {
		
		return transientStringCount;
	}

	public IntegerProperty timerCountProperty() {
		
		return timerCount;
	}
	
	public List<LogicPseudofield> getLogicPseudofields(BoardMode mode) {
		
		// A missing mode gets a new empty list that is stored in the map, so even a read adds an
		// entry.
		List<LogicPseudofield> result = logicPseudofields.get(mode);
		
		if (result == null) {
			
			result = new ArrayList<>();
			logicPseudofields.put(mode, result);
		}

		return result;
	}
	
	public void setLogicPseudofields(Map<BoardMode, List<LogicPseudofield>> logicPseudofields) {
		
		this.logicPseudofields = logicPseudofields;
	}
	
	public Map<BoardMode, List<LogicPseudofield>> copyLogicPseudofields() {
		
		Map<BoardMode, List<LogicPseudofield>> result = new HashMap<>();
		
		// Only modes currently in getModes are copied; entries for other mode keys are dropped.
		// Keys stay the same BoardMode objects while the lists and pseudofields are new.
		for (BoardMode m : getModes()) {
			
			// getLogicPseudofields creates an empty entry in the live map for any mode that lacked
			// one.
			List<LogicPseudofield> fields = getLogicPseudofields(m);
			List<LogicPseudofield> copy = new ArrayList<>();
			
			for (LogicPseudofield f : fields) {
				
				copy.add(new LogicPseudofield(f));
			}
			
			result.put(m, copy);
		}
		
		return result;
	}
	
	public List<Rs485Pseudofield> getRs485Pseudofields(BoardMode mode) {
		
		List<Rs485Pseudofield> result = rs485Pseudofields.get(mode);
		
		if (result == null) {
			
			result = new ArrayList<>();
			rs485Pseudofields.put(mode, result);
		}
		
		return result;
	}
	
	public void setRs485Pseudofields(Map<BoardMode, List<Rs485Pseudofield>> v) {
		
		rs485Pseudofields = v;
	}
	
	public Map<BoardMode, List<Rs485Pseudofield>> copyRs485Pseudofields() {
		
		Map<BoardMode, List<Rs485Pseudofield>> result = new HashMap<>();
		
		for (BoardMode m : getModes()) {
			
			// Works like copyLogicPseudofields: modes outside getModes are dropped, and the live
			// map gains empty lists for modes that had none.
			List<Rs485Pseudofield> fields = getRs485Pseudofields(m);
			List<Rs485Pseudofield> copy = new ArrayList<>();
			
			for (Rs485Pseudofield f : fields) {
				
				copy.add(new Rs485Pseudofield(f));
			}
			
			result.put(m, copy);
		}
		
		return result;
	}
}
