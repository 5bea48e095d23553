package fr.m2m.hal.fw.tfm.settings.decimation;

import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.List;

/**
 * The settings of data, with salvoes in place of its salvo list.
 */
public class FullSettingsDataGenericSalvoAgregator extends FullSettingsDataGeneric {

	public FullSettingsDataGenericSalvoAgregator(IFullSettingsDataGeneric data, List<ISalvoBase> salvoes) {
		super(data);
		this.salvoes = salvoes;
	}
}
