/*
 * Holds a display mode's name and its Java export identifier as JavaFX string properties, so
 * editors can bind to them; new modes start as "Режим" and "Mode". Both properties are transient,
 * since the property objects are not Serializable, and their strings are written by hand after the
 * default fields.
 */
package info.jalralor.editor.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Режим работы табло. Номер режима - его индекс в списке режимов конфигурации.
 * equals and hashCode are not overridden: modes are identity keys of maps.
 */
public class BoardMode implements Serializable, JavaIdHolder {

	private transient StringProperty name;
	private transient StringProperty javaId;
	private static final long serialVersionUID = 1L;

	public BoardMode() {
		name = new SimpleStringProperty("Режим");
		javaId = new SimpleStringProperty("Mode");
	}

	public String getName() {
		return name.get();
	}

	public void setName(String name) {
		this.name.set(name);
	}

	public StringProperty nameProperty() {
		return name;
	}

	@Override
	public String getJavaId() {
		return javaId.get();
	}

	@Override
	public void setJavaId(String s) {
		javaId.set(s);
	}

	@Override
	public StringProperty javaIdProperty() {
		return javaId;
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Writes name, then javaId. readObject must read them in this same order. writeUTF limits each
	 * string to 65535 encoded bytes.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeUTF(name.get());
		out.writeUTF(javaId.get());
	}

	/**
	 * Deserialization skips this class's constructor, so both transient properties are still null
	 * here and must be created from the stream.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		name = new SimpleStringProperty(in.readUTF());
		javaId = new SimpleStringProperty(in.readUTF());
	}
}
