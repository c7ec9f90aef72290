/*
 * Base for fields that carry a Java identifier and a field driver as JavaFX properties, plus
 * per-mode data bindings that subclasses supply. Since the properties are not serializable they
 * are transient, and writeObject/readObject store the identifier as UTF text and the driver by its
 * numeric id after defaultWriteObject.
 */
package info.jalralor.editor.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public abstract class LogicalField extends RectangularArea implements JavaIdHolder  {

    private transient StringProperty javaId;
    private transient ObjectProperty<FieldDriver> driver;

    private static final long serialVersionUID = 1L;

    public LogicalField() {
        this.javaId = new SimpleStringProperty("Field");
        this.driver = new SimpleObjectProperty<>(FieldDriver.SEGMENT);
    }

    /**
     * Wraps the source's values in fresh properties, so listeners bound to the original do not
     * follow the copy.
     */
    public LogicalField(LogicalField o) {
        super(o);
        this.javaId = new SimpleStringProperty(o.getJavaId());
        this.driver = new SimpleObjectProperty<>(o.driver.get());
    }

    public abstract ObjectProperty<ObservableList<DataBinding>> getDataBindings(BoardMode m);

    public FieldDriver getFieldDriver() {
        return driver.get();
    }

    public void setFieldDriver(FieldDriver d) {
        this.driver.set(d);
    }

    public ObjectProperty<FieldDriver> driverProperty() {
        return driver;
    }

    @Override
    public String getJavaId() {
        return this.javaId.get();
    }

    @Override
    public void setJavaId(String s) {
        this.javaId.set(s);
    }

    @Override
    public StringProperty javaIdProperty() {
        return this.javaId;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeUTF(getJavaId());
        out.writeInt(this.driver.get().getId());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Properties are rebuilt here because transient fields come back null; the reads follow
        // the order of writeObject, text first and then the driver id.
        this.javaId = new SimpleStringProperty(in.readUTF());
        this.driver = new SimpleObjectProperty<>(FieldDriver.getById(in.readInt()));
    }

}
