/*
 * Builds the settings layout from two CSV files. The group file becomes a SettingsGroup array. The
 * mapping file becomes a MappingGroup per group name, each holding parameter mappings with byte
 * and bit offsets and a buffer of default values. updateMapping re-reads both files and replaces
 * both results; the constructor runs it once.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInternalException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class GroupGenerator implements IGroupGenerator
{
	private final File settingsGroupCsv;
	private final File settingsCsv;
	private SettingsGroup[] settingsGroup;
	private List<MappingGroup> mappingGroup;

	public GroupGenerator(File settingsGroupCsv, File settingsCsv)
	{
		this.settingsGroupCsv = settingsGroupCsv;
		this.settingsCsv = settingsCsv;
		updateMapping();
	}

	@Override
	public final void updateMapping()
	{
		settingsGroup = new GroupFileReader(settingsGroupCsv.getAbsolutePath()).getGroups();
		mappingGroup = createMappingGroupList();
	}

	private List<MappingGroup> createMappingGroupList()
	{
		List<MappingGroup> mappingGroups = new ArrayList<>();

		// Read the CSV file
		MappingFileReader mappingFileReader = new MappingFileReader(settingsCsv.getAbsolutePath());

		try
		{
			mappingFileReader.initialize();
		} catch (IOException e)
		{
			throw new HALInternalException("Fail to initialize mapping configuration", e);
		}

		// For each group create its mappings
		for (String groupName : mappingFileReader.getGroupName())
		{
			// Raw cast of the reader's per-group entries.
			List<MappingFileReader.SettingEntry> params = (List) mappingFileReader.getEntries().get(groupName);
			MappingGroup mappingGroup = new MappingGroup(groupName);

			int offsetInBytes = 0;
			boolean firstParam = true;

			for (MappingFileReader.SettingEntry param : params)
			{
				// Parameters pack into 4-byte words: each later parameter with bit offset 0 starts
				// a new word. For example, bit offsets 0, 8, 16, 0 give byte offsets 0, 0, 0, 4.
				if (!firstParam)
				{
					if (param.getOffsetBits() == 0)
					{
						offsetInBytes += Integer.BYTES;
					}
				}

				Mapping mapping = new Mapping(param.getParamName(), offsetInBytes, param.getOffsetBits(), param.getNbBits(), param.getType());
				firstParam = false;
				mappingGroup.add(mapping);
			}

			// Default values
			ByteBuffer defaultBB = ByteBuffer.allocate(mappingGroup.getIterationSizeInBytes());
			defaultBB.order(ByteOrder.nativeOrder());

			for (MappingFileReader.SettingEntry param : params)
			{
				Mapping mapping = mappingGroup.get(param.getParamName());
				BufferIO.putSignedCustom(defaultBB, mapping.getOffsetInBytes(), mapping.getOffsetInBits(), mapping.getNbBits(),
					param.getDefaultValue());
			}
			mappingGroup.setDefaultValues(defaultBB);

			mappingGroups.add(mappingGroup);
		}

		return mappingGroups;
	}

	@Override
	public List<MappingGroup> getMappingGroups()
	{
		return mappingGroup;
	}

	@Override
	public SettingsGroup[] getSettingsGroups()
	{
		return settingsGroup;
	}

}
