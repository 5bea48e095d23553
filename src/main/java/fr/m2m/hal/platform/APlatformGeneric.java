package fr.m2m.hal.platform;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;

import java.io.File;

/**
 * A platform built on a HAL root (its data files) and a temporary root (recording files); the
 * temporary root is created when missing.
 */
public abstract class APlatformGeneric {
	private final File halRootFile;
	private final File tmpRootFile;

	protected APlatformGeneric(File halRoot, File tmpRoot) {
		this.halRootFile = halRoot;
		this.tmpRootFile = tmpRoot;
		tmpRoot.mkdirs();
	}

	public File getHalRootFile() {
		return halRootFile;
	}

	public File getTmpRootFile() {
		return tmpRootFile;
	}

	public abstract ISettingsGeneratorPortable getSettingsGenerator();
}
