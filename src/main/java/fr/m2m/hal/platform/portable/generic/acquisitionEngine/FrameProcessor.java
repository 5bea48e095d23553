package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.PerformanceData;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.tools.HighPerformanceDataProcessing;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns a firmware frame into a software frame through the processing library, with the context of
 * the settings ids the frame carries. Frames whose ids have no context are returned unprocessed.
 */
public class FrameProcessor {

    private final IFrameGeneratorPool frameGeneratorPool;
    // Key: settings major id << 16 | minor id
    private final Map<Integer, Long> contexts = new ConcurrentHashMap<>();
    private volatile EnumFirmwareCategory firmwareCategory;

    public FrameProcessor(IFrameGeneratorPool frameGeneratorPool, PerformanceData performanceData,
            IGeneralPlatformProperties platformProperties) {
        this.frameGeneratorPool = frameGeneratorPool;
    }

    public void setFirmwareCategory(EnumFirmwareCategory firmwareCategory) {
        this.firmwareCategory = firmwareCategory;
    }

    private static int key(int majorId, int minorId) {
        return majorId << 16 | (minorId & 0xFFFF);
    }

    /**
     * Creates the context of these ids. Contexts of older major ids are released: the platform
     * drops frames that carry them.
     */
    public void updatePostProcessing(IFullSettingsDataGeneric settings, short settingsMajorId, short settingsMinorId,
            IFirmwareGenericSupport firmwareSupport) {
        final int key = key(settingsMajorId, settingsMinorId);
        if (contexts.containsKey(key)) {
            return;
        }
        contexts.keySet().removeIf(k -> {
            if ((short) (k >> 16) != settingsMajorId) {
                HighPerformanceDataProcessing.HPDP_ReleaseContext(contexts.get(k));
                return true;
            }
            return false;
        });
        final IAcquisitionInformation info = firmwareSupport.getSettingsGenerator().getAcquisitionInformation();
        final EnumFirmwareCategory category = firmwareCategory;
        contexts.put(key, HighPerformanceDataProcessing.HPDP_CreateContext(category == null ? -1 : category.ordinal(),
                settingsMajorId, settingsMinorId, settings.getSalvoes().size(), info.getFrameFwSize(), info.getFrameSwSize()));
    }

    public void clearContextSettings() {
        contexts.values().forEach(HighPerformanceDataProcessing::HPDP_ReleaseContext);
        contexts.clear();
    }

    /**
     * The software frame, in a new pool frame, or the frame itself when its ids have no context.
     * The caller keeps owning the frame given.
     */
    public ByteBuffer processFrame(ByteBuffer frame) throws HALOutOfMemoryException, InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        final IHeaderCharacteristics header = FrameCharacterizer.characterizeHeader(frame);
        final Long context = contexts.get(key(header.getSettingsMajorId(), header.getSettingsMinorId()));
        if (context == null) {
            return frame;
        }
        final ByteBuffer result = frameGeneratorPool.getNewFrame();
        if (!HighPerformanceDataProcessing.HPDP_ProcessFrame(context, frame, result)) {
            frameGeneratorPool.setFrameAsAvailable(result);
            throw new HALInternalException("Fail to process frame #" + header.getFrameId());
        }
        return result;
    }

    /**
     * One HPDP_ file per context, named after the processor and the settings ids.
     */
    public void exportContext(String rootDir, String name) {
        new File(rootDir).mkdirs();
        contexts.forEach((key, context) -> {
            final File file = new File(rootDir, "HPDP_" + name + "_" + (short) (key >> 16) + "." + (short) (int) key + ".txt");
            if (!HighPerformanceDataProcessing.HPDP_ExportContext(context, file.getPath())) {
                LogSettings.printLn("Fail to export HPDP context <" + file + ">");
            }
        });
    }
}
