/*
 * Parses a semicolon-separated settings description into SettingEntry lists keyed by group.
 * initialize must run first: it clears the map, reads every line, skips blank and # lines, and
 * hands each other line to parse. parse checks the field count and the bit range, and turns the
 * default into raw field bits. A bad line stops loading with a HALInternalException naming
 * path:line, and the groups read before it stay in the map.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInternalException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the settings file: one parameter a line, {@code group;name;offsetBits;nbBits;type;default},
 * grouped by group. Lines starting with # are comments.
 */
public class MappingFileReader
{
	private final String path;
	/**
	 * Insertion-ordered, and computeIfAbsent appends to an existing list, so a group whose lines
	 * are scattered through the file still collects all of them.
	 */
	private final Map<String, List<SettingEntry>> entries = new LinkedHashMap<>();

	public MappingFileReader(String path)
	{
		this.path = path;
	}

	public void initialize() throws IOException
	{
		entries.clear();
		List<String> lines = Files.readAllLines(Paths.get(path));
		for (int i = 0; i < lines.size(); i++)
		{
			String line = lines.get(i).trim();
			if (!line.isEmpty() && !line.startsWith("#"))
			{
				SettingEntry entry = parse(line, i + 1);
				entries.computeIfAbsent(entry.group, g -> new ArrayList<>()).add(entry);
			}
		}
	}

	/**
	 * Group names in order of first appearance.
	 */
	public List<String> getGroupName()
	{
		return new ArrayList<>(entries.keySet());
	}

	public Map<String, List<SettingEntry>> getEntries()
	{
		// Returns the live map, not a copy as getGroupName does, so a caller's changes stay until
		// the next initialize clears it.
		return entries;
	}

	/**
	 * The field must fit in one 32-bit word. The default is kept as the field's raw bits: a FLOAT
	 * default is its IEEE bits, a BOOLEAN one is 1 or 0, and an UNSIGNED one may go up to 2^32-1.
	 */
	private SettingEntry parse(String line, int lineNumber)
	{
		String where = path + ":" + lineNumber + ": ";
		// Limit -1 keeps trailing empty fields, so 'g;n;0;8;UNSIGNED;' counts six fields and fails
		// on its empty default rather than on the count.
		String[] f = line.split(";", -1);
		if (f.length != 6)
		{
			throw new HALInternalException(where + "expected group;name;offsetBits;nbBits;type;default");
		}
		for (int i = 0; i < f.length; i++)
		{
			f[i] = f[i].trim();
		}
		try
		{
			int offsetBits = Integer.parseInt(f[2]);
			int nbBits = Integer.parseInt(f[3]);
			if (offsetBits < 0 || nbBits < 1 || offsetBits + nbBits > Integer.SIZE)
			{
				throw new HALInternalException(where + f[1] + " does not fit in a 32-bit word");
			}
			SettingType type = SettingType.valueOf(f[4]);
			int defaultValue;
			switch (type)
			{
			case FLOAT:
				defaultValue = Float.floatToIntBits(Float.parseFloat(f[5]));
				break;
			case BOOLEAN:
				defaultValue = Boolean.parseBoolean(f[5]) || f[5].equals("1") ? 1 : 0;
				break;
			default:
				// Parsing as a long lets UNSIGNED defaults up to 4294967295 through; the cast
				// keeps the low 32 bits, so that value is stored as -1.
				defaultValue = (int) Long.parseLong(f[5]);
			}
			return new SettingEntry(f[0], f[1], offsetBits, nbBits, type, defaultValue);
		} catch (IllegalArgumentException e)
		{
			// Catches the NumberFormatException from the number parsing and the error from valueOf
			// on an unknown or wrongly cased type, and adds the file position.
			throw new HALInternalException(where + e.getMessage(), e);
		}
	}

	public static class SettingEntry
	{
		private final String group;
		private final String paramName;
		private final int offsetBits;
		private final int nbBits;
		private final SettingType type;
		private final int defaultValue;

		SettingEntry(String group, String paramName, int offsetBits, int nbBits, SettingType type, int defaultValue)
		{
			this.group = group;
			this.paramName = paramName;
			this.offsetBits = offsetBits;
			this.nbBits = nbBits;
			this.type = type;
			this.defaultValue = defaultValue;
		}

		public String getParamName()
		{
			return paramName;
		}

		public int getOffsetBits()
		{
			return offsetBits;
		}

		public int getNbBits()
		{
			return nbBits;
		}

		public SettingType getType()
		{
			return type;
		}

		public int getDefaultValue()
		{
			return defaultValue;
		}
	}
}
