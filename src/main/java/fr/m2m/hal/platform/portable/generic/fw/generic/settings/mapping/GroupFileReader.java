/*
 * Parses the groups file into SettingsGroup entries in file order, the order BufferMapper packs
 * them in. An unreadable file or a malformed line raises HALInternalException naming the path and,
 * for a line, its number.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInternalException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the groups file: one group a line, in buffer order, as {@code name;iterations} where
 * iterations is a positive number or {@code timeslot}. Lines starting with # are comments.
 */
public class GroupFileReader
{
	private static final String PER_TIMESLOT = "timeslot";

	private final String path;

	public GroupFileReader(String path)
	{
		this.path = path;
	}

	public SettingsGroup[] getGroups()
	{
		List<String> lines;
		try
		{
			lines = Files.readAllLines(Paths.get(path));
		} catch (IOException e)
		{
			throw new HALInternalException("Fail to read settings groups file " + path, e);
		}
		List<SettingsGroup> groups = new ArrayList<>();
		for (int i = 0; i < lines.size(); i++)
		{
			String line = lines.get(i).trim();
			if (line.isEmpty() || line.startsWith("#"))
			{
				continue;
			}
			// The -1 limit keeps trailing empty fields, so "gain;" gives two fields and fails on
			// the empty count, while "a;b;" gives three and fails here.
			String[] fields = line.split(";", -1);
			if (fields.length != 2 || fields[0].trim().isEmpty())
			{
				// i + 1 is the 1-based line number in the file, counting blanks and comments.
				throw new HALInternalException(path + ":" + (i + 1) + ": expected name;iterations");
			}
			String iterations = fields[1].trim();
			if (iterations.equals(PER_TIMESLOT))
			{
				// A per-timeslot group stores 0 with the flag set; its real count comes from the
				// timeslot count later.
				groups.add(new SettingsGroup(fields[0].trim(), 0, true));
			} else
			{
				groups.add(new SettingsGroup(fields[0].trim(), parsePositive(iterations, i + 1), false));
			}
		}
		return groups.toArray(new SettingsGroup[0]);
	}

	private int parsePositive(String value, int lineNumber)
	{
		try
		{
			int count = Integer.parseInt(value);
			// Zero and negative counts fall through to the same error as text that is not a
			// number.
			if (count > 0)
			{
				return count;
			}
		} catch (NumberFormatException e)
		{
			// reported below
		}
		throw new HALInternalException(path + ":" + lineNumber + ": iterations must be a positive number or " + PER_TIMESLOT);
	}
}
