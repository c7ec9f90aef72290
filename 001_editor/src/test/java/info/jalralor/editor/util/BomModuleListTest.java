/*
 * Checks the module list that BomGeneratorHelper.saveBom writes. Containers of one module type
 * merge into a row with summed count and power, voltage groups keep their order, and an unwritable
 * target throws IOException.
 */
package info.jalralor.editor.util;

import static org.junit.jupiter.api.Assertions.*;

import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.ModuleType;
import info.jalralor.editor.domain.SingleFieldContainer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The module list is rendered from ./bom-template.html, which the tests find in the module
 * folder just as the editor does when started from the README.
 */
class BomModuleListTest {

	/**
	 * Builds a container holding count modules of type t; its other properties keep their
	 * defaults.
	 */
	private static SingleFieldContainer field(ModuleType t, int count) {
		SingleFieldContainer f = new SingleFieldContainer();
		f.setModuleType(t);
		f.setModuleCount(count);
		return f;
	}

	@Test
	void listsTypesCountsVoltageGroupsAndPower(@TempDir Path dir) throws Exception {
		BoardConfiguration conf = new BoardConfiguration();
		// Gives 3 + 5 ITS200_12 modules, which should total 8 in one row, while ITS200_15 stays a
		// separate row of 2.
		conf.getNumericFields().addAll(field(ModuleType.ITS200_12, 3), field(ModuleType.ITS200_12, 5),
				field(ModuleType.ITS200_15, 2));
		File html = dir.resolve("modules.html").toFile();

		BomGeneratorHelper.saveBom(conf, html);

		String s = Files.readString(html.toPath());
		double p12 = ModuleType.ITS200_12.getPower();
		assertTrue(s.contains("<td>ITS200-12</td><td>8</td><td>" + 8 * p12 + "</td>"), s);
		assertTrue(s.contains("<td>ITS200-15</td><td>2</td>"), s);
		// Compares positions, so the 12 V heading with its total power 8 * p12 must come before
		// the 15 V heading.
		assertTrue(s.indexOf("Напряжение 12.0 В, суммарная мощность " + 8 * p12) < s.indexOf("Напряжение 15.0 В"), s);
	}

	@Test
	void unwritableFileFails(@TempDir Path dir) {
		// A directory is passed as the output file, so writing it has to throw IOException.
		assertThrows(IOException.class, () -> BomGeneratorHelper.saveBom(new BoardConfiguration(), dir.toFile()));
	}
}
