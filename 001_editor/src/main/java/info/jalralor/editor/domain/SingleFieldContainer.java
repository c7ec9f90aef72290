/*
 * Physical field that holds one multimode logical field and forwards its position, size and name
 * to it, so editing the container edits that logical field. Its module count is a plain transient
 * int, written by hand after the logical field and read back in the same order. The inherited
 * parts are serialized by the superclasses' own writeObject and readObject methods.
 */
package info.jalralor.editor.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;

/**
 * Отдельное физическое поле
 */
public class SingleFieldContainer extends PhysicalField {
	private transient ObjectProperty<MultimodeLogicalField> logicalField;
	/**
	 * The initializer only runs for constructed objects; after deserialization the value comes
	 * from readObject.
	 */
	private transient int moduleCount = 1;
	private static final long serialVersionUID = 1L;

	public SingleFieldContainer() {
		logicalField = new SimpleObjectProperty<>(new MultimodeLogicalField());
		moduleCount = 1;
	}


	public SingleFieldContainer(SingleFieldContainer o) {
		super(o);
		// The copy gets its own logical field object built from the source's, so the two
		// containers do not forward to the same logical field instance.
		logicalField = new SimpleObjectProperty<>(new MultimodeLogicalField(o.getLogicalField()));
		moduleCount = o.getModuleCount();
	}

	@Override
	public String getLabel() {
		return getName();
	}

	/**
	 * Position, size and name come from the logical field. These getters and setters do not use
	 * the properties this object inherits.
	 */
	@Override
	public int getX() {
		return logicalField.get().getX();
	}

	@Override
	public int getY() {
		return logicalField.get().getY();
	}

	@Override
	public int getWidth() {
		return logicalField.get().getWidth();
	}

	@Override
	public int getHeight() {
		return logicalField.get().getHeight();
	}

	@Override
	public void setX(int x) {
		logicalField.get().setX(x);
	}

	@Override
	public void setY(int y) {
		logicalField.get().setY(y);
	}

	@Override
	public void setWidth(int width) {
		logicalField.get().setWidth(width);
	}

	@Override
	public void setHeight(int height) {
		logicalField.get().setHeight(height);
	}

	@Override
	public String getName() {
		return logicalField.get().getName();
	}

	@Override
	public void setName(String name) {
		logicalField.get().setName(name);
	}

	@Override
	public StringProperty nameProperty() {
		// Returns the current logical field's property; after setLogicalField, a property obtained
		// earlier still belongs to the old field.
		return logicalField.get().nameProperty();
	}

	@Override
	public int getModuleCount() {
		return moduleCount;
	}

	/**
	 * No range check is made; getModuleCount returns whatever was set.
	 */
	public void setModuleCount(int moduleCount) {
		this.moduleCount = moduleCount;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(logicalField.get());
		out.writeInt(moduleCount);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		logicalField = new SimpleObjectProperty<>((MultimodeLogicalField)in.readObject());
		moduleCount = in.readInt();
	}

	public MultimodeLogicalField getLogicalField() {
		return logicalField.get();
	}

	public void setLogicalField(MultimodeLogicalField f) {
		logicalField.set(f);
	}

	public ObjectProperty<MultimodeLogicalField> logicalFieldProperty() {
		return logicalField;
	}
}
