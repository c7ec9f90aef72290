/*
 * Checks the save and open path of IOHelper. A configuration written to a temporary file must read
 * back with its mode, field bindings, logic pseudofield and constants. Files that are not
 * configurations must be rejected with an IOException.
 */
package info.jalralor.editor.ui;

import static org.junit.jupiter.api.Assertions.*;

import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.BoardMode;
import info.jalralor.editor.domain.DataBinding;
import info.jalralor.editor.domain.Datasource;
import info.jalralor.editor.domain.Format;
import info.jalralor.editor.domain.LogicPseudofield;
import info.jalralor.editor.domain.SingleFieldContainer;
import info.jalralor.editor.util.IOHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules the file jobs rest on: what Save writes, Open reads back, and what it refuses.
 */
class EditorConfigurationRulesTest {

    @TempDir
    Path dir;

    @Test
    void configurationRoundTripKeepsFieldsAndModeKeys() throws IOException {
        BoardConfiguration c = new BoardConfiguration();
        BoardMode day = new BoardMode();
        day.setName("Day");
        c.getModes().add(day);
        SingleFieldContainer field = new SingleFieldContainer();
        // Two bindings go into one mode, so the check also covers their order: item index 5 first,
        // then TRANSIENT_IMAGE.
        field.getLogicalField().getDataBindings(day).get().add(new DataBinding(Datasource.CONST_INT, 5, Format.INT_LEFT, 0));
        field.getLogicalField().getDataBindings(day).get().add(new DataBinding(Datasource.TRANSIENT_IMAGE, 1, Format.NONE, 0));
        c.getNumericFields().add(field);
        c.getLogicPseudofields(day).add(new LogicPseudofield());
        // Relies on a new configuration already holding at least two string constants.
        c.getStringConstants().get(1).setValue("Привет");
        File f = dir.resolve("c.object").toFile();

        IOHelper.writeConfiguration(c, f);
        BoardConfiguration r = IOHelper.readConfiguration(f);

        // The mode read back is used as the lookup key. Since modes match by identity, these
        // lookups succeed only if the read configuration keys its bindings and pseudofields by
        // that same mode object.
        BoardMode readDay = r.getModes().get(0);
        assertEquals("Day", readDay.getName());
        assertEquals(5, r.getNumericFields().get(0).getLogicalField().getDataBindings(readDay).get().get(0).getItemIndex());
        assertEquals(Datasource.TRANSIENT_IMAGE, r.getNumericFields().get(0).getLogicalField().getDataBindings(readDay).get().get(1).getDatasource());
        assertEquals(1, r.getLogicPseudofields(readDay).size());
        assertEquals("Привет", r.getStringConstants().get(1).getValue());
    }

    @Test
    void openRefusesFilesThatAreNoConfiguration() throws IOException {
        // One file holds plain text and the other a lone string element, so both unreadable input
        // and input of the wrong type must raise an IOException.
        Path junk = Files.writeString(dir.resolve("junk.object"), "not xml");
        Path other = Files.writeString(dir.resolve("other.object"), "<string>x</string>");
        assertThrows(IOException.class, () -> IOHelper.readConfiguration(junk.toFile()));
        assertThrows(IOException.class, () -> IOHelper.readConfiguration(other.toFile()));
    }
}
