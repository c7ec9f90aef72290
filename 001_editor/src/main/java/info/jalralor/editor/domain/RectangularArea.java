package info.jalralor.editor.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Именованная прямоугольная область
 */
public class RectangularArea extends Rectangle {

	/**
	 * The constructors and readObject assign this field directly, never through the overridable
	 * setName, because a subclass may forward setName to state that is not built yet.
	 */
	private transient StringProperty name;
	private static final long serialVersionUID = 1L;

	public RectangularArea() {
		super();
		name = new SimpleStringProperty("");
	}

	public RectangularArea(RectangularArea o) {
		super(o);
		name = new SimpleStringProperty(o.getName());
	}

	public RectangularArea(String name, int x, int y, int width, int height) {
		super(x, y, width, height);
		this.name = new SimpleStringProperty(name);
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

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeUTF(name.get());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		name = new SimpleStringProperty(in.readUTF());
	}
}
