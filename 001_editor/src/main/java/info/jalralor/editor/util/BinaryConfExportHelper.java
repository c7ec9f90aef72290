/*
 * Builds a fixed 64 KiB little-endian image of a board configuration and writes it to a file. The
 * image holds a header with section offsets, then the config entry section, the integer constant
 * section and the string constant section, then 0xFF filler, and last a 16-byte ConfigInfo trailer
 * with version, timestamp, flag and a checksum over all bytes before it. Config entries come from
 * numeric containers, then string or matrix containers, then logic and RS485 pseudofields, and end
 * with an all-zero entry. The static nextFreeId counter gives one id to each field that has more
 * than one binding; every export resets it first. For the ITD2M matrix driver a marker container
 * may be added to the configuration for the duration of the conversion and removed afterwards.
 */
package info.jalralor.editor.util;

import info.jalralor.crc.Crc32;
import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.BoardMode;
import info.jalralor.editor.domain.DataBinding;
import info.jalralor.editor.domain.Datasource;
import info.jalralor.editor.domain.FieldDriver;
import info.jalralor.editor.domain.Format;
import info.jalralor.editor.domain.IntegerConstant;
import info.jalralor.editor.domain.LogicPseudofield;
import info.jalralor.editor.domain.MultimodeLogicalField;
import info.jalralor.editor.domain.MultipleFieldContainer;
import info.jalralor.editor.domain.Rectangle;
import info.jalralor.editor.domain.Rs485Pseudofield;
import info.jalralor.editor.domain.SingleFieldContainer;
import info.jalralor.editor.domain.SingleModeLogicalField;
import info.jalralor.editor.domain.StringConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Выгрузка конфигурации в двоичный файл для загрузки в контроллер
 *
 */
public class BinaryConfExportHelper {
	
	/**
	 * Trailer of the image; its four int fields are written by write, and SIZE must stay equal to
	 * their total byte count.
	 */
	public static class ConfigInfo {
		public ConfigInfo(int major, int minor, int build) {
			
			
			// Major goes in the top byte, minor in the next byte and build in the low 16 bits, so
			// 1.2.3 packs to 0x01020003.
			this.version = (major & 0xff) << 24 
					| (minor & 0xff) << 16 
					| build & 0xffff;

			GregorianCalendar c = new GregorianCalendar(
					epoch.get(Calendar.YEAR), 
					epoch.get(Calendar.MONTH), 
					epoch.get(Calendar.DAY_OF_MONTH));
			
			c.add(Calendar.SECOND, 
					(int) ((System.currentTimeMillis() - epoch.getTime().getTime()) / 1000));
			
			// c is the epoch date plus the seconds elapsed since it; the seconds since the epoch are
			// stored.
			timestamp = (int) ((c.getTime().getTime() - epoch.getTime().getTime()) / 1000);
		}
		
		/**
		 * Writes in the buffer's byte order, which is little-endian when called from
		 * exportBinaryConfiguration.
		 */
		void write(ByteBuffer buf) {
			buf.putInt(version);
			buf.putInt(timestamp);
			buf.putInt(flag);
			buf.putInt(crc32);
		}
		
		/**
		 * The checksum covers the first len bytes of data, and the 32-bit value is narrowed to int
		 * for storage.
		 */
		void setCrc32FromData(byte[] data, int len) {
			Crc32 crc = new Crc32();
			crc.update(data, 0, len);
			this.crc32 = (int) crc.getValue();
		}
		
		private final int version;
		private final int timestamp;
		private final int flag = 1;
		private int crc32;
		
		//Точка отсчёта времени - 1 января 2000 года
		private final static Calendar epoch = new GregorianCalendar(2000, Calendar.JANUARY, 1);
		
		static int SIZE = 4 * 4;
	}
	
	private BinaryConfExportHelper() { }
	
	/**
	 * Sections are built before the header because the header's offsets depend on their lengths.
	 * Any WrongDataException is thrown before the file is opened, so a failed export leaves the
	 * target file untouched.
	 */
	public static void exportBinaryConfiguration(BoardConfiguration conf, ConfigInfo i, File f) 
			throws IOException, WrongDataException {
		
		// Reset here because the converters increment the shared counter; without it, ids would
		// continue from the previous export.
		nextFreeId = 1;
		
		byte[] intConsts = makeIntConstantsSection(conf);
		byte[] stringConsts = makeStringConstantsSection(conf);
		byte[] configs = makeConfigListSection(conf);
				
		ByteBuffer buf = ByteBuffer.allocate(FULL_SIZE);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		Header h = new Header();
		// The configs start right after the 60-byte header; with three entries (48 bytes),
		// intConstsOffset is 108 and the other offsets follow the same way.
		h.configsOffset = Header.SIZE;
		h.intConstsOffset = h.configsOffset + configs.length;
		h.stringConstsOffset = h.intConstsOffset + intConsts.length;
		int usedSize = h.stringConstsOffset + stringConsts.length;
		// The 16-byte trailer must still fit, so at most 65520 bytes may be used by the header and
		// sections.
		if (usedSize > FULL_SIZE - ConfigInfo.SIZE) {
			throw new WrongDataException("Размер файла слишком большой");
		}
		
		h.write(buf);
		
		buf.put(configs);
		buf.put(intConsts);
		buf.put(stringConsts);
	
		//Забиваем неиспользованное пространство
		for (int k = 0; k < FULL_SIZE - usedSize - ConfigInfo.SIZE; k++) {
			// After the filler, the buffer position is exactly FULL_SIZE minus the trailer size,
			// which is where the trailer goes.
			buf.put(FILLER_BYTE);
		}
		
		// The checksum is taken before the trailer is written, so the trailer itself, including
		// its crc32 field, is not covered by it.
		i.setCrc32FromData(buf.array(), FULL_SIZE - ConfigInfo.SIZE);
		
		i.write(buf);
		
		// The whole 65536-byte array is always written, replacing any existing file content.
		try(FileOutputStream out = new FileOutputStream(f)) {
			out.write(buf.array());
		}
		
	}
	
	/**
	 * Writes count integer values as 4-byte little-endian ints in list order; the constant list
	 * must hold at least count items.
	 */
	private static byte[] makeIntConstantsSection(BoardConfiguration c) {
		int count = c.constantIntegerCountProperty().get();
		ByteBuffer buf = ByteBuffer.allocate(count * 32);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		for (int i = 0; i < count; i++) {
			buf.putInt(c.getIntegerConstants().get(i).getValue());
		}
		
		return buf.array();
	}
	
	/**
	 * Every record is exactly length bytes: a format byte, the windows-1251 bytes of the text, a
	 * zero terminator, then 0xFF padding. With length 16, "ABC" takes 1 + 3 + 1 bytes plus 11
	 * filler bytes, and the longest text allowed is 14 bytes.
	 */
	private static byte[] makeStringConstantsSection(BoardConfiguration conf) throws WrongDataException {
		int length = conf.constantStringLengthProperty().get();
		int count =	conf.constantStringCountProperty().get();
		
		// Sized from the count property; more string constants than count would overflow this
		// buffer.
		ByteBuffer buf = ByteBuffer.allocate(count * length);
		int i = 0;
		
		for (StringConstant c : conf.getStringConstants()) {
			byte[] valueBytes = c.getValue().getBytes(Charset.forName("windows-1251"));
			
			//Байт формата и завершающий ноль занимают два байта записи
			if (valueBytes.length > length - 2)  {
				throw new WrongDataException("Постоянная строка " + i + " слишком длинная");
			}
			
			buf.put((byte) c.getFormat().getValue());
			buf.put(valueBytes);
			buf.put((byte) 0);
			
			for (int k = 0; k < length - valueBytes.length - 2; k++) {
				buf.put(FILLER_BYTE);
			}
			
			i++;
		}
		
		return buf.array();
	}
	
	private static byte[] makeStringConstantsFormatSection(BoardConfiguration conf) {
		byte[] result = new byte[32];
		
		int i = 0;
		for (StringConstant c : conf.getStringConstants()) {
			result[i++] = (byte) c.getFormat().getValue();
		}
		
		return result;
	}
	
	/**
	 * Emits one entry per binding for each mode, and e.mode is the mode's position in modes. A
	 * single binding gives a static entry with id 0. Several bindings share one id taken from
	 * nextFreeId, each entry carries its binding's duration item, and the counter advances once
	 * after the group. For example, three bindings while nextFreeId is 1 give three entries with
	 * id 1, and the next dynamic group gets id 2.
	 */
	private static List<ConfigEntry> convertSingleFieldContainer(
			SingleFieldContainer c, BoardMode[] modes, boolean isLinear) {
		
		List<ConfigEntry> result = new LinkedList<>();
		MultimodeLogicalField field = c.getLogicalField();
		
		for (int i = 0; i < modes.length; i++) {
			List<DataBinding> bindings = field.getDataBindings(modes[i]).get();
			
			if (!bindings.isEmpty()) {
				
				boolean isDynamic = bindings.size() > 1;
			
				for (DataBinding b : bindings) {
					ConfigEntry e = new ConfigEntry();
					result.add(e);

					e.mode = (byte)i;

					if (isDynamic) {
						e.id = nextFreeId;
						e.dynamic = (byte)b.getDurationItem();
					}
					else {
						e.id = 0;
						e.dynamic = STATIC_FIELD_MARKER;
					}

					e.driver = (byte)field.getFieldDriver().getId();
					e.source = (byte)b.getDatasource().getId();
					e.format = (byte)b.getFormat().getValue();
					e.idx = makeItemIndex(b);

					// Linear fields store the left and right column in x and y and leave width and
					// height at zero. String fields use x, width and the fixed height 8, with y
					// always 0.
					if (isLinear) {
						e.x = (short) (field.getLeftX());
						e.y = (short) (field.getRightX());
					}
					else {
						e.x = (short) (field.getLeftX());
						e.y = 0;

						e.width = (short) (field.getWidth());
						e.height = STRING_FIELD_HEIGHT;
					}
				}

				if (isDynamic) {
					nextFreeId++;
				}

			}
		}
		
		return result;
	}
	
	/**
	 * Same static and dynamic rules as single containers, but a dynamic entry carries the
	 * binding's item index. Positions are converted to pixels as the container cell times the
	 * pixel count per cell plus the field's own offset.
	 */
	private static List<ConfigEntry> convertMultipleFieldContainer(
			Rectangle areaDimensions, MultipleFieldContainer c, BoardMode[] modes, 
			boolean useItd2m, int[] fieldsWidth)
			{
		
		List<ConfigEntry> result = new LinkedList<>();
		
		final short pxCountX = BoardConfiguration.MATRIX_PIXEL_COUNT_X;
		final short pxCountY = BoardConfiguration.MATRIX_PIXEL_COUNT_Y;
		
		final short fullPxCountX = (short) (areaDimensions.getWidth() * pxCountX);
		
		short matrixConvStartX = 0;
		short matrixConvOffX = 0;
		
		// fieldsWidth shifts the occupied column span so that it ends at the right edge of the
		// area. Taking 32 pixels per cell, an area 4 cells wide and fieldsWidth {1, 3}, start is
		// 128 - 64 = 64 and offset is 32, so containers at cells 1 and 2 land at pixels 64 and 96.
		if (fieldsWidth != null) {
			matrixConvStartX = (short) (fullPxCountX - (fieldsWidth[1] - fieldsWidth[0]) * pxCountX);
			matrixConvOffX = (short) (fieldsWidth[0] * pxCountX);
		}
		
		for (int i = 0; i < modes.length; i++) {
			List<SingleModeLogicalField> fields = c.getLogicalFields(modes[i]);
			
			for (SingleModeLogicalField f : fields) {
				List<DataBinding> bindings = f.getDataBindings();
				
				//Поле включаем в конфигурацию, только если у него есть данные и оно видимо
				if (!bindings.isEmpty() && !f.isInvisible()) {
					
					boolean isDynamic = bindings.size() > 1;
					
					for (DataBinding b : bindings) {
						ConfigEntry e = new ConfigEntry();
						result.add(e);

						e.mode = (byte)i;

						if (isDynamic) {
							e.id = nextFreeId;
							e.dynamic = (byte)b.getItemIndex();
						}
						else {
							e.id = 0;
							e.dynamic = STATIC_FIELD_MARKER;
						}

						e.driver = (byte)f.getFieldDriver().getId();
						e.source = (byte)b.getDatasource().getId();
						e.format = (byte)b.getFormat().getValue();
						
						e.idx = makeItemIndex(b);
						
						if (useItd2m) {
							e.x = (short) (c.getLeftX() * pxCountX + f.getLeftX());
						} else {
							e.x = (short) (c.getLeftX() * pxCountX - matrixConvOffX + 
									matrixConvStartX + f.getLeftX());
						}
						
						// Vertical placement has no shift for either driver.
						e.y = (short) (c.getTopY() * pxCountY + f.getTopY());

						e.width = (short) f.getWidth();
						e.height = (short) f.getHeight();
					}

					if (isDynamic) {
						nextFreeId++;
					}

				}
			}
		}
		
		return result;
	}
	
	/**
	 * Logic pseudofields reuse the geometry slots: x holds the condition code, y the action code,
	 * and width and height the two parameters. The mode number counts the position in getModes.
	 */
	private static List<ConfigEntry> convertLogicPseudofields(BoardConfiguration conf) {
		List<ConfigEntry> result = new ArrayList<>();
		
		int idx = 0;
		
		for (BoardMode m : conf.getModes()) {
			
			for (LogicPseudofield f : conf.getLogicPseudofields(m)) {
				
				ConfigEntry e = new ConfigEntry();
				result.add(e);
				
				e.mode = (byte) idx;
				e.id = 0;
				e.driver = (byte) FieldDriver.LOGIC_PSEUDOFIELD.getId();
				e.dynamic = STATIC_FIELD_MARKER;
				e.source = 0;
				e.format = 0;
				e.idx = (short) f.getIndex();
				
				e.x = (short) f.getCondition().getValue();
				e.y = (short) f.getAction().getValue();
				e.width = (short) f.getParam1();
				e.height = (short) f.getParam2();
				
			}
			
			idx++;
			
		}
		
		return result;
	}
	
	/**
	 * The id slot holds the slave address and the format slot holds the action code, while
	 * geometry is left at zero.
	 */
	private static List<ConfigEntry> convertRs485Pseudofields(BoardConfiguration conf) {
		List<ConfigEntry> result = new ArrayList<>();
		
		int idx = 0;
		
		for (BoardMode m : conf.getModes()) {
			
			for (Rs485Pseudofield f : conf.getRs485Pseudofields(m)) {
				
				ConfigEntry e = new ConfigEntry();
				result.add(e);
				
				e.mode = (byte) idx;
				e.id = (byte) f.getSlaveAddress();
				e.driver = (byte) FieldDriver.RS485_TRANSFER.getId();
				e.dynamic = STATIC_FIELD_MARKER;
				e.source = (byte) f.getDatasource().getId();
				e.format = (byte) f.getAction().getValue();
				
				e.idx = (short) f.getDatasourceElementIndex();
				
				e.x = 0;
				e.y = 0;
				e.width = 0;
				e.height = 0;
				
			}
			
			idx++;
			
		}
		
		return result;
	}
	
	/**
	 * The low 10 bits hold the item index (0 to 1023) and bits 10 to 15 hold the default font (0
	 * to 63). Item 5 with font 2 gives 5 | 2 << 10 = 2053, and larger values are cut to these
	 * widths.
	 */
	private static short makeItemIndex(DataBinding b) {
		return (short) ((b.getItemIndex() & 0x3ff) | 
				((b.getDefaultFont() & 0x003f) << 10));
	}
	
	/**
	 * The order of entries in the section follows the order of the calls below.
	 */
	private static byte[] makeConfigListSection(BoardConfiguration conf) {
		
		List<ConfigEntry> entries = new LinkedList<>();
		
		BoardMode[] modes = new BoardMode[conf.getModes().size()];
		conf.getModes().toArray(modes);
		
		for (SingleFieldContainer c : conf.getNumericFields()) {
			entries.addAll(convertSingleFieldContainer(c, modes, true));
		}
		
		// String containers are exported only when the configuration reports no matrix fields;
		// otherwise only matrix containers are converted here.
		if (!conf.haveMatrixFields()) {
			for (SingleFieldContainer c : conf.getStringFields()) {
				entries.addAll(convertSingleFieldContainer(c, modes, false));
			}
		}
		else {
			
			MultipleFieldContainer fakeField = null;
			
			if (!conf.getMatrixFields().isEmpty()) {
				
				FieldDriver drv = conf.getMatrixFieldsDriver();
				Rectangle fullArea;
				
				// ITD2M positions are taken within the bounding area of the matrix containers, and
				// other drivers use the full matrix grid.
				if (drv == FieldDriver.MATRIX_ITD2M) {
					fullArea = GeometryHelper.findAreaDimensions(conf.getMatrixFields());
					
					boolean needMarkerField = true;
					
					//Проверяем, есть ли поле с данными в правом нижнем углу области
					
					final int pcx = BoardConfiguration.MATRIX_PIXEL_COUNT_X;
					final int pcy = BoardConfiguration.MATRIX_PIXEL_COUNT_Y;
					
					// Bottom and right edges of the area in pixels, which are compared with each
					// field's far edges below.
					int aBottomY = (fullArea.getTopY() + fullArea.getHeight()) * pcy;
					int aRightX = (fullArea.getLeftX() + fullArea.getWidth()) * pcx;
					
					containers:
					for (MultipleFieldContainer c : conf.getMatrixFields()) {
						for (BoardMode m : conf.getModes()) {
							for (SingleModeLogicalField f : c.getLogicalFields(m)) {
								
								int bottomY = c.getTopY() * pcy + f.getTopY() + f.getHeight();
								int rightX = c.getLeftX() * pcx + f.getLeftX() + f.getWidth();
								
								// Only a field that has bindings and ends exactly at the area's
								// bottom-right pixel counts; one match is enough to clear the
								// flag.
								if (rightX == aRightX && bottomY == aBottomY && !f.getDataBindings().isEmpty()) {
									needMarkerField = false;
									continue containers;
								}
								
							}
						}
					}
					
					//Добавляем поле-маркер в правый нижний угол области
					
					if (needMarkerField && !conf.getModes().isEmpty()) {
						
						// The marker goes into the first mode, in a 1x1 container on the area's
						// bottom-right cell, with a single NONE binding so that its entry is
						// emitted.
						BoardMode m = conf.getModes().get(0);
						
						MultipleFieldContainer c = new MultipleFieldContainer();
						c.setHeight(1);
						c.setWidth(1);
						c.setX(fullArea.getRightX());
						c.setY(fullArea.getBottomY());
						
						SingleModeLogicalField f = new SingleModeLogicalField();
						f.setWidth(1);
						f.setHeight(1);
						// At 31,15 a 1x1 field covers the last pixel of a 32x16 cell and ends
						// exactly at the corner.
						f.setX(31);
						f.setY(15);
						f.getDataBindings().add(new DataBinding(Datasource.NONE, 0, Format.AUTO, 0));
						f.setFieldDriver(FieldDriver.MATRIX_ITD2M);
						c.getLogicalFields(m).add(f);
						
						// Added to the caller's list so the conversion loop below picks it up; it
						// is removed again after that loop.
						conf.getMatrixFields().add(c);
						
						fakeField = c;
					}
					
				}
				else {
					fullArea = new Rectangle(0, 0, BoardConfiguration.MATRIX_COUNT_X, BoardConfiguration.MATRIX_COUNT_Y);
				}
				
				// Column span is computed only for the MAXTRIX_MATRIX_CONV driver; for other
				// drivers null turns the shift off.
				int[] fieldsWidth = drv == FieldDriver.MAXTRIX_MATRIX_CONV ? 
						GeometryHelper.findAreaWidth(conf.getMatrixFields()) : null;
				
				for (MultipleFieldContainer c : conf.getMatrixFields()) {
					entries.addAll(
							convertMultipleFieldContainer(fullArea, c, modes, 
									drv == FieldDriver.MATRIX_ITD2M,
									fieldsWidth));
				}
				
				//Удаляем фэйк, если добавляли
				if (fakeField != null) {
					conf.getMatrixFields().remove(fakeField);
				}
				
			}
		}
		
		entries.addAll(convertLogicPseudofields(conf));
		entries.addAll(convertRs485Pseudofields(conf));
		
		//Конфиг-заглушка
		entries.add(new ConfigEntry());
		
		// Each entry takes 16 bytes, including the final all-zero entry.
		ByteBuffer buf = ByteBuffer.allocate(entries.size() * ConfigEntry.SIZE);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		for (ConfigEntry e : entries) {
			e.write(buf);
		}
		
		return buf.array();
	}
	
	public static class WrongDataException extends Exception {

		public WrongDataException(String message) {
			super(message);
		}
		
	}
	
	/**
	 * One 16-byte record: six bytes followed by five little-endian shorts, in the field order
	 * write uses.
	 */
	private static class ConfigEntry {
		
		byte mode;
		byte id;
		byte driver;
		byte dynamic;
		byte source;
		byte format;
		short idx;
		short x;
		short y;
		short width;
		short height;
		
		/**
		 * Must equal the 6 bytes plus 5 shorts that write puts.
		 */
		static final int SIZE = 16;
		
		void write(ByteBuffer buf) {
			buf.put(mode);
			buf.put(id);
			buf.put(driver);
			buf.put(dynamic);
			buf.put(source);
			buf.put(format);
			
			buf.putShort(idx);
			buf.putShort(x);
			buf.putShort(y);
			buf.putShort(width);
			buf.putShort(height);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ConfigEntry{mode=");
			builder.append(mode);
			builder.append(", id=");
			builder.append(id);
			builder.append(", driver=");
			builder.append(driver);
			builder.append(", dynamic=");
			builder.append(dynamic);
			builder.append(", source=");
			builder.append(source);
			builder.append(", format=");
			builder.append(format);
			builder.append(", idx=");
			builder.append(idx);
			builder.append(", x=");
			builder.append(x);
			builder.append(", y=");
			builder.append(y);
			builder.append(", width=");
			builder.append(width);
			builder.append(", height=");
			builder.append(height);
			builder.append('}');
			return builder.toString();
		}
		
	}
	
	/**
	 * Three offsets followed by 48 filler bytes, 60 bytes in all.
	 */
	private static class Header {
		void write(ByteBuffer buf) {
			buf.putInt(configsOffset);
			buf.putInt(intConstsOffset);
			buf.putInt(stringConstsOffset);
			for (int i = 0; i < RESERVED_SIZE; i++) {
				buf.put(FILLER_BYTE);
			}
		}
		
		int configsOffset;
		int intConstsOffset;
		int stringConstsOffset;
		
		static final int RESERVED_SIZE = 12 * 4;
		
		static final int SIZE = 3 * 4 + RESERVED_SIZE;
	}
	
	//Нумерация начинается с единицы
	private static byte nextFreeId = 1;
	
	/**
	 * Pads unused string bytes, the header's reserved area and the space before the trailer.
	 */
	private static final byte FILLER_BYTE = (byte) 0xff;
	
	/**
	 * Written as 0xFF in the dynamic byte of entries that have only one binding.
	 */
	private static final byte STATIC_FIELD_MARKER = -1;
	
	/**
	 * Fixed height used for every string-field entry.
	 */
	private static final short STRING_FIELD_HEIGHT = 8;
	
	/**
	 * Size of the whole image; every exported file has exactly this length.
	 */
	private static final int FULL_SIZE = 64 * 1024;
	
}
