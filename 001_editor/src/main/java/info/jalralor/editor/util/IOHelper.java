/*
 * Loads and saves a BoardConfiguration as XML through XStream, rethrowing XStream failures as
 * IOException.
 */
package info.jalralor.editor.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import info.jalralor.editor.domain.BoardConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class IOHelper {
  public static BoardConfiguration readConfiguration(File f) throws IOException {
    try {
      XStream xstream = new XStream(new StaxDriver());
      // Reading instantiates only types under the domain package; other classes in the XML raise
      // an XStreamException, rethrown as IOException, as is a root that is not a
      // BoardConfiguration.
      xstream.allowTypesByWildcard(new String[] {"info.jalralor.editor.domain.**"});
      return (BoardConfiguration) xstream.fromXML(f);
    } catch (XStreamException | ClassCastException e) {
      throw new IOException(e);
    }
  }
  public static void writeConfiguration(BoardConfiguration c, File f) throws IOException {
    // try-with-resources closes the stream even when serialisation fails.
    try (FileOutputStream out = new FileOutputStream(f)) {
      XStream xstream = new XStream(new StaxDriver());
      xstream.toXML(c, out);
    } catch (XStreamException e) {
      throw new IOException(e);
    }
  }
}
