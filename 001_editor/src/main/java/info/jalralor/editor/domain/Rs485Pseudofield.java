/*
 * Describes one RS-485 transfer: whether to read from or write to a slave, the slave address, and
 * a datasource with an element index in it. Each value sits in a JavaFX property so editors can
 * bind to it. Serialization writes the four values as ints in a fixed order, and readObject
 * rebuilds the properties from them in that same order.
 */
package info.jalralor.editor.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Псевдополе обмена по RS-485. All state is transient and written by hand as four ints; enums are
 * stored by their numeric value.
 */
public class Rs485Pseudofield implements Serializable {

    private transient ObjectProperty<Rs485Action> action;
    private transient ObjectProperty<Datasource> datasource;
    private transient IntegerProperty slaveAddress;
    private transient IntegerProperty datasourceElementIndex;

    public Rs485Pseudofield() {
        action = new SimpleObjectProperty<>(Rs485Action.READ_FROM_SLAVE);
        datasource = new SimpleObjectProperty<>(Datasource.TRANSIENT_INT);
        slaveAddress = new SimpleIntegerProperty(0);
        datasourceElementIndex = new SimpleIntegerProperty(0);
    }

    /**
     * Copies the current values into new properties, so edits to the copy do not reach the
     * original or anything bound to it.
     */
    public Rs485Pseudofield(Rs485Pseudofield f) {
        action = new SimpleObjectProperty<>(f.getAction());
        datasource = new SimpleObjectProperty<>(f.getDatasource());
        slaveAddress = new SimpleIntegerProperty(f.getSlaveAddress());
        datasourceElementIndex = new SimpleIntegerProperty(f.getDatasourceElementIndex());
    }

    /**
     * The order is action code, datasource id, slave address, element index. readObject reads them
     * back in exactly this order, so reordering either side shifts every value.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(getAction().getValue());
        out.writeInt(getDatasource().getId());
        out.writeInt(getSlaveAddress());
        out.writeInt(getDatasourceElementIndex());
    }

    /**
     * Runs instead of a constructor, so all four properties are created here from the stream.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Rs485Action.getByValue returns null for an unknown code, so the restored action can be
        // null rather than failing the read.
        action = new SimpleObjectProperty<>(Rs485Action.getByValue(in.readInt()));
        datasource = new SimpleObjectProperty<>(Datasource.getById(in.readInt()));
        slaveAddress = new SimpleIntegerProperty(in.readInt());
        datasourceElementIndex = new SimpleIntegerProperty(in.readInt());
    }

    public Rs485Action getAction() {
        return action.get();
    }

    public void setAction(Rs485Action action) {
        this.action.set(action);
    }

    public ObjectProperty<Rs485Action> actionProperty() {
        return action;
    }

    public Datasource getDatasource() {
        return datasource.get();
    }

    public void setDatasource(Datasource datasource) {
        this.datasource.set(datasource);
    }

    public ObjectProperty<Datasource> datasourceProperty() {
        return datasource;
    }

    public int getSlaveAddress() {
        return slaveAddress.get();
    }

    public void setSlaveAddress(int slaveAddress) {
        this.slaveAddress.set(slaveAddress);
    }

    public IntegerProperty slaveAddressProperty() {
        return slaveAddress;
    }

    public int getDatasourceElementIndex() {
        return datasourceElementIndex.get();
    }

    public void setDatasourceElementIndex(int datasourceElementIndex) {
        this.datasourceElementIndex.set(datasourceElementIndex);
    }

    public IntegerProperty datasourceElementIndexProperty() {
        return datasourceElementIndex;
    }
}
