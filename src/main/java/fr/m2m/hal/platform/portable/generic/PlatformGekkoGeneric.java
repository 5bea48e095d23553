/*
 * Drives one acquisition platform through a native data provider. It selects and opens a firmware,
 * pushes settings, runs acquisition in visualization or recording modes, hands frames to clients
 * under read locks, and writes the recording and its peak files. It also controls coders and
 * hardware monitoring. Frames leave the lossless ring buffer either through a visualization
 * extractor into a frame locker, or through a lossless extractor into the unprocessed pool; the
 * process pool drains that pool into the processed one, and marked frames move on to a queue the
 * SSD writer drains. Calls must follow the order selectFirmware, openFirmware, configure, start,
 * then lock and unlock, pause and resume, stop, and finally save or delete the recording. Settings
 * major and minor ids are compared with the ids read from each frame header, so frames from older
 * settings are dropped; the only synchronized method is internalStop.
 */
package fr.m2m.hal.platform.portable.generic;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import fr.cea.impact.core.KeyboardShortcuts;
import fr.cea.impact.core.LogSettings;
import fr.cea.impact.core.MapKey2;
import fr.cea.impact.core.utils.io.ByteBufferTools;
import fr.cea.impact.core.utils.maths.MathUtil;
import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.EAcquisitionStatus;
import fr.m2m.hal.IAcquisitionEngine;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.IAutoStopCondition;
import fr.m2m.hal.IFrame;
import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.IPerformanceData;
import fr.m2m.hal.IPlatformAcquisitionEngine;
import fr.m2m.hal.PerformanceData;
import fr.m2m.hal.access.CaptureFrameExtractorFactory;
import fr.m2m.hal.access.CaptureFrameInfo;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALFlashAccessException;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALOpenSessionException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.APlatformGeneric;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.IPlatformConnection;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.FrameProcessPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.FrameProcessor;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.HALOutOfMemoryException;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.HealthMonitor;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.RingBuffer;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.RingBufferLosslessExtractor;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.RingBufferVisuExtractor;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.SSDWriter;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.Frame;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.FrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.FrameLocker;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.FramePool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IConcurrentFrame;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFrameEx;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFrameLocker;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFramePool;
import fr.m2m.hal.platform.portable.generic.calibration.CalibrationManager;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManagerExtended;
import fr.m2m.hal.platform.portable.generic.controller.DataProviderLogWrapper;
import fr.m2m.hal.platform.portable.generic.controller.IFirmwareAvailableInfo;
import fr.m2m.hal.platform.portable.generic.controller.ISlotInfo;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.lowlevel.NativeMethods;
import fr.m2m.hal.settings.data.interfaces.IGate;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGates;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.resources.IImpactDataEntry;
import fr.m2m.tools.HighPerformanceDataProcessing;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Acts as its own settings adjuster, acquisition engine, settings generator and buffer provider:
 * getSettingsGenerator and getAcquisitionEngine both return this, and the firmware supports
 * receive this object as their adjuster. Subclasses supply the data provider, flash descriptor,
 * FIR computer, hardware calibration manager, firmware supports and category indexes. P is the
 * properties type, loaded from the platform directory.
 */
public abstract class PlatformGekkoGeneric<P extends PlatformGekkoGenericProperties> extends APlatformGeneric
		implements ISettingsAjuster, IPlatformAcquisitionEngine, ISettingsGeneratorPortable, IPlatformBufferProvider {
	/* ProcessHandle reflection (available from Java 9) */
	private static boolean java9 = false;
	private static Class<?> processHandleClass = null;
	private static Method currentMethod = null;
	private static Method pidMethod = null;
	static {
		try {
			// ProcessHandle is looked up reflectively so the class still loads on runtimes without
			// it. java9 is assigned last, so it is true only when the class and both methods were
			// found; otherwise the three fields stay null and getPid falls back to the runtime
			// MXBean name.
			processHandleClass = Class.forName("java.lang.ProcessHandle");
			currentMethod = processHandleClass.getMethod("current");
			pidMethod = processHandleClass.getMethod("pid");
			java9 = true;
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
		}
	}

	/**
	 * Not final because dispose terminates the system and sets this field to null; after that,
	 * getHCMSystem returns null.
	 */
	private IHCMSystem hcmSystem;
	/**
	 * Wrapped in DataProviderLogWrapper by the constructor, so each call made here through this
	 * field or getDataProvider passes through that wrapper.
	 */
	private final IDataProvider dataProvider;
	private final IHardwareCalibrationManagerExtended hardwareCalibrationManager;
	private final ICalibrationManager calibrationManager;
	protected final File platformRoot;
	/**
	 * Non-null between a successful selectFirmware and unselectFirmware. Most settings methods
	 * throw a HALException while it is null, and selectFirmware refuses to replace a selection
	 * that is already set.
	 */
	protected IFirmwareGenericSupport currentFirwmareSupport;

	/**
	 * Tracks the category of currentFirwmareSupport; openFirmware reads it to skip the calibration
	 * check for AUTOTEST.
	 */
	private EnumFirmwareCategory firmwareCategory;
	private static final String PLATFORM_PROPERTIES_FILENAME = "platform.properties";
	private final P properties;
	private static final String PLATFORM_CALIBRATION_ROOT = "Calibration";
	private final File defaultCalibrationRootFile;

	/**
	 * Built once in the constructor from the wrapped data provider; selectFirmware asks it for the
	 * slot that matches the chosen firmware.
	 */
	private IFirmwareAvailableInfo flashDescriptor = null;
	/**
	 * Slot of the selected firmware, which openFirmware uses to open the session; null when
	 * nothing is selected.
	 */
	private ISlotInfo slotInfo = null;

	/*
	 * True if firmware opened
	 */
	private boolean firmwareOpened = false;

	private final boolean useEmulation;
	private final EnumMuxUS enumMuxUS;

	/**
	 * Holds one firmware support per category and is filled in the constructor. A duplicate
	 * category in the list throws, so each category maps to exactly one support.
	 */
	private final Map<EnumFirmwareCategory, IFirmwareGenericSupport> fwSupportMap = new HashMap<>();
	/**
	 * Records the categories whose calibration check has already run. Entries are added in
	 * openFirmware and never removed in this class, so the check runs once per category for the
	 * life of this object.
	 */
	private final Map<EnumFirmwareCategory, Boolean> fwSupportCheckMap = new HashMap<>();

	/**
	 * Direct buffer of four bytes per coder in native byte order, shared by every coder read and
	 * write; for example, five coders give 20 bytes.
	 */
	private ByteBuffer coderValueBB = null;
	/**
	 * Scratch array for setCoderValue, allocated on first use with one slot per coder.
	 */
	private int coderValues[] = null;

	private final PlatformGekkoGenericFrameServices frameServices;
	private final RingBuffer losslessRingBuffer;
	private final FrameProcessPool frameProcessPool;
	private final FrameProcessor frameProcessor;
	private final SSDWriter ssdWriter;
	private final RingBufferVisuExtractor ringBufferVisuExtractor;
	private final RingBufferLosslessExtractor ringBufferLosslessExtractor;
	private final HealthMonitor healthMonitor;
	private final PerformanceData performanceData;

	/**
	 * Holds frames after post-processing by the frame process pool. lockLosslessFrame pops from
	 * here, while lockVisualizationData only peeks at the newest frame.
	 */
	private final IFramePool losslessStreamFrameProcessed = new FramePool();
	/**
	 * Holds frames marked for recording, moved here by unlockLosslessFrame and consumed by the SSD
	 * writer.
	 */
	private final IFramePool losslessStreamFrameToWrite = new FramePool();
	/**
	 * Holds raw frames pushed by the lossless ring buffer extractor until the frame process pool
	 * takes them; the health monitor watches all three pools.
	 */
	private final IFramePool losslessStreamFrameUnprocessed = new FramePool();

	private final IFrameGeneratorPool frameGeneratorPool;

	/**
	 * Null while idle. A stop of a visualization mode resets it in internalStop, but a stop of a
	 * recording mode keeps it until closeAcquisitionStream, so a stopped recording still reports
	 * its mode and can be saved, deleted or started again.
	 */
	private EAcquisitionMode acquisitionMode = null;

	/**
	 * Set by pause and cleared by resume and internalStop. In recording modes, true means the ring
	 * buffer feeds the visualization extractor instead of the lossless one.
	 */
	private boolean acquisitionPaused = false;
	// --- Visualization locker
	private boolean visualizationFrameReadLocked;
	/**
	 * The frame info and extractor are built lazily from the first locked frame. clearFrameContext
	 * resets them whenever settings change or a fresh acquisition starts.
	 */
	private IFrameInfo visualizationFrameInfo;
	private IFrameExtractor visualizationFrameExtractor;
	/**
	 * Frame id read from the header of the currently locked visualization frame; it is meaningful
	 * only while visualizationFrameReadLocked is true.
	 */
	private int visualizationFrameId;
	private final IFrameLocker visualizationFrameLocker;

	// --- Lossless locker
	private boolean losslessFrameReadLocked;
	/**
	 * Set by markLosslessLockedFrameIdToRecording and cleared on each lock; when it is set,
	 * unlockLosslessFrame sends the locked frame to the recording queue.
	 */
	private boolean losslessLockedFrameMarked;
	private int losslessFrameId;
	private IFrameInfo losslessFrameInfo;
	/**
	 * Frame info of the first lossless frame after a settings change, kept past clearFrameContext
	 * so saveAcquisitionFile can finalize the peak files. It is cleared on save or delete.
	 */
	private IFrameInfo recordingFrameInfo;
	private IFrameExtractor losslessFrameExtractor;
	/**
	 * Set by every stop, manual or automatic, and cleared by start. While it is set, pause, resume
	 * and further stops return at once.
	 */
	private boolean recordStoppedAutomatically = false;

	private IAutoStopCondition autoStopCondition;
	/**
	 * One-shot flags set by getExternalAcquisitionEvent after it has already paused or resumed the
	 * engine. The caller's matching pause() or resume() is then swallowed instead of throwing.
	 */
	private boolean externalEventPause = false;
	private boolean externalEventResume = false;
	private boolean externalAcquisitionEventEnabled = false;

	protected final IFrameEx frameVisualizationLocked;
	// --- Lossless locker
	private final IFrameEx frameLosslessLocked;
	/**
	 * Keeps the last displayed frame after unlockVisualizationData so that exportAllBuffers can
	 * save it; internalStop releases it.
	 */
	private final IConcurrentFrame lastFrameVisualization;

	/**
	 * Counts the frames moved to the recording queue since a fresh start; a snapshot recording
	 * stops as soon as this count is above zero.
	 */
	private int frameToRecordingCount;

	/**
	 * Both ids start at -1, so the first configure yields 0.0. A partial setting that enables
	 * streams or changes gates bumps the major id and resets the minor one; any other partial
	 * setting only bumps the minor id. Example: configure gives 0.0, a non-gate change gives 0.1,
	 * then a gate change gives 1.0.
	 */
	private short currentSettingsMajorId = -1;
	private short currentSettingsMinorId = -1;

	// Recording mode only
	private boolean buildPeakRecordingFiles;
	/**
	 * Maps each salvo and data id to its temporary peak file, created on the first marked frame of
	 * a recording and consumed by finalizePeakRecording. peakRecordingBufferMap keeps one reusable
	 * buffer of 8 bytes per shot for each key.
	 */
	private final Map<MapKey2<Integer, Integer>, File> peakRecordingFileMap = new HashMap<>();
	private final Map<MapKey2<Integer, Integer>, ByteBuffer> peakRecordingBufferMap = new HashMap<>();
	/**
	 * Non-null only between startPeakRecording and stopPeakRecording. While it is set, peak
	 * streams stay open across frames instead of being opened and closed for every write.
	 */
	private Map<File, FileOutputStream> peakRecordingFileOutputStreamMap;

	/**
	 * Ids of the keyboard shortcuts registered in the constructor, which dispose removes.
	 */
	private final List<String> ksIds = new ArrayList<>();

	/**
	 * Frame loaded by importAllBuffers. While it is non-null, lockVisualizationData returns it
	 * instead of live data and skips the settings id check; internalStop clears it.
	 */
	private ByteBuffer importedDisplayFrame;

	private IFIRComputer firComputer;

	protected abstract IDataProvider createDataProvider();

	protected abstract IFirmwareAvailableInfo createFlashDescriptor(IDataProvider dataProvider);

	protected abstract IFIRComputer createFIRComputer();

	/**
	 * createFIRComputer runs on the first call and its result is reused; the check is not
	 * synchronized.
	 */
	protected IFIRComputer getFIRComputer() {
		if (firComputer == null) {
			firComputer = createFIRComputer();
		}
		return firComputer;
	}

	/**
	 * Construction order matters. The provider is wrapped before the flash descriptor, calibration
	 * manager and firmware supports receive it. Properties are loaded before the coder buffer is
	 * sized from getCountOfCoderMax. HighPerformanceDataProcessing is initialized before any
	 * processing object exists, and dispose terminates it.
	 */
	protected PlatformGekkoGeneric(File halRoot, File tmpRoot, String platformDirName, EnumMuxUS enumMuxUS,
			boolean useEmulation, P properties, IHCMSystem hcmSystem, List<EnumFirmwareCategory> categoryAvailable) {
		super(halRoot, tmpRoot);
		this.hcmSystem = hcmSystem;
		this.useEmulation = useEmulation;
		this.enumMuxUS = enumMuxUS;
		frameServices = new PlatformGekkoGenericFrameServices();

		this.dataProvider = new DataProviderLogWrapper(createDataProvider());

		flashDescriptor = createFlashDescriptor(dataProvider);

		platformRoot = new File(halRoot, platformDirName);
		defaultCalibrationRootFile = new File(platformRoot, PLATFORM_CALIBRATION_ROOT);
		this.properties = properties;
		this.properties.load(new File(platformRoot, PLATFORM_PROPERTIES_FILENAME));

		hardwareCalibrationManager = createHardwareCalibrationManager(dataProvider, properties);

		calibrationManager = new CalibrationManager(this.hardwareCalibrationManager);

		// Sized at four bytes per coder from the loaded properties and set to native byte order,
		// which getCoderValues and the coder setters rely on when they view it as an IntBuffer.
		coderValueBB = ByteBuffer.allocateDirect(getProperties().getCountOfCoderMax() * 4);
		coderValueBB.order(ByteOrder.nativeOrder());

		HighPerformanceDataProcessing.HPDP_Initialize();
		healthMonitor = new HealthMonitor(losslessStreamFrameUnprocessed, losslessStreamFrameProcessed,
				losslessStreamFrameToWrite, getHCMSystem(), properties);

		// Gets one performance slot more than the frame process pool's thread count.
		performanceData = new PerformanceData(FrameProcessPool.FRAME_PROCESS_THREAD_COUNT + 1);
		frameGeneratorPool = new FrameGeneratorPool(healthMonitor);

		// All frame holders draw from the same generator pool, and frames are released back to
		// that pool.
		frameVisualizationLocked = new Frame(frameGeneratorPool);
		frameLosslessLocked = new Frame(frameGeneratorPool);
		lastFrameVisualization = new ConcurrentFrame(frameGeneratorPool);
		ssdWriter = new SSDWriter(losslessStreamFrameToWrite, frameGeneratorPool, this);

		// Each category listed by the subclass gets its support object built from platformRoot
		// plus createFWDirName, for example FWTFM for TFM by default.
		for (EnumFirmwareCategory category : categoryAvailable) {
			File fwRoot = new File(platformRoot, createFWDirName(category));
			IFirmwareGenericSupport fwSupport = createGekkoFWSupport(category, useEmulation, fwRoot, this, dataProvider);
			if (fwSupportMap.containsKey(category)) {
				throw new HALInternalException("FW Category duplicated !");
			}
			fwSupportMap.put(category, fwSupport);
		}

		// Each call looks up the TFM or ATFM firmware properties at that moment, so the frame code
		// can reach them only when those categories are in fwSupportMap.
		final IGeneralPlatformProperties generalPlatformProperties = new IGeneralPlatformProperties() {
			@Override
			public IGeneralPlatformProperties.ITFMPlatformProperties getTFMPlatformProperties() {
				return getFirmwareProperties(EnumFirmwareCategory.TFM).asFwTFMProperties();
			}

			@Override
			public IGeneralPlatformProperties.IATFMPlatformProperties getAtfmPlatformProperties() {
				return getFirmwareProperties(EnumFirmwareCategory.ATFM).asFwATFMProperties();
			}
		};

		// Wires the shared pools. The ring buffer reads from the provider. The visualization
		// extractor feeds visualizationFrameLocker. The lossless extractor feeds
		// losslessStreamFrameUnprocessed, which the process pool drains into
		// losslessStreamFrameProcessed.
		losslessRingBuffer = new RingBuffer(getDataProvider(), this, performanceData, generalPlatformProperties);

		frameProcessPool = new FrameProcessPool(frameGeneratorPool, losslessStreamFrameUnprocessed,
				losslessStreamFrameProcessed, performanceData, generalPlatformProperties);
		frameProcessor = new FrameProcessor(frameGeneratorPool, performanceData, generalPlatformProperties);

		visualizationFrameLocker = new FrameLocker(frameGeneratorPool);
		ringBufferVisuExtractor = new RingBufferVisuExtractor(frameGeneratorPool, losslessRingBuffer,
				visualizationFrameLocker);
		ringBufferLosslessExtractor = new RingBufferLosslessExtractor(frameGeneratorPool, losslessRingBuffer,
				losslessStreamFrameUnprocessed, healthMonitor);

		ksIds.add(KeyboardShortcuts.addKeyboardShorcut("HALPP - export FramePool Stats", true, true, true, KeyEvent.VK_V,
				new Runnable() {

					@Override
					public void run() {
						logFramePoolStats();
					}
				}, true));

		ksIds.add(KeyboardShortcuts.addKeyboardShorcut("HALPP - Update Settings/Groups mapping", true, true, true,
				KeyEvent.VK_S, new Runnable() {

					@Override
					public void run() {
						updateSettingsMapping();
					}
				}));

		ksIds.add(KeyboardShortcuts.addKeyboardShorcut("Export HDPD Context", true, true, true, KeyEvent.VK_H,
				new Runnable() {

					@Override
					public void run() {
						// Clears earlier HPDP_ files from a runtime log directory built from an
						// environment variable, logging every file name on the way. Both
						// processors then export fresh contexts into that directory.
						String rootDir = System.getenv("GEK_APP_HOME") + "\\log\\runtime\\HAL\\";
						try (Stream<Path> stream = Files.list(Paths.get(rootDir))) {
							stream.filter(file -> !Files.isDirectory(file)).forEach(file -> {
								try {
									String fname = file.getFileName().toString();
									LogSettings.printLn(fname);
									if (fname.startsWith("HPDP_")) {
										LogSettings.printLn("Delete <" + file.getFileName() + "> file");
										Files.delete(file);
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							});
						} catch (IOException e) {
							e.printStackTrace();
						}
						frameProcessPool.exportContext(rootDir, "Pool");
						frameProcessor.exportContext(rootDir, "Display");
					}
				}));

		// The start and stop coder-time shortcuts share the same key and differ only in the last
		// modifier flag.
		ksIds.add(KeyboardShortcuts.addKeyboardShorcut("DP - Start Coder Time", true, true, false, KeyEvent.VK_T,
				new Runnable() {

					@Override
					public void run() {
						/* Start coder time */
						getDataProvider().startStopTimer(true);
					}
				}));

		ksIds.add(KeyboardShortcuts.addKeyboardShorcut("DP - Stop Coder Time", true, true, true, KeyEvent.VK_T,
				new Runnable() {

					@Override
					public void run() {
						/* Stop coder time */
						getDataProvider().startStopTimer(false);
					}
				}));
	}

	/**
	 * Reads the HCM system name, so it works only before dispose clears the system.
	 */
	public String getSN() {
		return getHCMSystem().getSystemName();
	}

	public void logFramePoolStats() {
		LogSettings.printLn("FramePool losslessStreamFrameProcessed size = " + losslessStreamFrameProcessed.size());
		LogSettings.printLn("FramePool losslessStreamFrameToWrite size = " + losslessStreamFrameToWrite.size());
		LogSettings.printLn("FramePool losslessStreamFrameUnprocessed size = " + losslessStreamFrameUnprocessed.size());
	}

	/**
	 * Passes the limit to the health monitor that watches the three lossless pools;
	 * resetFifoMaxFrameCount undoes it through the same monitor.
	 */
	public void setFifoMaxFrameCount(int frameCount) {
		healthMonitor.setMaxFrameCount(frameCount);
	}

	public void resetFifoMaxFrameCount() {
		healthMonitor.resetMaxFrameCount();
	}

	/**
	 * Counts frames marked for recording that the SSD writer has not taken yet.
	 */
	public int getFrameToBeRecordedCount() {
		return losslessStreamFrameToWrite.size();
	}

	public int getLosslessFrameProcessedCount() {
		return losslessStreamFrameProcessed.size();
	}

	public int getLosslessFrameUnProcessedCount() {
		return losslessStreamFrameUnprocessed.size();
	}

	/**
	 * Reads the provider's acquisition timer on each call.
	 */
	public int getHardwareTimestamp() {
		return dataProvider.timerAcquisition();
	}

	/**
	 * True only for categories passed to the constructor; the two category lookups below need such
	 * a category.
	 */
	public boolean isFirmwareAvailable(EnumFirmwareCategory category) {
		return fwSupportMap.containsKey(category);
	}

	public IHALFirmwareProperties getFirmwareProperties(EnumFirmwareCategory category) {
		return fwSupportMap.get(category).getProperties();
	}

	public IHALFirmwareTools getFirmwareTools(EnumFirmwareCategory category) {
		return fwSupportMap.get(category).getFwTools();
	}

	protected abstract IHardwareCalibrationManagerExtended createHardwareCalibrationManager(IDataProvider dataProvider,
			IPlatformProperties propertiesHardware);

	protected File getDefaultCalibrationRootFile() {
		return defaultCalibrationRootFile;
	}

	public IHCMSystem getHCMSystem() {
		return hcmSystem;
	}

	protected IHardwareCalibrationManager getHardwareCalibrationManager() {
		return hardwareCalibrationManager;
	}

	protected IDataProvider getDataProvider() {
		return dataProvider;
	}

	protected final boolean isEmulationMode() {
		return useEmulation;
	}

	public final EnumMuxUS getMuxUS() {
		return enumMuxUS;
	}

	protected abstract IFirmwareGenericSupport createGekkoFWSupport(EnumFirmwareCategory category, boolean emulation,
			File fwRoot, ISettingsAjuster settingsAdjuster, IDataProvider dataProvider);

	/**
	 * ATFM, STANDARD, TFM and TFM_HR share the applicative flash group, while AUTOTEST uses the
	 * autotest group. The slot is then found from the subclass index together with the firmware
	 * version and timestamp.
	 */
	public void selectFirmware(EnumFirmwareCategory category) {
		if (currentFirwmareSupport != null) {
			throw new HALException("Close previous firwmare before !");
		}
		// Any failure, checked or not, rolls the selection back to nothing selected before
		// rethrowing, so a later call can try again.
		try {
			currentFirwmareSupport = fwSupportMap.get(category);
			if (currentFirwmareSupport == null) {
				throw new HALException("Firwmare category <" + category + "> not supported !");
			}
			firmwareCategory = category;
			IDataProvider.FwGroup group;
			switch (category) {
			case ATFM:
			case STANDARD:
			case TFM:
			case TFM_HR:
				group = IDataProvider.FwGroup.Applicative;
				break;
			case AUTOTEST:
				group = IDataProvider.FwGroup.AutoTest;
				break;
			default:
				throw new HALUnsupportedOperationException("Unknown fw category");
			}
			slotInfo = flashDescriptor.getSlot(group, getCategoryIndex(category),
					currentFirwmareSupport.getProperties().getFwVersion(),
					currentFirwmareSupport.getProperties().getFwTimestamp());

			// Both the pool and the single-frame processor are told the category; unselectFirmware
			// sets it back to null on both.
			frameProcessor.setFirmwareCategory(category);
			frameProcessPool.setFirmwareCategory(category);
		} catch (Throwable t) {
			currentFirwmareSupport = null;
			firmwareCategory = null;
			this.slotInfo = null;
			throw t;
		}
	}

	protected abstract int getCategoryIndex(EnumFirmwareCategory category);

	/**
	 * True only when the provider reports no session error.
	 */
	protected boolean openSession(IDataProvider.FwGroup group, int slot) {
		return getDataProvider().openSession(group, slot) == IDataProvider.EDPCSessionError.DPC_Session_NoError;
	}

	/**
	 * Precondition: selectFirmware succeeded, since slotInfo comes from it. PeriodBegin(2) is
	 * matched by PeriodEnd(2) in closeFirmware, or before a failed session open or calibration
	 * initialization throws (the latter closes the session too).
	 */
	public void openFirmware() {
		// This flag only guards against a second open; isFirmwareOpened asks the provider instead.
		if (firmwareOpened) {
			throw new HALException("Firmware already opened !");
		}

		NativeMethods.PeriodBegin(2);

		try {
			// Waits 100 ms after PeriodBegin before opening the session; an interruption becomes
			// an unchecked exception.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}

		if (!openSession(slotInfo.getFwGroup(), slotInfo.getFwSlotIdx())) {
			NativeMethods.PeriodEnd(2);
			throw new HALOpenSessionException();
		}

		// The hardware calibration is read only once, and later opens reuse it. If reading fails,
		// the session opened above is closed before PeriodEnd.
		if (!getHardwareCalibrationManager().hasBeenInitialized()) {
			if (!getHardwareCalibrationManager().initialize()) {
				dataProvider.closeSession();
				NativeMethods.PeriodEnd(2);
				throw new HALFlashAccessException();
			}
			LogSettings.printLn("\n" + getHardwareCalibrationManager().toString());
		}

		if (EnumFirmwareCategory.AUTOTEST != this.firmwareCategory) {
			/*
			 * Launch check only one time by session
			 */
			if (!fwSupportCheckMap.containsKey(this.firmwareCategory)) {
				// Uses the selected firmware's settings generator, reached through
				// getSettingsGenerator, which delegates to currentFirwmareSupport.
				getHardwareCalibrationManager().checkCalibration(getSettingsGenerator());
				fwSupportCheckMap.put(this.firmwareCategory, Boolean.TRUE);
			}
		}

		firmwareOpened = true;
	}

	/**
	 * Appends the arguments after the command and lets the child share this process's standard
	 * streams. Start failures become HALInternalException, so this method returns a non-null
	 * process or throws.
	 */
	protected Process launchProcess(String command, String[] args) {
		ProcessBuilder pb = new ProcessBuilder(command);

		if (args != null) {
			for (String arg : args) {
				pb.command().add(arg);
			}
		}

		pb.inheritIO();
		Process proc = null;
		try {
			proc = pb.start();
		} catch (IOException e) {
			throw new HALInternalException("Fail to launch <" + command + ">", e);
		}
		return proc;
	}

	public boolean isFirmwareSelected() {
		return currentFirwmareSupport != null;
	}

	/**
	 * Asks the provider for the live session state, unlike the firmwareOpened flag that
	 * openFirmware and closeFirmware use.
	 */
	public boolean isFirmwareOpened() {
		return dataProvider != null && dataProvider.isSessionOpened();
	}

	public EnumFirmwareCategory getFirmwareCategory() {
		return firmwareCategory;
	}

	/**
	 * Closes the session before PeriodEnd(2), the reverse of the order in openFirmware.
	 */
	public void closeFirmware() {
		if (!firmwareOpened) {
			throw new HALException("Firmware not opened !");
		}

		dataProvider.closeSession();

		firmwareOpened = false;

		NativeMethods.PeriodEnd(2);
	}

	/**
	 * Does not check whether the firmware is closed; it clears the selection so that
	 * selectFirmware can run again.
	 */
	public void unselectFirmware() {
		frameProcessor.setFirmwareCategory(null);
		frameProcessPool.setFirmwareCategory(null);
		currentFirwmareSupport = null;
		slotInfo = null;
		firmwareCategory = null;
	}

	/**
	 * Shortcut removal runs first. HCM termination is skipped when the system is already null, so
	 * only that step is guarded against a second call.
	 */
	public void dispose() {
		for (String id : ksIds) {
			KeyboardShortcuts.removeKeyboardShorcut(id);
		}
		if (hcmSystem != null) {
			hcmSystem.terminateToggleApp();
			hcmSystem.terminate();
			hcmSystem = null;
		}
		HighPerformanceDataProcessing.HPDP_Terminate();
		HwIdentification.get().release();
	}

	/**
	 * Builds FW followed by the enum constant name, for example FWATFM.
	 */
	protected String createFWDirName(EnumFirmwareCategory category) {
		return "FW" + category.name();
	}

	@Override
	public ISettingsGeneratorPortable getSettingsGenerator() {
		return this;
	}

	@Override
	public void configure(IFullSettingsData data) {
		if (currentFirwmareSupport == null) {
			throw new HALException("Select firwmare before !");
		}
		// The major id is bumped before the firmware generator configures, so updateSettings then
		// sends the new ids to post-processing and to the firmware together.
		currentSettingsMajorId++;
		currentSettingsMinorId = 0;
		currentFirwmareSupport.getSettingsGenerator().configure(data);

		updateSettings();
		clearAutoStopCondition();// before one acquisition the autoCondition
									// must be reset
	}

	/**
	 * On a running engine, a major-id change needs a full stop, deletion of the acquisition file
	 * and a restart in the saved mode. A minor change only stops the ring buffer around
	 * updateSettings. An idle engine just gets the settings pushed.
	 */
	private void configurePartialInternal(
			List<? extends IPartialSettingsGeneratorData> partialSettingsGeneratorDataList) {
		EAcquisitionMode acqMode = acquisitionMode; // save acquisition mode
													// before stop()

		if (getAcquisitionEngine().isStarted()) {
			boolean needStartStopAcquiEngine = false;
			for (IPartialSettingsGeneratorData data : partialSettingsGeneratorDataList) {
				if (needToIncrementSettingsMajorId(data)) {
					needStartStopAcquiEngine = true;
					break;
				}
			}

			boolean paused = isPaused();
			if (needStartStopAcquiEngine) {
				// An active recording refuses the restart because stop would end it and
				// deleteAcquisitionFile would discard it; RECORDING_PAUSED is allowed through.
				if (acqMode != null && acqMode.isRecordingMode()
						&& !acqMode.equals(EAcquisitionMode.RECORDING_PAUSED)) {
					throw new HALInternalException(" Cannot stop acquisition engine to update settings in Recording mode");
				}

				// stop keeps acquisitionMode in recording modes, so deleteAcquisitionFile closes
				// the stream and resets the mode to null. start therefore begins fresh in the
				// saved mode.
				stop();
				deleteAcquisitionFile();

				/*
				 * Apply configuration with starting/stoping the acquisition
				 * engine
				 */
				updateSettings();

				/* The acquisition engine have to work in the same mode */
				start(acqMode);

				// start already pauses when asked for RECORDING_PAUSED, and pausing again would
				// throw. Other modes are paused again to match their state before the change.
				if (paused && !acqMode.equals(EAcquisitionMode.RECORDING_PAUSED)) {
					pause();
				}
			} else {
				/*
				 * Apply configuration without starting/stoping the acquisition
				 * engine
				 */
				losslessRingBuffer.stop();
				// Restarts the ring buffer unless the engine is paused in a visualization mode,
				// where pause had stopped it. In a paused recording the ring buffer serves the
				// visualization extractor, so it is restarted then too.
				updateSettings();
				if (!paused || acqMode.isRecordingMode()) {
					losslessRingBuffer.start();

				}
			}
		} else {
			// Idle engine: the new ids and settings are pushed without touching any thread.
			updateSettings();
		}
	}

	@Override
	public void configurePartial(IPartialSettingsGeneratorData data) {
		if (currentFirwmareSupport == null) {
			throw new HALException("Select firwmare before !");
		}
		// Ids are bumped before the firmware generator sees the data, so the later updateSettings
		// passes the new ids.
		incrementSettingsId(data);

		currentFirwmareSupport.getSettingsGenerator().configurePartial(data);

		configurePartialInternal(Arrays.asList(data));
	}

	@Override
	public void configurePartial(List<? extends IPartialSettingsGeneratorData> partialSettingsGeneratorDataList) {
		if (currentFirwmareSupport == null) {
			throw new HALException("Select firwmare before !");
		}

		incrementSettingsId(partialSettingsGeneratorDataList);

		currentFirwmareSupport.getSettingsGenerator().configurePartial(partialSettingsGeneratorDataList);

		configurePartialInternal(partialSettingsGeneratorDataList);
	}

	/**
	 * A list containing any stream or gate entry bumps the major id once. Otherwise the minor id
	 * rises by one for the whole list; for example, three non-gate entries take 0.0 to 0.1.
	 */
	private void incrementSettingsId(List<? extends IPartialSettingsGeneratorData> partialSettingsGeneratorDataList) {
		for (IPartialSettingsGeneratorData data : partialSettingsGeneratorDataList) {
			if (needToIncrementSettingsMajorId(data)) {
				currentSettingsMajorId++;
				currentSettingsMinorId = 0;
				return;
			}
		}
		currentSettingsMinorId++;
	}

	private void incrementSettingsId(IPartialSettingsGeneratorData partialSettingsGeneratorData) {
		if (needToIncrementSettingsMajorId(partialSettingsGeneratorData)) {
			currentSettingsMajorId++;
			currentSettingsMinorId = 0;
			return;
		}
		currentSettingsMinorId++;
	}

	private boolean needToIncrementSettingsMajorId(IPartialSettingsGeneratorData partialSettingsGeneratorData) {
		/*
		 * Settings major Id changes only for stream enabling settings or gates
		 * settings
		 */
		return (partialSettingsGeneratorData instanceof IPartialSettingsDataStreamEnabled)
				|| (partialSettingsGeneratorData instanceof IPartialSettingsGates);
	}

	/**
	 * Post-processing is updated first, then the firmware, and finally the cached frame context is
	 * dropped so the next locked frames rebuild their info and extractor.
	 */
	private void updateSettings() {
		updatePostProcessing(currentSettingsMajorId, currentSettingsMinorId, false);
		currentFirwmareSupport.getSettingsGenerator().updateSettings(currentSettingsMajorId, currentSettingsMinorId);
		clearFrameContext();
	}

	/**
	 * This method and the getAcquisitionInformation overloads below only check the selection and
	 * then delegate to the firmware generator.
	 */
	@Override
	public void exportSettings(File dstRootFolder) {
		if (currentFirwmareSupport == null) {
			throw new HALException("Select firwmare before !");
		}

		currentFirwmareSupport.getSettingsGenerator().exportSettings(dstRootFolder);
	}

	@Override
	public IAcquisitionInformationEx getAcquisitionInformation() {
		if (currentFirwmareSupport == null) {
			throw new HALException("Select firwmare before !");
		}
		return currentFirwmareSupport.getSettingsGenerator().getAcquisitionInformation();
	}

	@Override
	public IAcquisitionInformation getAcquisitionInformation(IFullSettingsData fullSettingsGeneratorData) {
		if (currentFirwmareSupport == null) {
			throw new HALException("Select firwmare before !");
		}

		return currentFirwmareSupport.getSettingsGenerator().getAcquisitionInformation(fullSettingsGeneratorData);
	}

	@Override
	public IAcquisitionInformation getAcquisitionInformation(
			IPartialSettingsGeneratorData partialSettingsGeneratorData) {
		if (currentFirwmareSupport == null) {
			throw new HALException("Select firwmare before !");
		}

		return currentFirwmareSupport.getSettingsGenerator().getAcquisitionInformation(partialSettingsGeneratorData);
	}

	@Override
	public IAcquisitionInformation getAcquisitionInformation(
			List<? extends IPartialSettingsGeneratorData> partialSettingsGeneratorDataList) {
		if (currentFirwmareSupport == null) {
			throw new HALException("Select firwmare before !");
		}

		return currentFirwmareSupport.getSettingsGenerator().getAcquisitionInformation(partialSettingsGeneratorDataList);
	}

	/**
	 * ISettingsAjuster implementation
	 */

	@Override
	public double linearizeConvAnalogicGain(int convRChIdx, double analogicGain) {
		// All ISettingsAjuster calls forward to the hardware calibration manager; the firmware
		// supports reach that manager through this object.
		return getHardwareCalibrationManager().linearizeConvAnalogicGain(convRChIdx, analogicGain);
	}

	@Override
	public double linearizeConvHT(int channelIdx, double voltage) {
		return getHardwareCalibrationManager().linearizeConvHT(channelIdx, voltage);
	}

	@Override
	public void configureLinearizationPASettings(IChunkCalibrationPASetter setter) {
		getHardwareCalibrationManager().configureLinearizationSettings(setter);
	}

	@Override
	public void configureLinearizationConvSettings(IChunkCalibrationConvSetter setterConv) {
		getHardwareCalibrationManager().configureLinearizationSettings(setterConv);
	}

	@Override
	public double linearizePaHT(int channelIdx, double voltage) {
		return getHardwareCalibrationManager().linearizePaHT(channelIdx, voltage);
	}

	@Override
	public P getProperties() {
		return properties;
	}

	public IHALFirmwareTools getFirmwareTools() {
		if (currentFirwmareSupport == null) {
			throw new HALException("Select firwmare before !");
		}
		return currentFirwmareSupport.getFwTools();
	}

	public IHALFirmwareProperties getFirmwareProperties() {
		if (currentFirwmareSupport == null) {
			throw new HALException("Select firwmare before !");
		}
		return currentFirwmareSupport.getProperties();
	}

	public IPlatformAcquisitionEngine getAcquisitionEngine() {
		return this;
	}

	/**
	 * Keeps HALException and its subtypes unchanged and wraps anything else, so doOneTrigger
	 * throws only HALException.
	 */
	private HALException wrapException(Throwable e) {
		if (e instanceof HALException) {
			return (HALException) e;
		}
		return new HALException(e);
	}

	public boolean doOneTrigger() {
		try {
			return getDataProvider().triggerAcquisition();
		} catch (Throwable e) {
			throw wrapException(e);
		}
	}

	/**
	 * A stream status of -1 triggers one ring buffer recovery and a single retry, but only when
	 * the ring buffer is initialized. A second -1 reports LOSSLESS_STREAM_ERROR.
	 */
	public EAcquisitionStatus checkAcquisitionStatus() {
		int statusStream = getDataProvider().checkStream();
		if (statusStream == -1) {
			if (losslessRingBuffer.isInitialized()) {
				losslessRingBuffer.recover();

				/*
				 * Retry
				 */
				statusStream = getDataProvider().checkStream();
			}

			if (statusStream == -1) {
				return EAcquisitionStatus.LOSSLESS_STREAM_ERROR;
			}
		}

		// A full SSD ends only RECORDING and RECORDING_SNAPSHOT, through autostop.
		// RECORDING_PAUSED and the visualization modes still report NO_ERROR.
		if (ssdWriter.isSSDFull()) {
			if (acquisitionMode != null && (acquisitionMode == EAcquisitionMode.RECORDING || acquisitionMode == EAcquisitionMode.RECORDING_SNAPSHOT)) {
				autostop();
				return EAcquisitionStatus.DISK_FULL;
			} else {
				return EAcquisitionStatus.NO_ERROR;
			}
		}

		return EAcquisitionStatus.NO_ERROR;
	}

	/**
	 * Data is ready when a processed lossless frame is waiting or when the visualization locker
	 * holds a frame.
	 */
	public boolean hasDataReady() {
		return losslessStreamFrameProcessed.size() > 0 || !visualizationFrameLocker.isEmpty();
	}

	/**
	 * Ignored in emulation, so the flag stays false and getExternalAcquisitionEvent keeps
	 * reporting NoEvent.
	 */
	public void enableExternalAcquisitionEvents(boolean enable) {
		if (isEmulationMode()) {
			return;
		}
		externalAcquisitionEventEnabled = enable;

		getDataProvider().setAcquisitionPauseResumeFromCoderEnable(enable);
	}

	public IAcquisitionEngine.EAcquisitionEvent getExternalAcquisitionEvent() {
		if (!externalAcquisitionEventEnabled) {
			return IAcquisitionEngine.EAcquisitionEvent.NoEvent;
		}

		boolean isAcquisitionPaused = getDataProvider().isAcquisitionPaused();
		boolean isPaused = isPaused();

		// Compares the hardware pause state with the engine's own. An event is reported only when
		// the two differ, and the engine is brought into line before the event is returned.
		if (isAcquisitionPaused == isPaused) {
			return IAcquisitionEngine.EAcquisitionEvent.NoEvent;
		}

		if (isAcquisitionPaused) {
			pause();
			// Marks that pause has already run, so the caller's own pause() in answer to
			// PauseEvent returns without throwing; the resume branch does the same for resume().
			externalEventResume = false;
			externalEventPause = true;
			return IAcquisitionEngine.EAcquisitionEvent.PauseEvent;
		} else {
			resume();
			externalEventPause = false;
			externalEventResume = true;
			return IAcquisitionEngine.EAcquisitionEvent.ResumeEvent;
		}
	}

	/**
	 * Dropping these makes the lock methods rebuild the frame info and extractor from the next
	 * frame; recordingFrameInfo is left untouched.
	 */
	private void clearFrameContext() {
		visualizationFrameExtractor = null;
		visualizationFrameInfo = null;
		losslessFrameInfo = null;
		losslessFrameExtractor = null;
	}

	/**
	 * Passes the ids straight to the firmware generator, without the post-processing update or
	 * frame context reset that the private updateSettings() performs.
	 */
	@Override
	public void updateSettings(short currentSettingsMajorId, short currentSettingsMinorId) {
		currentFirwmareSupport.getSettingsGenerator().updateSettings(currentSettingsMajorId, currentSettingsMinorId);

	}

	/**
	 * Starts fresh when no mode is set. Otherwise only a recording mode may be started again; this
	 * continues the stopped recording without reopening the file, reinitializing the ring buffer
	 * or resetting the time coder. In that case the switch uses the stored mode, not the argument.
	 */
	public boolean start(EAcquisitionMode mode) {
		try {
			setRecordStoppedAutomatically(false);
			boolean resumeRecording;
			if (acquisitionMode == null) {
				// Start the engine normally

				acquisitionMode = mode;
				resumeRecording = false;
				frameToRecordingCount = 0;
				clearFrameContext();
			} else {
				if (!acquisitionMode.isRecordingMode()) {
					throw new HALException("Acquisition already active !");
				}
				resumeRecording = true;
			}
			// The health monitor is sized from the firmware frame size of the current settings.
			healthMonitor.initialize(getSettingsGenerator().getAcquisitionInformation().getFrameFwSize());

			switch (acquisitionMode) {
			case VISUALIZATION:
				losslessRingBuffer.initialize(getSettingsGenerator().getAcquisitionInformation().getFrameFwSize(),
						getFirmwareProperties().getFrameVersion());
				// Start threads
				losslessRingBuffer.start();
				ringBufferVisuExtractor.start();
				break;
			case VISUALIZATION_WITH_LOSSLESS:
				losslessRingBuffer.initialize(getSettingsGenerator().getAcquisitionInformation().getFrameFwSize(),
						getFirmwareProperties().getFrameVersion());
				// Start threads
				losslessRingBuffer.start();
				frameProcessPool.start();
				ringBufferLosslessExtractor.start();
				break;
			case RECORDING_PAUSED:
			case RECORDING:
			case RECORDING_SNAPSHOT:
				// A fresh recording deletes any earlier recording.bin in the temp root and arms
				// peak file creation for the first marked frame. It also starts the SSD writer
				// before the ring buffer can deliver frames.
				if (!resumeRecording) {
					// Open the recording file
					File recordingFile = new File(getTmpRootFile(), "recording.bin");
					if (recordingFile.exists()) {
						recordingFile.delete();
					}

					buildPeakRecordingFiles = true;
					ssdWriter.open(recordingFile);

					// Start threads
					ssdWriter.start();

					losslessRingBuffer.initialize(getSettingsGenerator().getAcquisitionInformation().getFrameFwSize(),
							getFirmwareProperties().getFrameVersion());
				}
				// Start threads
				losslessRingBuffer.start();
				frameProcessPool.start();
				ringBufferLosslessExtractor.start();
				break;
			default:
				throw new HALUnsupportedOperationException();
			}

			// Post-processing is not forced here, so the pool is updated only if it is already
			// started and not paused.
			updatePostProcessing(currentSettingsMajorId, currentSettingsMinorId, false);

			if (!resumeRecording) {
				// Reset the time coder
				if (!getDataProvider().resetCoder(8)) {
					throw new HALException("Fail to reset time coder !");
				}
			}
			// This check uses the argument: asking for RECORDING_PAUSED pauses right away, after
			// which the ring buffer feeds the visualization extractor.
			if (mode == EAcquisitionMode.RECORDING_PAUSED) {
				pause();
			} else {
				if (!getDataProvider().setAcquisitionPause(false)) {
					throw new HALException("Fail to remove pause acq !");
				}
			}

			// The coder is started first and the acquisition only after it; each failure throws a
			// HALException.
			if (!getDataProvider().startStopCoder(true)) {
				throw new HALException("Fail to pause meca coder !");
			}

			if (!getDataProvider().startAcquisition()) {
				throw new HALException("Fail to start acquisition !");
			}
			return true;
		} catch (HALOutOfMemoryException memex) {
			stop();
			return false;
		}
	}

	public EAcquisitionMode getCurrentMode() {
		return acquisitionMode;
	}

	@Override
	public boolean isStarted() {
		// Recording modes keep acquisitionMode after a stop, so thread state decides for them.
		// RECORDING and RECORDING_SNAPSHOT count as started while the process pool runs, and
		// RECORDING_PAUSED while the visualization extractor runs. Visualization modes count as
		// started whenever a mode is set.
		boolean notStarted = acquisitionMode == null
				|| (acquisitionMode == EAcquisitionMode.RECORDING || acquisitionMode == EAcquisitionMode.RECORDING_SNAPSHOT) && !frameProcessPool.isStarted()
				|| acquisitionMode == EAcquisitionMode.RECORDING_PAUSED && !ringBufferVisuExtractor.isStarted();
		return !notStarted;
	}

	private boolean isVisuWithLossless() {
		return (getCurrentMode() == EAcquisitionMode.VISUALIZATION_WITH_LOSSLESS);
	}

	public void pause() {
		// Does nothing after a stop. The external event flag lets exactly one pause() pass
		// silently after getExternalAcquisitionEvent has already paused.
		if (isRecordStoppedAutomatically()) {
			return;
		}

		if (externalEventPause) {
			externalEventPause = false;
			return;
		}

		if (acquisitionPaused) {
			throw new HALException("Acquisition already in pause mode !");
		}

		// Visualization modes only stop the ring buffer. Recording modes stop the coder and the
		// lossless extractor, then restart the ring buffer with the visualization extractor so
		// frames keep reaching the display but not the recording, and finally pause the hardware.
		switch (getCurrentMode()) {
		case VISUALIZATION:
		case VISUALIZATION_WITH_LOSSLESS:
			losslessRingBuffer.stop();
			break;
		case RECORDING_PAUSED:
		case RECORDING:
		case RECORDING_SNAPSHOT:
			/* Pause coder */
			if (!getDataProvider().startStopCoder(false)) {
				throw new HALException("Fail to pause meca coder !");
			}
			ringBufferLosslessExtractor.stop();
			losslessRingBuffer.stop();
			performanceData.clear();

			// Restart the ring buffer with the visualization extractor while
			// paused
			losslessRingBuffer.start();
			ringBufferVisuExtractor.start();

			if (!getDataProvider().setAcquisitionPause(true)) {
				throw new HALException("Fail to pause acquisition !");
			}

			break;
		default:
			throw new HALUnsupportedOperationException();
		}

		acquisitionPaused = true;
		externalEventResume = false;
	}

	@Override
	public boolean isPaused() {
		return acquisitionPaused;
	}

	public void resume() {
		if (isRecordStoppedAutomatically()) {
			return;
		}

		if (externalEventResume) {
			externalEventResume = false;
			return;
		}
		if (!acquisitionPaused) {
			throw new HALException("Acquisition not in pause mode !");
		}

		// Forced because isPaused is still true at this point, so otherwise the pool would skip
		// the settings changed during the pause.
		updatePostProcessing(currentSettingsMajorId, currentSettingsMinorId, true);

		switch (getCurrentMode()) {
		case VISUALIZATION:
		case VISUALIZATION_WITH_LOSSLESS:
			losslessRingBuffer.start();
			break;
		case RECORDING_PAUSED:
			// Leaving RECORDING_PAUSED switches the mode to RECORDING and restarts the hardware
			// acquisition around resumeRecord.
			acquisitionMode = EAcquisitionMode.RECORDING;
			if (!getDataProvider().stopAcquisition()) {
				throw new HALException("Fail to stop acquisition !");
			}

			resumeRecord();

			if (!getDataProvider().startAcquisition()) {
				throw new HALException("Fail to start acquisition !");
			}
			break;
		case RECORDING:
		case RECORDING_SNAPSHOT:
			resumeRecord();
			break;
		default:
			throw new HALUnsupportedOperationException();
		}

		acquisitionPaused = false;
		externalEventPause = false;
	}

	/**
	 * Drops everything captured while paused: the ring buffer and the visualization locker are
	 * cleared before the lossless extractor restarts. The hardware pause is then lifted and the
	 * coder restarted.
	 */
	private void resumeRecord() {
		ringBufferVisuExtractor.stop();
		losslessRingBuffer.stop();
		losslessRingBuffer.clear();
		visualizationFrameLocker.clear();
		performanceData.clear();
		losslessRingBuffer.start();
		ringBufferLosslessExtractor.start();

		// Resume the acquisition
		if (!getDataProvider().setAcquisitionPause(false)) {
			throw new HALException("Fail to resume acquisition !");
		}
		if (!getDataProvider().startStopCoder(true)) {
			throw new HALException("Fail to pause meca coder !");
		}
	}

	private void autostop() {
		internalStop(true);
	}

	/**
	 * Manual stops and automatic ones from checkAcquisitionStatus and lockLosslessFrame all end
	 * here, serialized by the lock on this object.
	 */
	private synchronized void internalStop(boolean autostop) {
		if (isRecordStoppedAutomatically()) {
			return;
		}

		if (autostop) {
			LogSettings.printLn("HALPP - AutoStop");
		}
		if (acquisitionMode == null) {
			throw new HALException("Acquisition not active !");
		}
		// Mark as stopped so that a later stop request returns immediately
		setRecordStoppedAutomatically(true);

		// Pause DP
		if (!getDataProvider().startStopCoder(false)) {
			LogSettings.printLn("Fail to pause meca coder !");
		}
		// A failed coder pause above is only logged, whereas a failed acquisition stop throws
		// after the stopped flag is already set.
		if (!getDataProvider().stopAcquisition()) {
			throw new HALException("Fail to stop acquisition !");

		}
		lastFrameVisualization.releaseFrame();

		// Visualization modes release the ring buffer, empty every queue and reset the mode.
		// Recording modes keep the mode, the ring buffer allocation and the to-write queue, and
		// the SSD writer runs on until closeAcquisitionStream; only processed frames are dropped
		// here.
		switch (acquisitionMode) {
		case VISUALIZATION:
			ringBufferVisuExtractor.stop();
			losslessRingBuffer.stop(); // unlock ringbuffer reading
			acquisitionMode = null;
			losslessRingBuffer.release();
			clearAllFifo();
			break;
		case VISUALIZATION_WITH_LOSSLESS:
			ringBufferLosslessExtractor.stop();
			losslessRingBuffer.stop(); // unlock ringbuffer reading
			frameProcessPool.stop(); // unlock processfram thread

			acquisitionMode = null;

			losslessRingBuffer.release();
			clearAllFifo();
			break;
		case RECORDING_PAUSED:
			ringBufferVisuExtractor.stop();
			losslessRingBuffer.stop(); // Unblock ringBufferLosslessExtractor
										// thread
			frameProcessPool.stop(); // Unblock frameProcessPool thread
			break;
		case RECORDING:
		case RECORDING_SNAPSHOT:

			// Stop monitor thread and unblock Monitor thread
			if (acquisitionPaused) {
				ringBufferVisuExtractor.stop();
			} else {
				ringBufferLosslessExtractor.stop();
			}
			losslessRingBuffer.stop(); // Unblock ringBufferLosslessExtractor
										// thread
			frameProcessPool.stop(); // Unblock frameProcessPool thread

			// Clear frames
			losslessStreamFrameProcessed.clear();
			break;
		default:
			throw new HALUnsupportedOperationException();
		}
		// Post-processing contexts are always cleared, so the next start rebuilds them through
		// updatePostProcessing; an imported display frame is dropped as well.
		clearPostProcessingContext();
		importedDisplayFrame = null;

		acquisitionPaused = false;
	}

	public void stop() {
		internalStop(false);
	}

	/**
	 * Empties the generator pool and every frame queue, including the to-write queue and the
	 * visualization locker.
	 */
	private void clearAllFifo() {
		frameGeneratorPool.clear();
		losslessStreamFrameProcessed.clear();
		losslessStreamFrameUnprocessed.clear();
		losslessStreamFrameToWrite.clear();
		visualizationFrameLocker.clear();
	}

	public boolean acquisitionFileExists() {
		return ssdWriter.acquisitionFileExists();
	}

	/**
	 * Releases the ring buffer, then stops and closes the SSD writer, then clears the queues. It
	 * leaves no mode set, which is why callers read the mode before calling it.
	 */
	private void closeAcquisitionStream() {
		losslessRingBuffer.release();
		ssdWriter.stop();
		ssdWriter.close();
		clearAllFifo();
		acquisitionMode = null;
	}

	/**
	 * Peak data are finalized, once the entry passed its checks, while the temporary files still
	 * exist. The stream is closed before the argument checks, so a failed check still ends the
	 * recording.
	 */
	public void saveAcquisitionFile(IImpactDataEntry acquisitionFile) {
		if (!acquisitionMode.isRecordingMode()) {
			throw new HALException("Functionnality only available in a recording mode !");
		}

		// Read before closeAcquisitionStream resets the mode to null. Snapshots, and recordings in
		// which no lossless frame was locked, skip peak finalization.
		final boolean finalizePeaks = acquisitionMode != EAcquisitionMode.RECORDING_SNAPSHOT && recordingFrameInfo != null;
		closeAcquisitionStream();

		if (acquisitionFile == null) {
			throw new HALException("Invalid acquisition file to save !");
		}
		if (acquisitionFile.getDataEntry().exists()) {
			throw new HALException("Acquisition file already exists !");
		}
		if (finalizePeaks) {
			finalizePeakRecording(recordingFrameInfo, acquisitionFile);
		}
		if (!ssdWriter.acquisitionFileExists()) {
			throw new HALException("No acquisition file to save !");
		}
		if (!ssdWriter.saveAcquisitionFileTo(acquisitionFile.getDataEntry())) {
			throw new HALException("Fail to save acquisition file !");
		}

		recordingFrameInfo = null;
	}

	/**
	 * Outside recording modes only recordingFrameInfo is cleared. A stopped recording still has
	 * its mode, so it is closed here and its file deleted.
	 */
	public void deleteAcquisitionFile() {
		if (acquisitionMode != null && acquisitionMode.isRecordingMode()) {
			closeAcquisitionStream();
			if (!ssdWriter.deleteAcquisitionFile()) {
				throw new HALException("Fail to delete acquisition file !");
			}
		}
		recordingFrameInfo = null;
	}

	/**
	 * mark and reset leave the buffer position unchanged for the caller. The properties bridge
	 * looks up the TFM and ATFM properties at call time.
	 */
	private IFrameInfo createFrameInfo(ByteBuffer frame) {
		frame.mark();
		IFrameCharacteristics frameCharacteristics = FrameCharacterizer.characterizeFrame(frame);
		IFrameInfo result = new CaptureFrameInfo(frameCharacteristics, new IGeneralPlatformProperties() {

			@Override
			public ITFMPlatformProperties getTFMPlatformProperties() {
				return getFirmwareProperties(EnumFirmwareCategory.TFM).asFwTFMProperties();
			}

			@Override
			public IATFMPlatformProperties getAtfmPlatformProperties() {
				return getFirmwareProperties(EnumFirmwareCategory.ATFM).asFwATFMProperties();
			}
		});
		frame.reset();
		return result;
	}

	public IFrame lockVisualizationData() {
		if (visualizationFrameReadLocked) {
			throw new HALException("Visualization frame read lock already active !");
		}
		visualizationFrameReadLocked = true;

		ByteBuffer bbRes = null;
		boolean visualizationFrameMustBeReleased = false;
		boolean frameImported = false;

		// Picks the source in this order. First comes an imported frame. Next, while recording
		// unpaused or in visualization with lossless, the newest processed lossless frame, which
		// is only peeked and stays owned by its queue. Otherwise a raw frame from the
		// visualization locker is processed here.
		if (importedDisplayFrame != null) {
			bbRes = importedDisplayFrame;
			frameImported = true;
		} else if (getCurrentMode().isRecordingMode() && !isPaused() || isVisuWithLossless()) {
			// Mode recording or visualization with lossless

			bbRes = losslessStreamFrameProcessed.peekLastFrame();
			visualizationFrameMustBeReleased = false;
		} else {
			// Mode visualization or recording paused
			ByteBuffer visualizationLockedFrame = null;

			// The raw frame goes back to the generator pool when processing returns a different
			// buffer or fails. When processFrame returns the same buffer, the locked frame owns it
			// and releases it.
			visualizationLockedFrame = visualizationFrameLocker.get();
			if (visualizationLockedFrame != null) {
				visualizationFrameMustBeReleased = true;
				try {
					bbRes = frameProcessor.processFrame(visualizationLockedFrame);
				} catch (HALOutOfMemoryException | InterruptedException e) {
					bbRes = null;
				}
				if (visualizationLockedFrame != bbRes) {
					frameGeneratorPool.setFrameAsAvailable(visualizationLockedFrame);
					visualizationLockedFrame = null;
				}
			}
		}

		if (bbRes != null) {
			bbRes.rewind();
			frameVisualizationLocked.setFrame(bbRes, visualizationFrameMustBeReleased);

			// Only used for last display
			lastFrameVisualization.setFrame(bbRes, false);

			IHeaderCharacteristics headerCharacteristics = FrameCharacterizer.characterizeHeader(bbRes);

			visualizationFrameId = headerCharacteristics.getFrameId();

			LogSettings.resetCond("Settings: Frame with bad settings id");
			// A frame carrying a different major settings id is refused: the lock is released and
			// null returned, just as when there is no frame at all. Imported frames skip this
			// check.
			if (!frameImported && headerCharacteristics.getSettingsMajorId() != currentSettingsMajorId) {
				LogSettings.printLnCond("Settings: Frame with bad settings id",
						"expected=" + currentSettingsMajorId + "." + currentSettingsMinorId + " read="
								+ headerCharacteristics.getSettingsMajorId() + "."
								+ headerCharacteristics.getSettingsMinorId());
				unlockVisualizationData();
				return null;
			}

			// Built once per settings; clearFrameContext resets them after each settings change or
			// fresh start.
			if (visualizationFrameExtractor == null) {
				IFrameCharacteristics frameCharacteristics = FrameCharacterizer.characterizeFrame(bbRes);
				visualizationFrameExtractor = new CaptureFrameExtractorFactory(frameCharacteristics).create();
			}
			if (visualizationFrameInfo == null) {
				visualizationFrameInfo = createFrameInfo(bbRes);
			}

			return frameVisualizationLocked;
		}
		visualizationFrameMustBeReleased = false;
		unlockVisualizationData();
		return null;
	}

	/**
	 * Moves the frame into lastFrameVisualization, which keeps it for exportAllBuffers; calling
	 * without a lock throws.
	 */
	public void unlockVisualizationData() {
		if (!visualizationFrameReadLocked) {
			throw new HALException("Visualization frame read lock already inactive !");
		}
		visualizationFrameReadLocked = false;
		if (frameVisualizationLocked.getFrame() != null) {
			frameVisualizationLocked.moveFrameTo(lastFrameVisualization);
		}
	}

	public int getVisualizationLockedFrameId() {
		if (visualizationFrameReadLocked) {
			return visualizationFrameId;
		} else {
			throw new HALException("Visualization frame is not locked !");
		}
	}

	public IFrameInfo getVisualizationLockedFrameInfo() {
		if (visualizationFrameReadLocked) {
			return visualizationFrameInfo;
		} else {
			throw new HALException("Visualization frame is not locked !");
		}
	}

	public IFrameExtractor getVisualizationLockedFrameExtractor() {
		if (visualizationFrameReadLocked) {
			return visualizationFrameExtractor;
		} else {
			throw new HALException("Visualization frame is not locked !");
		}
	}

	public int getLosslessFrameAvailableCountMax() {
		return losslessRingBuffer.getFrameCountMax();
	}

	public int getLosslessFrameAvailableCount() {
		return losslessRingBuffer.getLosslessFrameCountAvailable();
	}

	public IFrame lockLosslessFrame() {
		if (losslessFrameReadLocked) {
			throw new HALException("Lossless frame is already locked !");
		}

		ByteBuffer losslessLockedFrameBuffer = null;
		losslessFrameReadLocked = true;
		losslessLockedFrameMarked = false;

		// Unlike the visualization path, the processed frame is popped, so each lossless frame is
		// handed out once. The lock then owns it and releases it on unlock.
		losslessLockedFrameBuffer = losslessStreamFrameProcessed.popFrame();

		if (losslessLockedFrameBuffer == null) {
			unlockLosslessFrame();
			return null;
		}

		losslessLockedFrameBuffer.rewind();
		frameLosslessLocked.setFrame(losslessLockedFrameBuffer, true);
		losslessLockedFrameBuffer = null;

		// mark and reset keep the position at the frame start after the header is read.
		frameLosslessLocked.getFrame().mark();
		IHeaderCharacteristics headerCharacteristics = FrameCharacterizer
				.characterizeHeader(frameLosslessLocked.getFrame());
		losslessFrameId = headerCharacteristics.getFrameId();
		frameLosslessLocked.getFrame().reset();

		// A frame from other settings is dropped through unlockLosslessFrame, which frees it
		// because it cannot have been marked yet.
		if (headerCharacteristics.getSettingsMajorId() != currentSettingsMajorId) {
			LogSettings.printLnCond("Settings: Frame with bad settings id",
					"expected=" + currentSettingsMajorId + "." + currentSettingsMinorId + " read="
							+ headerCharacteristics.getSettingsMajorId() + "."
							+ headerCharacteristics.getSettingsMinorId());
			unlockLosslessFrame();
			return null;
		}

		if (losslessFrameExtractor == null) {
			IFrameCharacteristics frameCharacteristics = FrameCharacterizer
					.characterizeFrame(frameLosslessLocked.getFrame());
			losslessFrameExtractor = new CaptureFrameExtractorFactory(frameCharacteristics).create();
		}
		// The first frame after a settings change fixes the info, and recordingFrameInfo keeps it
		// for saveAcquisitionFile.
		if (losslessFrameInfo == null) {
			losslessFrameInfo = createFrameInfo(frameLosslessLocked.getFrame());
			recordingFrameInfo = losslessFrameInfo;
		}

		/*
		 * Check if auto stop is needed
		 */
		long triggerAddress = losslessFrameInfo.getTriggerAddress(losslessFrameId);
		// The frame's trigger block is viewed in place and checked against the condition set
		// through configureAutoStopCondition; configure clears that condition.
		int triggerSize = losslessFrameInfo.getTriggerSize(losslessFrameId);
		ByteBuffer triggerBuffer = frameLosslessLocked.getBufferView(triggerAddress, triggerSize);
		IFrameExtractor.ITrigger trigger = losslessFrameExtractor.extractTrigger(triggerBuffer);

		final boolean autoStopReached = autoStopCondition != null && autoStopCondition.isAutoStopConditionReached(trigger);

		// A snapshot records exactly one frame: once a frame has been marked and unlocked, the
		// next lock stops the acquisition.
		final boolean snapshotDone = acquisitionMode == EAcquisitionMode.RECORDING_SNAPSHOT && frameToRecordingCount > 0;

		// The frame is released before autostop, and null is returned as it is for an empty queue.
		if (autoStopReached || snapshotDone) {
			unlockLosslessFrame();
			autostop();
			return null;
		}

		return frameLosslessLocked;
	}

	public void setRecordStoppedAutomatically(boolean recordStoppedAutomatically) {
		this.recordStoppedAutomatically = recordStoppedAutomatically;
	}

	private void updatePostProcessing(short currentSettingsMajorId, short currentSettingsMinorId, boolean force) {
		// Frame buffers are sized for the larger of the firmware and software frame sizes; for
		// example, 4096 and 6144 give 6144 bytes.
		int fwFrameSize = getSettingsGenerator().getAcquisitionInformation().getFrameFwSize();
		int swFrameSize = getSettingsGenerator().getAcquisitionInformation().getFrameSwSize();
		// Set the buffer size to the max size between FW buffer and SW buffer
		frameGeneratorPool.initializeFrameSize(Math.max(fwFrameSize, swFrameSize));

		// Post-processing is updated only for generic full settings. The pool is updated only when
		// forced or while it runs unpaused, and the single-frame processor is always updated.
		if (getSettingsGenerator().getCurrentSettings() instanceof IFullSettingsDataGeneric) {
			IFullSettingsDataGeneric settings = (IFullSettingsDataGeneric) getSettingsGenerator().getCurrentSettings();
			if (force || frameProcessPool.isStarted() && !getAcquisitionEngine().isPaused()) {
				frameProcessPool.updatePostProcessing(settings, currentSettingsMajorId, currentSettingsMinorId,
						currentFirwmareSupport);
			}
			frameProcessor.updatePostProcessing(settings, currentSettingsMajorId, currentSettingsMinorId,
					currentFirwmareSupport);
		}
	}

	private void clearPostProcessingContext() {
		frameProcessPool.clearContextSettings();
		frameProcessor.clearContextSettings();
	}

	public int getLosslessLockedFrameId() {
		if (losslessFrameReadLocked) {
			return losslessFrameId;
		} else {
			throw new HALException("Lossless frame is not locked !");
		}
	}

	public IFrameInfo getLosslessLockedFrameInfo() {
		if (losslessFrameReadLocked) {
			return losslessFrameInfo;
		} else {
			throw new HALException("Lossless frame is not locked !");
		}
	}

	public IFrameExtractor getLosslessLockedFrameExtractor() {
		if (losslessFrameReadLocked) {
			return losslessFrameExtractor;
		} else {
			throw new HALException("Lossless frame is not locked !");
		}
	}

	/**
	 * Only sets a flag; the move to the recording queue happens in unlockLosslessFrame.
	 */
	public void markLosslessLockedFrameIdToRecording() {
		if (!losslessFrameReadLocked) {
			throw new HALException("Lossless frame is not locked !");
		}
		losslessLockedFrameMarked = true;
	}

	public boolean isRecordStoppedAutomatically() {
		return recordStoppedAutomatically;
	}

	public void removeFramesFromRecording(List<Integer> frameIds) {
		throw new UnsupportedOperationException();
	}

	public void unlockLosslessFrame() {

		if (!losslessFrameReadLocked) {
			throw new HALException("Lossless frame is not locked !");
		}
		if (losslessLockedFrameMarked) {
			if (frameLosslessLocked.getFrame() == null) {
				throw new HALException("Losslesss frame is null : Impossible to markto mark it !");
			}

			// Peak files are written only in RECORDING and RECORDING_PAUSED, not in snapshots,
			// matching the finalization rule in saveAcquisitionFile. The first marked frame
			// creates the temporary files from its frame info.
			if (acquisitionMode == EAcquisitionMode.RECORDING || acquisitionMode == EAcquisitionMode.RECORDING_PAUSED) {
				if (buildPeakRecordingFiles) {
					buildPeakRecordingFiles(losslessFrameInfo);
					buildPeakRecordingFiles = false;
				}
				writePeakRecording(losslessFrameInfo, losslessFrameExtractor, losslessFrameId, frameLosslessLocked);
			}

			// The frame moves to the SSD writer's queue and is counted for the snapshot rule.
			// releaseFrame then frees whatever the holder still owns, which is the frame itself
			// when it was not marked.
			frameLosslessLocked.moveFrameTo(losslessStreamFrameToWrite);
			frameToRecordingCount++;
		}
		frameLosslessLocked.releaseFrame();
		losslessFrameReadLocked = false;
	}

	/**
	 * Sets the imported display frame, which lockVisualizationData serves until the next stop; a
	 * missing file is only logged.
	 */
	public void importAllBuffers(File rootFolder) {
		File displayFrameFile = new File(rootFolder, "lastDisplayFrame.bin");
		if (displayFrameFile.exists()) {
			importedDisplayFrame = ByteBufferTools.allocateDirectFromFile(displayFrameFile);
			importedDisplayFrame.order(ByteOrder.nativeOrder());
		} else {
			LogSettings.printLn("file not found: " + displayFrameFile);
		}
	}

	/**
	 * Holds the frame's lock while writing and releases it in finally even if writing fails. With
	 * no frame, any earlier file is deleted.
	 */
	public void exportAllBuffers(File rootFolder) {
		if (!rootFolder.exists()) {
			rootFolder.mkdirs();
		}
		File displayFrameFile = new File(rootFolder, "lastDisplayFrame.bin");

		try {
			lastFrameVisualization.lockFrame();
			ByteBuffer displayFrame = lastFrameVisualization.getFrame();
			if (displayFrame != null) {
				ByteBufferTools.writeToFile(displayFrameFile, displayFrame, false);
			} else {
				displayFrameFile.delete();
			}
		} finally {
			lastFrameVisualization.unlockFrame();
		}
	}

	/**
	 * Saves only the frame currently held by the visualization lock, and deletes an earlier file
	 * when no frame is held.
	 */
	public void exportVisualizationDataWithInfo(File dstFolder) {
		dstFolder.mkdirs();

		File displayFrameFile = new File(dstFolder, "displayFrame#locked.bin");

		if (frameVisualizationLocked.getFrame() != null) {
			ByteBufferTools.writeToFile(displayFrameFile, frameVisualizationLocked.getFrame(), false);
		} else {
			displayFrameFile.delete();
		}
	}

	/**
	 * Coder management
	 */
	public void resetAllCoders() {
		// 31 has the five low bits set, the masks that resetCoder produces for inputs 0 to 4.
		getDataProvider().resetCoder(31);
	}

	/**
	 * Input index n becomes the single-bit mask 1 << n; for example, input 3 gives 8. Indexes
	 * outside 0 to 4 throw.
	 */
	public boolean resetCoder(int _inputId) {
		int inputId;
		switch (_inputId) {
		case 0:
			inputId = 1;
			break;
		case 1:
			inputId = 2;
			break;
		case 2:
			inputId = 4;
			break;
		case 3:
			inputId = 8;
			break;
		case 4:
			inputId = 16;
			break;
		default:
			throw new HALInvalidValueException("InputId invalid <" + _inputId + ">!");
		}
		return getDataProvider().resetCoder(inputId);
	}

	public boolean incrementCoderValue(int inputId, int value) {
		return getDataProvider().incrementCoderValue(inputId, value);
	}

	public boolean decrementCoderValue(int inputId, int value) {
		return getDataProvider().decrementCoderValue(inputId, value);
	}

	/**
	 * The caller's array is reused only when its length equals getCountOfCoderMax; otherwise a new
	 * array is returned, so callers must use the result.
	 */
	public int[] getCoderValues(int[] coder) {
		final int countOfCoderMax = getProperties().getCountOfCoderMax();
		coderValueBB.rewind();

		if (!getDataProvider().getCoderValues(coderValueBB)) {
			throw new HALInternalException("Failed to get coder values !");
		}

		// A fresh IntBuffer view starts at index 0 and reads the ints the provider has just
		// written, in native order.
		IntBuffer bb = coderValueBB.asIntBuffer();

		/*
		 * Init coder array
		 */
		if (coder == null || coder.length != countOfCoderMax) {
			coder = new int[countOfCoderMax];
		}

		bb.get(coder);
		return coder;
	}

	/**
	 * Reads every coder to return one value; an index outside the coder count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getCoderValue(int inputId) {
		int[] coder = getCoderValues(null);
		return coder[inputId];
	}

	public void setCoderValue(int inputId, int value) {
		if (coderValues == null) {
			coderValues = new int[getProperties().getCountOfCoderMax()];
		}

		coderValueBB.rewind();
		IntBuffer bb = coderValueBB.asIntBuffer();

		Arrays.fill(coderValues, 0);
		coderValues[inputId] = value;
		bb.put(coderValues);

		// Every other coder is zeroed in the buffer, and the flags 1 << inputId tell the provider
		// to apply only this one; for example, inputId 2 gives flags 4.
		int flags = 1 << inputId;
		if (!getDataProvider().setCoderValues(coderValueBB, flags)) {
			throw new HALInternalException("Failed to set coder values !");
		}
	}

	public void setCoderValues(int[] coders) {
		if (coders == null || coders.length != getProperties().getCountOfCoderMax()) {
			throw new HALInternalException("Failed to set coder values (Invalid array size)!");
		}
		coderValueBB.rewind();

		IntBuffer bb = coderValueBB.asIntBuffer();
		bb.put(coders);

		// Flags 31 apply the five low-bit coders in one call.
		if (!getDataProvider().setCoderValues(coderValueBB, 31)) {
			throw new HALInternalException("Failed to set coder values !");
		}
	}

	/*
	 * Hardware monitoring
	 */
	private boolean isHardwareMonitoringEnabled = false;
	private Process dpHwMonitoringApp = null;

	public void startHardwareMonitoring(File logDirectory, int refreshPeriod) {
		if (isHardwareMonitoringEnabled) {
			throw new RuntimeException("Hw Monitoring already launched! ");
		}

		String logfile;
		// With a log directory, the file name carries the start time and the period; for example,
		// a 500 ms period ends in _period_500ms.csv. A null directory passes a null log file.
		if (logDirectory != null) {
			DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy.MM.dd-HH.mm.ss");
			LocalDateTime now = LocalDateTime.now();

			String name = "hw_probe_monitoring_" + dtf.format(now) + "_period_" + refreshPeriod + "ms.csv";
			logfile = new File(logDirectory, name).getAbsolutePath();
		} else {
			logfile = null;
		}
		if (!getHCMSystem().startProbeMonitoring(logfile, 1000)) {
			throw new RuntimeException("Fail to launch hw monitoring! ");
		}
		/*
		 * Launch DP Hardware Monitoring graph
		 */
		try {
			// The graph application receives this JVM's process id as its only argument. A failure
			// to launch it is only printed, and monitoring still counts as running.
			dpHwMonitoringApp = launchProcess("DPHwMonitoringWPF.exe", new String[] { getPid() + "" });
		} catch (java.lang.Throwable t) {
			t.printStackTrace();
		}
		isHardwareMonitoringEnabled = true;
	}

	/**
	 * Uses ProcessHandle when the static lookup found it, and the runtime MXBean name otherwise.
	 */
	private static long getPid() {
		return java9 ? getPid_Java9() : getPid_Java8();
	}

	/**
	 * Takes the text before '@' in the runtime name; for example, 1234@host gives 1234.
	 */
	private static long getPid_Java8() {
		String vmName = ManagementFactory.getRuntimeMXBean().getName();
		int p = vmName.indexOf("@");
		String pid = vmName.substring(0, p);
		return Long.valueOf(pid);
	}

	private static long getPid_Java9() {
		try {
			// current is static, so the receiver argument is ignored; pid returns a boxed long.
			Object processHandleInstance = currentMethod.invoke(processHandleClass);
			Object pidObject = pidMethod.invoke(processHandleInstance);
			long pid = (Long) pidObject;
			return pid;
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isHardwareMonitoringRunning() {
		return isHardwareMonitoringEnabled;
	}

	public void stopHardwareMonitoring() {
		if (!isHardwareMonitoringEnabled) {
			throw new RuntimeException("Hw Monitoring is not launched! ");
		}
		// The probe monitor must stop first. If that fails, the method throws and leaves the graph
		// application running and the flag set.
		if (!getHCMSystem().stopProbeMonitoring()) {
			throw new RuntimeException("Fail to stop hw monitoring! ");
		}

		if (dpHwMonitoringApp != null) {
			try {
				// The graph application is asked to end through taskkill by pid, then given one
				// second before it is destroyed forcibly. Failures in each step are only printed.
				long pid = getProcessID(dpHwMonitoringApp);
				Runtime.getRuntime().exec(System.getenv("systemroot") + "\\system32\\taskkill /pid " + pid);
			} catch (java.lang.Throwable t) {
				t.printStackTrace();
			}
			try {
				if (!dpHwMonitoringApp.waitFor(1000, TimeUnit.MILLISECONDS)) {
					dpHwMonitoringApp.destroyForcibly();
				}
			} catch (java.lang.Throwable t) {
				t.printStackTrace();
			}
			dpHwMonitoringApp = null;
		}
		isHardwareMonitoringEnabled = false;
	}

	/**
	 * Reads the private handle field of the Windows Process implementations reflectively and asks
	 * Kernel32 for the matching id; other implementations or any failure yield -1.
	 */
	private static long getProcessID(Process p) {
		long result = -1;
		try {
			// for windows
			if (p.getClass().getName().equals("java.lang.Win32Process") || p.getClass().getName().equals("java.lang.ProcessImpl")) {
				Field f = p.getClass().getDeclaredField("handle");
				f.setAccessible(true);
				long handl = f.getLong(p);

				Kernel32 kernel = Kernel32.INSTANCE;
				WinNT.HANDLE hand = new WinNT.HANDLE();
				hand.setPointer(Pointer.createConstant(handl));
				result = kernel.GetProcessId(hand);

				f.setAccessible(false);
			}
		} catch (Exception ex) {
			result = -1;
		}
		return result;
	}

	/*
	 * Hardware monitoring : HM_StreamLossless.log file recording
	 */
	private volatile File hardwarePerformanceMonitoringLogDirectory = null;
	/**
	 * The volatile directory field above doubles as the run flag.
	 * stopHardwarePerformanceMonitoring sets it to null and joins this thread, which checks the
	 * flag after each sleep.
	 */
	private Thread thHardwarePerformanceMonitoring = null;

	public void startHardwarePerformanceMonitoring(File logDirectory, int refreshPeriod) {
		if (isHardwarePerformanceMonitoringRunning()) {
			throw new HALException("Monitoring already enabled");
		}
		// Needs an open session, because the thread polls the provider's stream monitor.
		if (!isFirmwareOpened()) {
			throw new HALException("Session not opened; can not start monitoring.");
		}

		hardwarePerformanceMonitoringLogDirectory = logDirectory;
		if (
			!hardwarePerformanceMonitoringLogDirectory.exists() && 
			!hardwarePerformanceMonitoringLogDirectory.mkdirs()) {
			throw new HALInternalException("Can not create log dir");
		}

		thHardwarePerformanceMonitoring = new Thread(new Runnable() {

			@Override
			public void run() {
				DecimalFormat df = new DecimalFormat("0.#####");
				df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
				StringBuilder sb = new StringBuilder();

				// Holds six little-endian floats, one for each column named in the header line
				// written below.
				ByteBuffer bbMonitorStreamStat = ByteBuffer.allocateDirect(4/* sizeof(float) */ * 6);
				bbMonitorStreamStat.order(ByteOrder.LITTLE_ENDIAN);

				FloatBuffer fbMonitorStreamStat = bbMonitorStreamStat.asFloatBuffer();

				File losslessLog = new File(hardwarePerformanceMonitoringLogDirectory, "HM_StreamLossless.log");
				try (FileWriter fwLossless = new FileWriter(losslessLog, false)) {

					fwLossless.write("Stream lossless monitoring\n");
					fwLossless.write("Average throughput since acquisition start (KiB/s);");
					fwLossless.write("Average throughput since last monitoring (KiB/s);");
					fwLossless.write("Peak throughput since acquisition start (KiB/s);");
					fwLossless.write("Peak throughput since last monitoring (KiB/s);");
					fwLossless.write(
							"Percentage of firmware buffer usage since acquisition start (%);");
					fwLossless.write(
							"Percentage of firmware buffer usage since last monitoring (%)");
					fwLossless.write("\n");

					// Each cycle sleeps refreshPeriod ms and checks the flag again, then appends
					// one semicolon-separated row and flushes it. A stop may wait up to one period
					// for the thread to finish.
					while (hardwarePerformanceMonitoringLogDirectory != null) {
						try {
							Thread.sleep(refreshPeriod);
						} catch (InterruptedException e) {
							throw new RuntimeException(e);
						}
						if (hardwarePerformanceMonitoringLogDirectory == null) {
							return;
						}

						// ---- STREAM (LOSSLESS)
						getDataProvider().monitorStream(fbMonitorStreamStat);
						fbMonitorStreamStat.rewind();

						sb.append(df.format(fbMonitorStreamStat.get()));
						sb.append(";");
						sb.append(df.format(fbMonitorStreamStat.get()));
						sb.append(";");
						sb.append(df.format(fbMonitorStreamStat.get()));
						sb.append(";");
						sb.append(df.format(fbMonitorStreamStat.get()));
						sb.append(";");
						sb.append(df.format(fbMonitorStreamStat.get()));
						sb.append(";");
						sb.append(df.format(fbMonitorStreamStat.get()));
						sb.append(";");
						sb.append("\n");

						fwLossless.write(sb.toString());
						sb.setLength(0);

						fwLossless.flush();
					}
				} catch (IOException ex) {
					throw new RuntimeException(ex);
				}
			}
		}, "HAL Hardware Monitoring");
		thHardwarePerformanceMonitoring.start();
	}

	public boolean isHardwarePerformanceMonitoringRunning() {
		return hardwarePerformanceMonitoringLogDirectory != null;
	}

	public void stopHardwarePerformanceMonitoring() {
		if (!isHardwarePerformanceMonitoringRunning()) {
			throw new HALException("Monitoring not enabled");
		}

		// Clearing the directory ends the loop, and join waits for the current sleep and row to
		// complete.
		hardwarePerformanceMonitoringLogDirectory = null;

		if (thHardwarePerformanceMonitoring != null) {
			try {
				thHardwarePerformanceMonitoring.join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			thHardwarePerformanceMonitoring = null;
		}
	}

	/**
	 * Data-entry access is delegated to the frame services object and does not depend on
	 * acquisition state.
	 */
	public IFrameAccess openDataEntry(IImpactDataEntry impactDataEntry, IGeneralPlatformProperties platformProperties)
			throws IOException {
		return frameServices.openDataEntry(impactDataEntry, platformProperties);
	}

	public IHAL.IMergeResult mergeDataEntries(IImpactDataEntry dstDataFile,
			Iterable<IHAL.IMergeInput> mergeInput, IGeneralPlatformProperties platformProperties) throws IOException {
		return frameServices.mergeDataEntries(dstDataFile, mergeInput, platformProperties);
	}

	public boolean generateNewDataEntries(IImpactDataEntry impactDataEntry, Set<Integer> frameList,
			IGeneralPlatformProperties platformProperties)
			throws IOException {
		return frameServices.generateNewDataEntries(impactDataEntry, frameList, platformProperties);
	}

	/**
	 * Only salvo and data pairs with peak or echo peak data get a file, and existing temp files
	 * are truncated by opening them for writing. The cached buffers are dropped so they are
	 * reallocated with the new shot counts.
	 */
	private void buildPeakRecordingFiles(IFrameInfo frameInfo) {
		for (int salvoId : frameInfo.getSalvoIds()) {
			for (int dataId : frameInfo.getDataIds(salvoId)) {
				if (!frameInfo.hasPeakData(salvoId, dataId) && !frameInfo.hasPeakEchoData(salvoId, dataId)) {
					continue;
				}

				File peakRecordingFile = new File(getTmpRootFile(), "data_peaks_" + salvoId + "_" + dataId + ".bin");
				try {
					if (peakRecordingFile.exists()) {
						/*
						 * Create a dummy FileOutputStream to delete the file
						 * content
						 */
						new FileOutputStream(peakRecordingFile).close();
					} else {
						peakRecordingFile.createNewFile();
					}
					peakRecordingFileMap.put(new MapKey2<>(salvoId, dataId), peakRecordingFile);
					peakRecordingBufferMap.clear();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Until stopPeakRecording, peak writes keep one open stream per file.
	 */
	public void startPeakRecording() {
		peakRecordingFileOutputStreamMap = new HashMap<>();
	}

	/*
	 * Try to close all possible FileOutputStream. throw an exception if at
	 * least one stream couldn't be closed.
	 */
	public void stopPeakRecording() {
		List<IOException> ioExceptions = new ArrayList<>();
		for (Map.Entry<File, FileOutputStream> entry : peakRecordingFileOutputStreamMap.entrySet()) {
			try {
				entry.getValue().close();
			} catch (IOException e) {
				LogSettings.printLn(
						String.format("Failed to close peak recording file: %s", entry.getKey().getAbsolutePath()), e);
				ioExceptions.add(e);
			}
		}
		// The map is reset even when a close failed; every stream is tried, and then the first
		// failure is rethrown.
		peakRecordingFileOutputStreamMap = null;
		if (!ioExceptions.isEmpty()) {
			throw new RuntimeException(ioExceptions.get(0));
		}
	}

	/**
	 * Returns null when caching is off, which makes writePeakRecording open and close the file
	 * itself.
	 */
	private FileOutputStream getPeakRecordingFileOutputStream(File peakRecordingFile) {
		FileOutputStream stream = null;
		if (peakRecordingFileOutputStreamMap != null) {
			stream = peakRecordingFileOutputStreamMap.get(peakRecordingFile);
			if (stream == null) {
				try {
					stream = new FileOutputStream(peakRecordingFile, true);
				} catch (FileNotFoundException e) {
					throw new RuntimeException(e);
				}
				peakRecordingFileOutputStreamMap.put(peakRecordingFile, stream);
			}
		}
		return stream;
	}

	/**
	 * For each salvo and data id with peaks, appends one record of shotCount float pairs, time
	 * then value, in native order; invalid shots write positive infinity and zero. Echo peak data
	 * come as one block per salvo and data id, plain peak data as one block per shot.
	 */
	private void writePeakRecording(IFrameInfo frameInfo, IFrameExtractor frameExtractor, int frameId, IFrame frame) {
		for (int salvoId : frameInfo.getSalvoIds()) {
			for (int dataId : frameInfo.getDataIds(salvoId)) {
				if (frameInfo.hasPeakEchoData(salvoId, dataId)) {
					int shotCount = frameInfo.getShotCount(salvoId);

					ByteBuffer peaks = peakRecordingBufferMap.computeIfAbsent(new MapKey2<>(salvoId, dataId),
							(k) -> ByteBuffer.allocate(2 * 4/* sizeof(float) */ * shotCount).order(ByteOrder.nativeOrder()));

					long dataAddress = frameInfo.getPeakEchoDataAddress(frameId, salvoId, dataId);
					int dataSize = frameInfo.getPeakEchoDataSize(frameId, salvoId, dataId);
					ByteBuffer dataBuffer = frame.getBufferView(dataAddress, dataSize);
					IFrameExtractor.IEchoData data = frameExtractor.extractPeakEchoData(dataBuffer, salvoId, dataId);

					final double digitFrequency = getSettingsGenerator().getAcquisitionInformation()
							.getSalvoAcquisitonInformation(salvoId).getSamplingFrequency();
					final IGate gate = getSettingsGenerator().getAcquisitionInformation()
							.getSalvoAcquisitonInformation(salvoId).getGate(dataId);

					peaks.clear();
					for (int shotIndex : MathUtil.count(shotCount)) {
						if (data.isValid(shotIndex)) {
							// Time is the gate start plus the sample index divided by the sampling
							// frequency; for example, a start of 10 with index 200 at frequency
							// 100 gives 12.
							final float time = (float) (gate.getStart(shotIndex) + data.getSampleIndex(shotIndex) / digitFrequency);
							peaks.putFloat(time);
							final float value = data.getValue(shotIndex);
							peaks.putFloat(value);
						} else {
							peaks.putFloat(Float.POSITIVE_INFINITY);
							peaks.putFloat(0);
						}
					}
					// flip limits the write to the 8 bytes per shot just filled.
					peaks.flip();

					File peakRecordingFile = peakRecordingFileMap.get(new MapKey2<>(salvoId, dataId));
					FileOutputStream cachedStream = getPeakRecordingFileOutputStream(peakRecordingFile);
					if (cachedStream != null) {
						try {
							cachedStream.getChannel().write(peaks);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					} else {
						try (FileOutputStream stream = new FileOutputStream(peakRecordingFile, true)) {
							stream.getChannel().write(peaks);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}
				} else if (frameInfo.hasPeakData(salvoId, dataId)) {
					int shotCount = frameInfo.getShotCount(salvoId);

					ByteBuffer peaks = peakRecordingBufferMap.computeIfAbsent(new MapKey2<>(salvoId, dataId),
							(k) -> ByteBuffer.allocate(2 * 4/* sizeof(float) */ * shotCount).order(ByteOrder.nativeOrder()));

					final double digitFrequency = getSettingsGenerator().getAcquisitionInformation()
							.getSalvoAcquisitonInformation(salvoId).getSamplingFrequency();
					final IGate gate = getSettingsGenerator().getAcquisitionInformation()
							.getSalvoAcquisitonInformation(salvoId).getGate(dataId);

					peaks.clear();
					for (int shotIndex : MathUtil.count(shotCount)) {
						long dataAddress = frameInfo.getPeakDataAddress(frameId, salvoId, dataId, shotIndex);
						int dataSize = frameInfo.getPeakDataSize(frameId, salvoId, dataId, shotIndex);

						ByteBuffer dataBuffer = frame.getBufferView(dataAddress, dataSize);
						IFrameExtractor.IPeakData data = frameExtractor.extractPeakData(dataBuffer, salvoId, dataId, shotIndex);
						if (data.isValid()) {
							final float time = (float) (gate.getStart(shotIndex) + data.getSampleIndex() / digitFrequency);
							peaks.putFloat(time);
							final float value = data.getValue();
							peaks.putFloat(value);
						} else {
							peaks.putFloat(Float.POSITIVE_INFINITY);
							peaks.putFloat(0);
						}
					}
					peaks.flip();

					File peakRecordingFile = peakRecordingFileMap.get(new MapKey2<>(salvoId, dataId));
					FileOutputStream cachedStream = getPeakRecordingFileOutputStream(peakRecordingFile);
					if (cachedStream != null) {
						try {
							cachedStream.getChannel().write(peaks);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					} else {
						try (FileOutputStream stream = new FileOutputStream(peakRecordingFile, true)) {
							stream.getChannel().write(peaks);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}
				}
			}
		}
	}

	/**
	 * Entries with per-shot or echo peak data are converted and deleted here, as both are recorded.
	 */
	private void finalizePeakRecording(IFrameInfo frameInfo, IImpactDataEntry acquisitionFile) {
		for (int salvoId : frameInfo.getSalvoIds()) {
			for (int dataId : frameInfo.getDataIds(salvoId)) {
				if (frameInfo.hasPeakData(salvoId, dataId) || frameInfo.hasPeakEchoData(salvoId, dataId)) {
					int shotCount = frameInfo.getShotCount(salvoId);
					File peakRecordingFile = peakRecordingFileMap.get(new MapKey2<>(salvoId, dataId));

					try (WritableByteChannel channel = acquisitionFile.getDataPeaksEntry(salvoId, dataId)
							.createBinary(); FileInputStream inStream = new FileInputStream(peakRecordingFile)) {
						final long size = inStream.getChannel().size();
						// Frame count is the temp file size divided by 8 bytes per shot; for
						// example, 64 shots and 51200 bytes give 100 frames. A trailing partial
						// record is not copied.
						final int frameCount = (int) (size / (2 * 4/* sizeof(float) */ * shotCount));

						final int BLOCK_INT_COUNT = 5;
						// Large enough for either the 20-byte header of five 4-byte fields or one
						// frame record; with one shot a record is only 8 bytes, so the header
						// decides the size.
						ByteBuffer buffer = ByteBuffer.allocate(Math.max(BLOCK_INT_COUNT * 4 /* sizeof(float|int) */, 2 * 4 * shotCount));

						buffer.order(ByteOrder.nativeOrder());

						final float minValue;
						final float maxValue;
						final float refValue;

						// More than one shot selects the PA sum amplitude range, and a single shot
						// selects the conv amplitude range.
						if (shotCount > 1) {
							minValue = (float) getFirmwareProperties().asFwStandardProperties().getPASumAmplitudeMinValue();
							maxValue = (float) getFirmwareProperties().asFwStandardProperties().getPASumAmplitudeMaxValue();
							refValue = (float) getFirmwareProperties().asFwStandardProperties().getPASumAmplitudeRefValue();
						} else {
							minValue = (float) getFirmwareProperties().asFwGenericProperties().getConvAmplitudeMinValue();
							maxValue = (float) getFirmwareProperties().asFwGenericProperties().getConvAmplitudeMaxValue();
							refValue = (float) getFirmwareProperties().asFwGenericProperties().getConvAmplitudeRefValue();
						}

						// The header holds the frame count, the shot count, then the min, max and
						// reference values, in native byte order.
						buffer.clear();
						buffer.putInt(frameCount);
						buffer.putInt(shotCount);
						buffer.putFloat(minValue);
						buffer.putFloat(maxValue);
						buffer.putFloat(refValue);

						buffer.flip();
						channel.write(buffer);

						// Copies the peaks into the data entry one frame record at a time.
						for (int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
							buffer.clear();
							buffer.limit(8/* sizeof(float)*2 */ * shotCount);
							inStream.getChannel().read(buffer);
							buffer.flip();
							channel.write(buffer);

						}
					} catch (IOException e) {
						throw new RuntimeException(e);
					}

					// The temp file is deleted after its copy, and the buffers are cleared once
					// all entries are done.
					peakRecordingFile.delete();
				}
			}
		}
		peakRecordingBufferMap.clear();
	}

	@Override
	public IFullSettingsData getCurrentSettings() {
		return currentFirwmareSupport.getSettingsGenerator().getCurrentSettings();
	}

	/**
	 * Allocates through native code; the second argument is true outside emulation.
	 */
	@Override
	public ByteBuffer allocateBuffer(int capacity) {
		return NativeMethods.BufferAllocate(capacity, !this.useEmulation);
	}

	@Override
	public void fillBuffer(ByteBuffer buffer, byte value) {
		if (!NativeMethods.fillBuffer(buffer, value)) {
			throw new HALInternalException("Failed to fill buffer!");
		}
	}

	@Override
	public void releaseBuffer(ByteBuffer buffer) {
		NativeMethods.BufferRelease(buffer);
	}

	public void configureAutoStopCondition(IAutoStopCondition autoStopCondition) {
		this.autoStopCondition = autoStopCondition;
	}

	public void clearAutoStopCondition() {
		this.autoStopCondition = null;
	}

	@Override
	public void updateSettingsMapping() {
		// Refreshes the hardware calibration and remaps the selected firmware's settings. When a
		// session is open, it reapplies the current settings through configure, which also bumps
		// the major id and clears the auto-stop condition.
		if (!hardwareCalibrationManager.refresh()) {
			throw new HALInternalException("Fail to update hardware calibration");
		}
		if (currentFirwmareSupport != null) {
			this.currentFirwmareSupport.getSettingsGenerator().updateSettingsMapping();
			/*
			 * Reapply the current settings
			 */
			if (isFirmwareOpened()) {
				configure(getCurrentSettings());
			}
		}
	}

	public IPlatformConnection getPlatformConnnection() {
		return null;
	}

	@Override
	public double getSettingMaxValue(String name) {
		return currentFirwmareSupport.getSettingsGenerator().getSettingMaxValue(name);
	}

	@Override
	public double getSettingMinValue(String name) {
		return currentFirwmareSupport.getSettingsGenerator().getSettingMinValue(name);
	}

	@Override
	public boolean settingExists(String name) {
		return currentFirwmareSupport.getSettingsGenerator().settingExists(name);
	}

	public IPerformanceData getPerformanceData() {
		return performanceData;
	}

	public ICalibrationManager getCalibrationManager() {
		return calibrationManager;
	}

	public void generateNativeCrash() {
		NativeMethods.generateNativeCrash();
	}

	@Override
	public final void checkFullSettingConfiguration(IFullSettingsData data) throws HALSettingsGeneratorDataInvalidException {
		currentFirwmareSupport.getSettingsGenerator().checkFullSettingConfiguration(data);
	}

	@Override
	public final void checkPartialSettingConfiguration(IFullSettingsData data,
			IPartialSettingsGeneratorData dataPartial) throws HALSettingsGeneratorDataInvalidException {
		currentFirwmareSupport.getSettingsGenerator().checkPartialSettingConfiguration(data, dataPartial);
	}

	@Override
	public final void checkPartialSettingConfiguration(IFullSettingsData data,
			List<? extends IPartialSettingsGeneratorData> dataPartialList)
			throws HALSettingsGeneratorDataInvalidException {
		currentFirwmareSupport.getSettingsGenerator().checkPartialSettingConfiguration(data, dataPartialList);
	}
}
