/*
 * Holds one logic rule: a condition, an action, an index and two integer parameters. Every field
 * is transient and written by hand as five ints in a fixed order, with the enums stored by their
 * numeric code, so readObject must read them back in that same order.
 */
package info.jalralor.editor.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class LogicPseudofield implements Serializable {

    private transient LogicCondition condition;
    private transient LogicAction action;
    private transient int index;
    private transient int param1;
    private transient int param2;

    /**
     * A new rule starts as HIGH_LEVEL with SET_MODE, with index and both parameters at zero.
     */
    public LogicPseudofield() {
        this.condition = LogicCondition.HIGH_LEVEL;
        this.action = LogicAction.SET_MODE;
    }

    /**
     * Copies all five values; the enums are shared constants, so the copy is independent of the
     * source.
     */
    public LogicPseudofield(LogicPseudofield f) {
        this.condition = f.condition;
        this.action = f.action;
        this.index = f.index;
        this.param1 = f.param1;
        this.param2 = f.param2;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Condition and action must be non-null here, as their codes are read from them directly.
        out.writeInt(condition.getValue());
        out.writeInt(action.getValue());
        out.writeInt(index);
        out.writeInt(param1);
        out.writeInt(param2);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A code with no matching constant is restored as null rather than failing.
        condition = LogicCondition.getByValue(in.readInt());
        action = LogicAction.getByValue(in.readInt());
        index = in.readInt();
        param1 = in.readInt();
        param2 = in.readInt();
    }

    public LogicCondition getCondition() {
        return condition;
    }

    public void setCondition(LogicCondition condition) {
        this.condition = condition;
    }

    public LogicAction getAction() {
        return action;
    }

    public void setAction(LogicAction action) {
        this.action = action;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getParam1() {
        return param1;
    }

    public void setParam1(int param1) {
        this.param1 = param1;
    }

    public int getParam2() {
        return param2;
    }

    public void setParam2(int param2) {
        this.param2 = param2;
    }
}
