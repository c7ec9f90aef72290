/*
 * Wraps one integer constant, 0 by default, in a JavaFX property so table cells can edit it. The
 * property is transient: the bare int is written after the default fields and wrapped in a new
 * property on reading.
 */
package info.jalralor.editor.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * Целочисленная константа
 */
public class IntegerConstant implements Serializable {
	private transient IntegerProperty value;

	public IntegerConstant() {
		value = new SimpleIntegerProperty(0);
	}

	public int getValue() {
		return value.get();
	}

	public void setValue(int value) {
		this.value.set(value);
	}

	public IntegerProperty valueProperty() {
		return value;
	}

	/**
	 * The constructor does not run during deserialization, so the property is rebuilt here from
	 * the stored int.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		value = new SimpleIntegerProperty(in.readInt());
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeInt(value.get());
	}
}
