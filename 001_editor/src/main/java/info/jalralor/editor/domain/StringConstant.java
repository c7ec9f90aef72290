/*
 * Text constant with a display format, both kept in transient JavaFX properties. writeObject and
 * readObject store the value with writeUTF and the format as its numeric id, in that order. A new
 * constant starts with format Format.STR_LEFT.
 */
package info.jalralor.editor.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Строковая константа
 */
public class StringConstant implements Serializable {
	private transient StringProperty value;
	private transient ObjectProperty<Format> format;
	/**
	 * setValue checks neither limit.
	 */
	public static final int MAX_COUNT = 32;
	public static final int MAX_LENGTH = 128;

	public StringConstant() {
		value = new SimpleStringProperty("");
		format = new SimpleObjectProperty<>(Format.STR_LEFT);
	}

	public String getValue() {
		return value.get();
	}

	public void setValue(String value) {
		this.value.set(value);
	}

	public Format getFormat() {
		return format.get();
	}

	public void setFormat(Format format) {
		this.format.set(format);
	}

	public StringProperty valueProperty() {
		return value;
	}

	public ObjectProperty<Format> formatProperty() {
		return format;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		value = new SimpleStringProperty(in.readUTF());
		// Format.getById maps the stored id back to the format that writeObject wrote.
		format = new SimpleObjectProperty<>(Format.getById(in.readInt()));
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeUTF(value.get());
		out.writeInt(format.get().getId());
	}
}
