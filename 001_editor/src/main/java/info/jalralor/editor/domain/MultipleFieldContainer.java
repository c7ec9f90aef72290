/*
 * A physical field that holds, for each board mode, an observable list of single-mode logical
 * fields; lists are created lazily by getLogicalFields and removed with removeLogicalFields. Its
 * module count is its area, width times height. Serialization converts the transient map of
 * observable lists into a HashMap of ArrayLists, and deserialization wraps each list back with
 * FXCollections.observableList.
 */
package info.jalralor.editor.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class MultipleFieldContainer extends PhysicalField {

    /**
     * Reassigned in readObject because this initializer is not run when an instance is
     * deserialized.
     */
    private transient Map<BoardMode, ObservableList<SingleModeLogicalField>> logicalFields = new HashMap<>();

    private static final long serialVersionUID = 1L;

    public MultipleFieldContainer() {
        super();
    }

    public MultipleFieldContainer(MultipleFieldContainer o) {
        super(o);
        for (Map.Entry<BoardMode, ObservableList<SingleModeLogicalField>> e : o.logicalFields.entrySet()) {
            ObservableList<SingleModeLogicalField> t = FXCollections.observableArrayList();
            for (SingleModeLogicalField f : e.getValue()) {
                // Deep copy: each contained field is copied with its copy constructor, so the two
                // containers share no logical field instance.
                t.add(new SingleModeLogicalField(f));
            }
            logicalFields.put(e.getKey(), t);
        }
    }

    public ObservableList<SingleModeLogicalField> getLogicalFields(BoardMode m) {
        ObservableList<SingleModeLogicalField> result = logicalFields.get(m);
        // A missing mode gets an empty list that is stored before returning, so later calls for
        // the same mode return that same list.
        if (result == null) {
            result = FXCollections.observableArrayList();
            logicalFields.put(m, result);
        }
        return result;
    }

    public void removeLogicalFields(BoardMode m) {
        logicalFields.remove(m);
    }

    @Override
    public String getLabel() {
        return getName();
    }

    @Override
    public int getModuleCount() {
        // For example, a container 4 wide and 2 high counts 8 modules.
        return getWidth() * getHeight();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {

        out.defaultWriteObject();

        Map<BoardMode, List<SingleModeLogicalField>> t = new HashMap<>();
        for (Map.Entry<BoardMode, ObservableList<SingleModeLogicalField>> e : logicalFields.entrySet()) {
            t.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        out.writeObject(t);

    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        Map<BoardMode, List<SingleModeLogicalField>> t = (Map<BoardMode, List<SingleModeLogicalField>>) in.readObject();
        logicalFields = new HashMap<>();
        for (Map.Entry<BoardMode, List<SingleModeLogicalField>> e : t.entrySet()) {
            logicalFields.put(e.getKey(), FXCollections.observableList(e.getValue()));
        }
    }

}
