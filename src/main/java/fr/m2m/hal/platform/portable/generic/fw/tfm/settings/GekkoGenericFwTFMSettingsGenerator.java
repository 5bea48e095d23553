/*
 * Turns TFM and classic salvo settings into firmware parameter writes through the setter and
 * builds a direct byte buffer of firmware TOF tables, one block per TFM salvo. configure wraps
 * boosted TFM salvoes in an emission decimator, checks the FMC rules, then hands the result to the
 * base generator; the configureSalvoes override walks the salvoes in order, passing a
 * TimeslotCursor of timeslot and TOF offsets from one salvo to the next. updateSettings sends the
 * setter buffer together with tfmTOF to the data provider. exportSettings and its helpers read
 * each TFM salvo's block back out of tfmTOF, so they rely on configureSalvoes having filled it.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.cea.impact.core.utils.io.ByteBufferTools;
import fr.cea.impact.core.utils.maths.MathUtil;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALExportSettingsException;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.tfm.settings.decimation.FullSettingsDataGenericSalvoAgregator;
import fr.m2m.hal.fw.tfm.settings.decimation.SalvoTFMEmissionDecimator;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.fw.tools.tfm.ITFMDigitalGains;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.AGekkoGenericFwTFMTools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.ITFMAreaPropertiesInternal;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.implementations.FIRDefault;
import fr.m2m.hal.settings.data.implementations.SalvoTFM;
import fr.m2m.hal.settings.data.implementations.TimeslotTFM;
import fr.m2m.hal.settings.data.implementations.TransducerEmission;
import fr.m2m.hal.settings.data.implementations.TransducerReception;
import fr.m2m.hal.settings.data.implementations.agregator.FullSettingsDataGenericAgregator;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.EFIRMode;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoInvalid;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.ITimeslotTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGates;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.tools.SettingsGeneratorDataTools;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class GekkoGenericFwTFMSettingsGenerator<
    SettingsBufferWriter extends IGenericFwTFMSettingsBufferWriter, PlatformProperties extends IPlatformProperties>
    extends GekkoGenericFwGenericSettingsGenerator<SettingsBufferWriter, IGekkoFwTFMProperties, PlatformProperties> {

  /**
   * TFM helpers for converting and exporting TOF tables and for computing TFM digital gains;
   * exposed to subclasses through getFwTFMTools.
   */
  private final IFwTFMTools fwTools;
  /**
   * Null until configureSalvoes allocates it. The firmware TOF blocks of the TFM salvoes sit back
   * to back, in salvo order, each fwTFMTofSizePerSalvo bytes. Each put in configureTFMSalvo
   * advances the position, and the export helpers move the position again.
   */
  private ByteBuffer tfmTOF = null;

  public GekkoGenericFwTFMSettingsGenerator(
      PlatformProperties platformProperties,
      IGekkoFwTFMProperties fwProperties,
      ISettingsAjuster settingsAjuster,
      IPlatformTools tools,
      IFwTFMTools fwTools,
      IDataProvider dataProvider,
      IAcquisitionInformationGenerator acquisitionInformationGenerator,
      SettingsBufferWriter settingsBufferWriter,
      ICalibrationManager calibrationManager,
      IFIRComputer firComputer) {
    super(
        acquisitionInformationGenerator,
        settingsBufferWriter,
        fwProperties,
        platformProperties,
        settingsAjuster,
        tools,
        dataProvider,
        calibrationManager,
        firComputer);
    this.fwTools = fwTools;
  }

  protected IFwTFMTools getFwTFMTools() {
    return fwTools;
  }

  /**
   * Returned as is by getMaxGateResolutions.
   */
  private static int[] maxGateResolutions = {65536, 2048};

  @Override
  protected int[] getMaxGateResolutions() {
    return maxGateResolutions;
  }

  /**
   * Stamps the settings id into the setter buffer, then hands the whole setter buffer and the
   * whole TOF buffer to the data provider. Lengths come from capacity, not from position or limit,
   * so the export helpers moving tfmTOF's position has no effect here. A null tfmTOF is sent with
   * length 0.
   */
  @Override
  public void updateSettings(short currentSettingsMajorId, short currentSettingsMinorId) {

    // Update data to recompute the settings

    getSetter()
        .set_staticParam_settings_id(currentSettingsMajorId, currentSettingsMinorId);
    getDataProvider()
        .updateSettings(
            getSetter().getBuff(),
            0,
            getSetter().getBuff().capacity(),
            tfmTOF,
            0,
            tfmTOF != null ? tfmTOF.capacity() : 0);
  }

  /**
   * Casts to IFullSettingsDataGeneric, so other implementations throw ClassCastException. It
   * applies the same decimation as configure, so the information matches what configure would
   * program.
   */
  @Override
  public IAcquisitionInformationEx getAcquisitionInformation(
      IFullSettingsData fullSettingsGeneratorData) {
    return getAcquisitionInformationGenerator()
        .getAcquisitionInformation(
            createSettingsWithEmissionDecimator((IFullSettingsDataGeneric) fullSettingsGeneratorData));
  }

  /**
   * Overlays one partial settings object on the current settings through an aggregator. No
   * emission decimation is applied on this path.
   */
  @Override
  public IAcquisitionInformation getAcquisitionInformation(
      IPartialSettingsGeneratorData partialSettingsGeneratorData) {
    FullSettingsDataGenericAgregator agregator =
        new FullSettingsDataGenericAgregator(getCurrentSettings());
    agregator.setPartialSettings(partialSettingsGeneratorData);
    return getAcquisitionInformationGenerator().getAcquisitionInformation(agregator);
  }

  /**
   * Applies each partial settings object to the same aggregator in list order. With an empty list,
   * the aggregator holds only the current settings.
   */
  @Override
  public IAcquisitionInformation getAcquisitionInformation(
      List<? extends IPartialSettingsGeneratorData> partialSettingsGeneratorDataList) {
    FullSettingsDataGenericAgregator agregator =
        new FullSettingsDataGenericAgregator(getCurrentSettings());
    for (IPartialSettingsGeneratorData partialSettingsGeneratorData :
        partialSettingsGeneratorDataList) {
      agregator.setPartialSettings(partialSettingsGeneratorData);
    }
    return getAcquisitionInformationGenerator().getAcquisitionInformation(agregator);
  }

  /**
   * Goes through the full-settings overload, so the current settings are decimated before the
   * information is computed.
   */
  @Override
  public IAcquisitionInformationEx getAcquisitionInformation() {
    return getAcquisitionInformation(getCurrentSettings());
  }

  /**
   * Builds a new salvo list in the original order. Only TFM salvoes with boost enabled are wrapped
   * in a SalvoTFMEmissionDecimator; TFM salvoes without boost, classic salvoes and invalid salvoes
   * are added as they are. The result is an aggregator over the original data that uses this new
   * list.
   */
  public static IFullSettingsDataGeneric createSettingsWithEmissionDecimator(
      IFullSettingsDataGeneric fullData) {
    IFullSettingsDataGeneric data = fullData;

    List<ISalvoBase> salvoes = new ArrayList<>();
    for (ISalvoBase aSalvo : data.getSalvoes()) {
      if (aSalvo instanceof ISalvoTFM) {
        ISalvoTFM salvoTFM = (ISalvoTFM) aSalvo;
        if (salvoTFM.isBoostEnabled()) {
          salvoes.add(new SalvoTFMEmissionDecimator(salvoTFM, 4));
        } else {
          salvoes.add(salvoTFM);
        }
      } else if (aSalvo instanceof ISalvo) {
        salvoes.add(aSalvo);
      } else if (aSalvo instanceof ISalvoInvalid) {
        salvoes.add(aSalvo);
      } else {
        // Any other salvo kind makes configure and the full-settings getAcquisitionInformation
        // fail before any setter write.
        throw new HALSettingsGeneratorDataInvalidException("Unknown salvo type");
      }
    }
    return new FullSettingsDataGenericSalvoAgregator(data, salvoes);
  }

  /**
   * The order matters: decimation first, so the FMC check and the base configuration both see the
   * wrapped salvoes; the check comes before super.configure, so rejected settings never reach the
   * setter.
   */
  @Override
  public void configure(IFullSettingsData _fullData) {

    // Build a decimated settings data
    IFullSettingsDataGeneric fullData = createSettingsWithEmissionDecimator((IFullSettingsDataGeneric) _fullData);

    // Check constraints
    checkFMCConstraints(fullData);

    super.configure(fullData);
  }

  /**
   * hasFIR looks at every salvo, but hasFMC looks only at TFM salvoes. It throws when any TFM
   * salvo has FMC enabled and either some salvo has a FIR mode other than FIR_OFF or the list
   * holds two or more salvoes. Example: one TFM salvo with FMC on and FIR off passes; add a
   * classic salvo and the count of 2 throws. An empty list passes.
   */
  protected void checkFMCConstraints(IFullSettingsDataGeneric fullData) {
    boolean hasFMC = false;
    boolean hasFIR = false;

    for (ISalvoBase aSalvo : fullData.getSalvoes()) {
      // Expects getFIR() to return a non-null object for every salvo.
      hasFIR = hasFIR || (aSalvo.getFIR().getFIRMode()!=EFIRMode.FIR_OFF);

      if (aSalvo instanceof ISalvoTFM) {
        ISalvoTFM salvoTFM = (ISalvoTFM) aSalvo;
        hasFMC = hasFMC || salvoTFM.isFMCEnabled();
      }
    }

    if (hasFMC && (hasFIR || fullData.getSalvoes().size() > 1)) {
      throw new HALException(
          "With FMC data block enabled, only one salvo and fir disabled is allowed");
    }
  }

  /**
   * Starting value of the cursor's offsetTofE, and so the emission TOF offset written for the
   * first TFM salvo. The base returns 0; subclasses may override it.
   */
  protected int getBlockTOFOffset() {
    return 0;
  }

  /**
   * Counts the TFM salvoes and writes that count. It allocates a new tfmTOF sized for them, which
   * replaces any earlier buffer, and then configures each salvo in list order, threading the
   * cursor returned by each configurator into the next call.
   */
  @Override
  protected void configureSalvoes(IFullSettingsDataGeneric data) {

    int tfmSalvoCount =
        data.getSalvoes().stream()
            .filter(s -> s instanceof ISalvoTFM)
            .collect(Collectors.toList())
            .size();

    getSetter().set_staticParam_tfm_img_qty(tfmSalvoCount);

    // Bytes per TFM salvo, in two halves. Example: a TOF count max of 1024 and 64 PA channels give
    // 1024*2*64*2 = 262144 bytes; the reception table starts half-way, at 131072.
    int fwTFMTofSizePerSalvo =
        getFwProperties().getTFMTofFwCountMax()
            * 2
            * getPlatormProperties().getCountOfPAChannelMax()
            * 2;
    // With no TFM salvoes this buffer has capacity 0 rather than being null.
    tfmTOF = ByteBuffer.allocateDirect(fwTFMTofSizePerSalvo * tfmSalvoCount);

    // True when at least one classic ISalvo is present. It is passed to both salvo configurators.
    boolean tofdEnabled = !data.getSalvoes().stream().filter(s -> s instanceof ISalvo).collect(Collectors.toList()).isEmpty();

    TimeslotCursor timeslotCursor = new TimeslotCursor();
    // Only offsetTofE is seeded here; the other cursor fields start from what the TimeslotCursor
    // constructor sets.
    timeslotCursor.offsetTofE = getBlockTOFOffset();

    for (int salvoIdx = 0; salvoIdx < data.getSalvoes().size(); salvoIdx++) {

      ISalvoBase salvoBase = data.getSalvoes().get(salvoIdx);

      if (salvoBase instanceof ISalvoTFM) {

        // Configure TFM Salvo
        timeslotCursor =
            configureTFMSalvo(
                (ISalvoTFM) salvoBase,
                salvoIdx,
                timeslotCursor,
                data,
                tofdEnabled);
        // Only TFM salvoes advance the TOF offset here, by one full block. Example: starting at 0
        // with 262144-byte blocks, the second TFM salvo gets offsetTofE 262144 even if a classic
        // salvo sits between them.
        timeslotCursor.offsetTofE += fwTFMTofSizePerSalvo;
      } else if (salvoBase instanceof ISalvo) {
        // Configure classic salvo
        timeslotCursor = configureGenericSalvo((ISalvo) salvoBase, salvoIdx, timeslotCursor, tofdEnabled);
      } else {

        // Reached by any salvo that is neither ISalvoTFM nor ISalvo; the setter may already hold
        // writes from earlier salvoes.
        throw new HALSettingsGeneratorDataInvalidException(
            "Unsupported salvo type ! Must be ISalvoTFM or ISalvo");
      }
    }
  }

  /**
   * Rejects salvoes whose emission or reception transducer is not phased array. It then makes two
   * passes over the timeslots. The first writes per-shot acquisition and channel settings. Between
   * the passes come the salvo-wide FMC, dimension and TOF steps. The second pass writes sequencing
   * and TOF offsets that depend on the cursor values updated in between.
   */
  protected final TimeslotCursor configureTFMSalvo(
      ISalvoTFM salvoTFM,
      int salvoIdx,
      TimeslotCursor inputTimeslotCursor,
      IFullSettingsDataGeneric data,
      boolean tofdEnabled) {

    if (!salvoTFM.getTransducerReception().isPhasedArray()
        || !salvoTFM.getTransducerEmission().isPhasedArray()) {
      throw new HALSettingsGeneratorDataInvalidException(
          "Conventional transducer not supported !");
    }

    // All updates go to this new cursor object, which is returned.
    TimeslotCursor outputTimeslotCursor = new TimeslotCursor(inputTimeslotCursor);

    double pulseWidth = salvoTFM.getTransducerEmission().getPulseWidth();
    double samplingFrequency = salvoTFM.getTransducerReception().getSamplingFrequency();

    // This is a static parameter, so with several TFM salvoes the value from the last one
    // configured stays.
    getSetter().set_staticParam_gl_sampling_pa(samplingFrequency);
    // Timeslot setting indices are an inclusive range. Example: offsetTimeslot 4 and 3 timeslots
    // give indices 4 to 6.
    initializeGain(
        salvoTFM, outputTimeslotCursor.offsetTimeslot, outputTimeslotCursor.offsetTimeslot + salvoTFM.getTimeslotCount() - 1);

    for (int timeslotIdx = 0; timeslotIdx < salvoTFM.getTimeslotCount(); timeslotIdx++) {

      ITimeslotTFM timeslot = salvoTFM.getTimeslot(timeslotIdx);

      int timeslotSettingsIdx = outputTimeslotCursor.offsetTimeslot + timeslotIdx;

      if (isIIRSettingsDynamic()) {
        getSetter().set_staticOrDynamicParam_iir_e(timeslotSettingsIdx, salvoTFM.isIirFilterEnabled());
      }

      getSetter().set_dynamicParam_ftp_mode(timeslotSettingsIdx, true);
      getSetter().set_dynamicParam_ftp_tofd_mode(timeslotSettingsIdx, tofdEnabled);

      // Converts the sampling depth into a digitizer sample count at this salvo's sampling
      // frequency.
      int samplingDepth = tools.computeDigitSampleCount(samplingFrequency, salvoTFM.getSamplingDepth());

      getSetter().set_dynamicParam_sq_digit_depth(timeslotSettingsIdx,samplingDepth);
      getSetter().set_dynamicParam_sq_prf_value(timeslotSettingsIdx, salvoTFM.getPRF());

      getSetter().set_dynamicParam_pa_pipe_delay(
          timeslotSettingsIdx,
          getPAPipeDelay(
              pulseWidth, (IGekkoFwTFMProperties) getFwProperties(), timeslot),
          samplingFrequency);

      set_dynamicParam_pg_pulse_width_pa(timeslotSettingsIdx, pulseWidth);

      // Apply default configuration for emission channel mapping
      for (int realChannel : MathUtil.count(getPlatormProperties().getCountOfPAChannelEmissionMax())) {
        getSetter().set_dynamicParam_pg_activ_ch(timeslotSettingsIdx, realChannel, false);
      }

      // Update with the wanted configuration for emission channel mapping
      for (int channel : timeslot.getEmissionActiveChannels()) {
        int channelMapping = salvoTFM.getTransducerEmission().getChannelMapping(channel);
        getSetter().set_dynamicParam_pg_activ_ch(timeslotSettingsIdx, channelMapping, true);
      }

      // Apply default configuration for reception channel mapping
      for (int realChannel:MathUtil.count(getPlatormProperties().getCountOfPAChannelReceptionMax())){
        getSetter().set_dynamicParam_sum_active_ch(timeslotSettingsIdx,realChannel,false);
      }

      // Update with the wanted configuration for reception channel mapping
      for (int channel : timeslot.getReceptionActiveChannels()) {
        int channelMapping = salvoTFM.getTransducerReception().getChannelMapping(channel);
        getSetter()
            .set_dynamicParam_sum_active_ch(timeslotSettingsIdx, channelMapping, true);
      }

      // The delay is read with the logical index but written at the mapped physical index.
      for (int channelIdx : timeslot.getEmissionActiveChannels()) {
        int realChannelIdx = salvoTFM.getTransducerEmission().getChannelMapping(channelIdx);
        getSetter()
            .set_dynamicParam_loisRetardEmission_pa(
                timeslotSettingsIdx, realChannelIdx, timeslot.getEmissionDelay(channelIdx));
      }

      // The aperture is the number of active reception channels, counted before mapping.
      int aperture = timeslot.getReceptionActiveChannels().size();
      getSetter().set_dynamicParam_sum_aperture(timeslotSettingsIdx, aperture);
    }

    enableFMC(salvoTFM, salvoTFM.isFMCEnabled(), outputTimeslotCursor.offsetTimeslot, outputTimeslotCursor.offsetTimeslot + salvoTFM.getTimeslotCount() - 1);

    setTFMDimensions(salvoTFM, outputTimeslotCursor.offsetTimeslot, outputTimeslotCursor.offsetTimeslot + salvoTFM.getTimeslotCount() - 1);

    // The running total after this salvo is written below as sq_tfm_seq_tsn for each of its
    // timeslots.
    outputTimeslotCursor.salvoLastTimeslot+=salvoTFM.getTimeslotCount();

    boolean enableEchoDyn = mustEnableTFMEchoDyn(salvoTFM);
    // Counts every salvo, classic ones included, not only TFM salvoes.
    boolean enableMultiSalvoes = data.getSalvoes().size() > 1;
    boolean enablePCI = salvoTFM.isPCIEnabled();

    // With identical emission and reception TOF, both offsets point at the same table. Otherwise
    // the reception table follows the emission one. Example: offsetTofE 0, 64 channels and a count
    // max of 1024 give offsetTofR 0 + 64*1024*2 = 131072.
    outputTimeslotCursor.offsetTofR = salvoTFM.isTofERIdentical()
        ? outputTimeslotCursor.offsetTofE
        : outputTimeslotCursor.offsetTofE
            + (getPlatormProperties().getCountOfPAChannelMax()
                * getFwProperties().getTFMTofFwCountMax()
                * 2);

    // Fill tof
    tfmTOF.put(
        getFwTFMTools()
            .convertCivaTofToFWTof(
                salvoTFM.getTof(),
                getPlatormProperties().getCountOfPAChannelMax(),
                getFwProperties().getTFMTofFwCountMax(),
                salvoTFM));

    // Uses the frame slot count before the increment below, keyed by the position of this salvo
    // among all salvoes plus one.
    getSetter().set_staticParam_indice_time_slot_max_rafale(salvoIdx + 1, outputTimeslotCursor.offsetTimeslotInFrame);

    for (int timeslotIdx = 0; timeslotIdx < salvoTFM.getTimeslotCount(); timeslotIdx++) {

      ITimeslotTFM timeslot = salvoTFM.getTimeslot(timeslotIdx);

      int timeslotSettingsIdx = outputTimeslotCursor.offsetTimeslot + timeslotIdx;

      getSetter().set_dynamicParam_ftp_opt_echoDyn(timeslotSettingsIdx, enableEchoDyn);
      getSetter().set_dynamicParam_ftp_opt_multiSalvoes(timeslotSettingsIdx, enableMultiSalvoes);
      // Example: 8 timeslots give 7, or 6 when double bank mode is enabled.
      getSetter()
          .set_dynamicParam_ftp_nbr_seq(
              timeslotSettingsIdx,
              salvoTFM.getTimeslotCount() - 1 - (salvoTFM.isDoubleBankModeEnabled() ? 1 : 0));
      getSetter().set_dynamicParam_ftp_pci_mode(timeslotSettingsIdx, enablePCI);
      getSetter().set_dynamicParam_sq_tfm_seq_tsn(timeslotSettingsIdx, outputTimeslotCursor.salvoLastTimeslot);
      getSetter().set_dynamicParam_ftp_offset_tofe_tab(timeslotSettingsIdx, outputTimeslotCursor.offsetTofE);
      getSetter().set_dynamicParam_ftp_offset_tofr_tab(timeslotSettingsIdx, outputTimeslotCursor.offsetTofR);
      getSetter().set_dynamicParam_fb_lossless_tfm_select(timeslotSettingsIdx, 1);
      // The same delay, the sampling delay plus its offset, goes to both the sequencer and the FTP
      // digitizer.
      getSetter()
          .set_dynamicParam_sq_digit_delay(timeslotSettingsIdx, salvoTFM.getSamplingDelay() + salvoTFM.getSamplingDelayOffset(), samplingFrequency);
      getSetter()
          .set_dynamicParam_FTP_Digit_delay(timeslotSettingsIdx, salvoTFM.getSamplingDelay() + salvoTFM.getSamplingDelayOffset(), samplingFrequency);

      // Configure the TX RX parameters to use the good inputs
      set_dynamicParam_ftp_tx_rx(salvoTFM, timeslot, timeslotIdx, timeslotSettingsIdx);
    }

    // The next salvo's timeslot settings start right after this salvo's; the frame slot counter
    // grows by one per TFM salvo.
    outputTimeslotCursor.offsetTimeslot+=salvoTFM.getTimeslotCount();
    outputTimeslotCursor.offsetTimeslotInFrame++;

    return outputTimeslotCursor;
  }

  /**
   * When emission and reception TOF are identical, each emission channel is flagged by its logical
   * index, without mapping. Otherwise a single flag is set at the timeslot's emission TOF grid
   * index. Reception flags always use mapped physical channels.
   */
  protected void set_dynamicParam_ftp_tx_rx(
      ISalvoTFM salvo,
      ITimeslotTFM timeslot,
      int timeslotIdx,
      int timeslotSettingsIdx) {

    if (salvo.isTofERIdentical()) {
      for (int channelIdx : timeslot.getEmissionActiveChannels()) {
        getSetter().set_dynamicParam_ftp_tx_activ_ch(timeslotSettingsIdx, channelIdx, true);
      }
    } else {
      getSetter()
          .set_dynamicParam_ftp_tx_activ_ch(
              timeslotSettingsIdx, timeslot.getEmissionTofGridIndex(), true);
    }

    for (int channelIdx : timeslot.getReceptionActiveChannels()) {
      getSetter().set_dynamicParam_ftp_rx_activ_ch(
          timeslotSettingsIdx,
          salvo.getTransducerReception().getChannelMapping(channelIdx),
          true
      );
    }
  }

  /**
   * Splits the TOF and pixel grid through computeTFMAreaPropertiesInternal, using the TOF grid
   * counts and the firmware TOF maximum. It derives the A, B and AB pixel counts and their
   * products, and writes the same values to every timeslot in the inclusive range. It throws
   * HALInternalException before any write when the computed pixel Z count differs from the salvo's
   * pixel Y count.
   */
  protected void setTFMDimensions(
      ISalvoTFM salvo,
      int timeslotSettingIdxMin,
      int timeslotSettingIdxMax) {
    ITFMAreaPropertiesInternal tfmAreaPropertiesInternal =
        AGekkoGenericFwTFMTools.computeTFMAreaPropertiesInternal(
            salvo.getTofXCount(),
            salvo.getTofYCount(),
            getFwProperties().getTFMTofCountMax());

    int pixel_qty_x_1 = tfmAreaPropertiesInternal.getTofX();
    int pixel_qty_x_2 = tfmAreaPropertiesInternal.getPixelX();

    int pixel_qty_zA_1 = tfmAreaPropertiesInternal.getTofZa();
    // The A2 Z count is one less than the pixel Za value, but the AB1 Z count below uses the full
    // value. Example: pixel Za 5 and TOF Zb 3 give z_a2 = 4 and z_ab1 = 8.
    int pixel_qty_zA_2 = tfmAreaPropertiesInternal.getPixelZa() - 1;

    int pixel_qty_zB_1 = tfmAreaPropertiesInternal.getTofZb();
    int pixel_qty_zB_2 = tfmAreaPropertiesInternal.getPixelZb();

    int pixel_qty_z_ab1 = tfmAreaPropertiesInternal.getPixelZa() + tfmAreaPropertiesInternal.getTofZb();
    int pixel_qty_z_ab2 = tfmAreaPropertiesInternal.getPixelZ();

    if (pixel_qty_z_ab2 != salvo.getPixelYCount()) {
      throw new HALInternalException("Invalid TFM settings !");
    }

    for (int timeslotSettingsIdx = timeslotSettingIdxMin; timeslotSettingsIdx <= timeslotSettingIdxMax; timeslotSettingsIdx++) {

      getSetter().set_dynamicParam_ftp_pixel_qty_x_a1(timeslotSettingsIdx, pixel_qty_x_1);
      getSetter().set_dynamicParam_ftp_pixel_qty_z_a1(timeslotSettingsIdx, pixel_qty_zA_1);

      getSetter().set_dynamicParam_ftp_pixel_qty_x_a2(timeslotSettingsIdx, pixel_qty_x_2);
      getSetter().set_dynamicParam_ftp_pixel_qty_z_a2(timeslotSettingsIdx, pixel_qty_zA_2);

      getSetter().set_dynamicParam_ftp_pixel_qty_x_b1(timeslotSettingsIdx, pixel_qty_x_1);
      getSetter().set_dynamicParam_ftp_pixel_qty_z_b1(timeslotSettingsIdx, pixel_qty_zB_1);

      getSetter().set_dynamicParam_ftp_pixel_qty_x_b2(timeslotSettingsIdx, pixel_qty_x_2);
      getSetter().set_dynamicParam_ftp_pixel_qty_z_b2(timeslotSettingsIdx, pixel_qty_zB_2);

      getSetter().set_dynamicParam_ftp_pixel_qty_x_ab2(timeslotSettingsIdx, pixel_qty_x_2);
      getSetter().set_dynamicParam_ftp_pixel_qty_z_ab2(timeslotSettingsIdx, pixel_qty_z_ab2);

      getSetter().set_dynamicParam_ftp_pixel_qty_a1(timeslotSettingsIdx, pixel_qty_x_1 * pixel_qty_zA_1);
      getSetter().set_dynamicParam_ftp_pixel_qty_b1(timeslotSettingsIdx, pixel_qty_x_1 * pixel_qty_zB_1);
      getSetter().set_dynamicParam_ftp_pixel_qty_a2(timeslotSettingsIdx, pixel_qty_x_2 * pixel_qty_zA_2);
      getSetter().set_dynamicParam_ftp_pixel_qty_b2(timeslotSettingsIdx, pixel_qty_x_2 * pixel_qty_zB_2);
      getSetter().set_dynamicParam_ftp_pixel_qty_ab1(timeslotSettingsIdx, pixel_qty_x_1 * pixel_qty_z_ab1);
      getSetter().set_dynamicParam_ftp_pixel_qty_ab2(timeslotSettingsIdx, pixel_qty_x_2 * pixel_qty_z_ab2);
    }
  }

  /**
   * Adds one minimal TFM salvo to a new settings object built from data. The salvo has a 2x2 TOF
   * grid, 8x8 pixels, an 8-byte TOF buffer and two phased-array channels mapped 0 to 0 and 1 to 1.
   * Its two timeslots emit on channel 0 and channel 1 respectively, and both receive on channels 0
   * and 1.
   */
  @Override
  protected IFullSettingsDataGeneric createSettingsHeaderOnly(IFullSettingsDataGeneric data) {
    FullSettingsDataGeneric fakeData = new FullSettingsDataGeneric(data);

    SalvoTFM fakeSalvo = new SalvoTFM();
    fakeSalvo.fir = new FIRDefault();
    fakeSalvo.prf = 0.002;
    fakeSalvo.samplingDelay = 0.;
    fakeSalvo.samplingDepth = 5.;

    fakeSalvo.tofXCount = 2;
    fakeSalvo.tofYCount = 2;
    fakeSalvo.pixelXCount = 8;
    fakeSalvo.pixelYCount = 8;

    ByteBuffer fakeBuffer = ByteBuffer.allocate(8);
    fakeSalvo.tof = fakeBuffer;

    // Activation of Pixel data to validate correctly the configuration
    fakeSalvo.isPixelDataEnabled = true;
    // With identical emission and reception TOF, set_dynamicParam_ftp_tx_rx flags emission
    // channels and the TOF grid index is not used.
    fakeSalvo.isTOFERIdentical = true;

    fakeData.salvoes.add(fakeSalvo);

    TransducerEmission fakeTransducerEmission = new TransducerEmission();
    fakeTransducerEmission.channelsMapping.put(0, 0);
    fakeTransducerEmission.channelsMapping.put(1, 1);
    // Both transducers must be phased array, or configureTFMSalvo rejects the salvo.
    fakeTransducerEmission.isPhasedArray = true;
    fakeTransducerEmission.pulseTension = 20;
    fakeTransducerEmission.pulseWidth = 0.;
    fakeTransducerEmission.centralFrequency = 0.;
    fakeSalvo.transducerEmission = fakeTransducerEmission;

    TransducerReception fakeTransducerReception = new TransducerReception();
    fakeTransducerReception.averageMode = EAverageMode.DISABLED;
    fakeTransducerReception.channelsMapping.put(0, 0);
    fakeTransducerReception.channelsMapping.put(1, 1);
    fakeTransducerReception.isPhasedArray = true;
    fakeTransducerReception.samplingFrequency = 100;
    fakeTransducerReception.tofd = false;
    fakeSalvo.transducerReception = fakeTransducerReception;

    TimeslotTFM fakeTimeslot1 = new TimeslotTFM();
    fakeTimeslot1.emissionDelays.put(0, 0.);
    fakeTimeslot1.receptionDelays.put(0, 0.);
    fakeTimeslot1.receptionDelays.put(1, 0.);
    fakeTimeslot1.receptionTofGridIndices.put(0, 0);
    fakeTimeslot1.receptionTofGridIndices.put(1, 0);

    fakeSalvo.timeslots.add(fakeTimeslot1);

    TimeslotTFM fakeTimeslot2 = new TimeslotTFM();
    fakeTimeslot2.emissionDelays.put(1, 0.);
    fakeTimeslot2.receptionDelays.put(0, 0.);
    fakeTimeslot2.receptionDelays.put(1, 0.);
    fakeTimeslot2.receptionTofGridIndices.put(0, 0);
    fakeTimeslot2.receptionTofGridIndices.put(1, 0);

    fakeSalvo.timeslots.add(fakeTimeslot2);

    return fakeData;
  }

  private boolean mustEnableTFMEchoDyn(ISalvoTFM salvo) {
    return salvo.isEchoDynXEnabled() || salvo.isEchoDynZEnabled();
  }

  /**
   * Classic salvoes use the base gain logic. Any other salvo is cast to ISalvoTFM, so other kinds
   * throw ClassCastException. For TFM, the digital gains are computed from the unmodified numeric
   * gains. When PCI is enabled, both numeric gains are written as 0, while the analog gain and the
   * TFM scale factor are still written.
   */
  @Override
  protected void initializeGain(
      ISalvoBase salvoBase,
      double ana,
      double numSum1,
      double numSum2,
      List<Double> beamBalancingGain,
      int timeslotSettingIdxMin,
      int timeslotSettingIdxMax,
      boolean calibrationModeEnabled) {

    if (salvoBase instanceof ISalvo) {
      super.initializeGain(salvoBase, ana,numSum1,numSum2, beamBalancingGain, timeslotSettingIdxMin, timeslotSettingIdxMax, calibrationModeEnabled);
    } else {
      boolean pciEnabled = ((ISalvoTFM) salvoBase).isPCIEnabled();
      ITFMDigitalGains digitalGains =
          getFwTFMTools()
              .computeTFMDigitalGains(ana, numSum1, numSum2, ((ISalvoTFM) salvoBase).isBoostEnabled(), pciEnabled);

      for (int timeslotSettingsIdx = timeslotSettingIdxMin; timeslotSettingsIdx <= timeslotSettingIdxMax; timeslotSettingsIdx++) {
        getSetter()
            .set_dynamicParam_gain(
                salvoBase.getTransducerReception().isPhasedArray(),
                salvoBase.getTransducerReception().isTofd(),
                timeslotSettingsIdx,
                ana,
                pciEnabled ? 0 : numSum1
            );

        getSetter().set_dynamicParam_dg_gain_ajust_value(salvoBase.getTransducerReception().isPhasedArray(), timeslotSettingsIdx, pciEnabled ? 0 : numSum2);

        getSetter()
            .set_dynamicParam_tfm_data_scale_factor(timeslotSettingsIdx, digitalGains.getScaleAdjustGain());
      }
    }
  }

  /**
   * Checks the FMC rules against the current settings as stored. For a TFM salvo, it rewrites the
   * FMC gate setup over that salvo's timeslot range. Block information is then rebuilt for both
   * TFM and classic salvoes.
   */
  @Override
  protected void configurePartial(IPartialSettingsDataStreamEnabled data) {

    checkFMCConstraints(getCurrentSettings());

    // Throws IndexOutOfBoundsException when the salvo index is outside the current salvo list.
    ISalvoBase salvoBase = getCurrentSettings().getSalvoes().get(data.getSalvoIdx());

    if (salvoBase instanceof ISalvoTFM) {

      ISalvoTFM salvo = (ISalvoTFM) salvoBase;

      int timeslotSettingsIdxMin = 0;

      // The range starts after the timeslots of all earlier salvoes of any kind. Example: earlier
      // salvoes with 3 and 5 timeslots and this salvo with 4 give indices 8 to 11.
      for (int salvoIdx = 0; salvoIdx < data.getSalvoIdx(); salvoIdx++) {
        ISalvoBase previousSalvo = getCurrentSettings().getSalvoes().get(salvoIdx);
        timeslotSettingsIdxMin += previousSalvo.getTimeslotCount();
      }
      int timeslotSettingsIdxMax = timeslotSettingsIdxMin + salvo.getTimeslotCount() - 1;

      enableFMC(salvo, salvo.isFMCEnabled(), timeslotSettingsIdxMin, timeslotSettingsIdxMax);
    }

    initializeBlockInfo(
        getAcquisitionInformationGenerator(), getCurrentSettings());
  }

  @Override
  protected void configurePartial(IPartialSettingsGates data) {
    // Gate edits are only passed on to the base for salvoes that are not TFM.
    ISalvoBase salvoBase = getCurrentSettings().getSalvoes().get(data.getSalvoIdx());
    if (salvoBase instanceof ISalvoTFM) {
      throw new HALSettingsGeneratorDataInvalidException("IPartialSettingsGates not supported !");
    }
    super.configurePartial(data);
  }

  /**
   * Adds to the firmware's base PA pipe delay an A coefficient divided by the central frequency
   * derived from the pulse width, plus a B coefficient times the largest emission delay. Example:
   * base 1.0, A 0.5, frequency 5, B 2, max 0.1 give 1.0 + 0.1 + 0.2 = 1.3.
   */
  private static double getPAPipeDelay(
      double pulseWidth, IGekkoFwTFMProperties fwProperties, ITimeslotBase timeslot) {
    double result = fwProperties.getPAPipeDelay();

    double max = 0;
    // The maximum stays 0 unless the timeslot is also an ITimeslot.
    if (timeslot instanceof ITimeslot) {
      max = SettingsGeneratorDataTools.getDelayEmissionMax(((ITimeslot) timeslot));
    }
    double centralFrequency = SettingsGeneratorDataTools.computeCentralFrequency(pulseWidth);
    result += fwProperties.getPAOffsetEmission_A() / centralFrequency + fwProperties.getPAOffsetEmission_B() * max;
    return result;
  }

  /**
   * Runs the base export first, then writes three TOF files for each TFM salvo. Each file is
   * deleted and recreated before it is written. Any Throwable is wrapped in
   * HALExportSettingsException, which stops the remaining salvoes. This relies on tfmTOF already
   * being filled by configureSalvoes.
   */
  @Override
  public void exportSettings(File dstRootFolder) {
    super.exportSettings(dstRootFolder);
    try {
      for (int i = 0; i < getCurrentSettings().getSalvoes().size(); i++) {
        ISalvoBase salvoBase = getCurrentSettings().getSalvoes().get(i);
        if (salvoBase instanceof ISalvoTFM) {
          // The number is the 1-based position among all salvoes, not among TFM salvoes. Example:
          // a TFM salvo at list index 2 gives "_#3".
          File binTofCivaCsvFile = new File(dstRootFolder, "HAL_TfmTofCiva_#" + (i + 1) + ".csv");
          File binTofFwCsvFile = new File(dstRootFolder, "HAL_TfmTofFw_#" + (i + 1) + ".csv");
          File binTofFile = new File(dstRootFolder, "HAL_" + "TfmTof" + "_#" + (i + 1) + ".bin");
          binTofCivaCsvFile.delete();
          binTofCivaCsvFile.createNewFile();
          binTofFwCsvFile.delete();
          binTofFwCsvFile.createNewFile();
          exportTFMTofToCSV(binTofCivaCsvFile, binTofFwCsvFile, i);
          binTofFile.delete();
          binTofFile.createNewFile();
          exportTFMTofToBin(binTofFile, i);
        }
      }
    } catch (Throwable t) {
      throw new HALExportSettingsException("Error during Tof export", t);
    }
  }

  /**
   * Writes the settings-side TOF to one CSV. It then writes the matching firmware block of tfmTOF
   * to the other CSV, through a slice limited to one block. This leaves tfmTOF's position at the
   * start of that block.
   */
  private void exportTFMTofToCSV(File csvTofCiva, File csvTofFw, int salvoIdx) {
    ISalvoTFM salvo = (ISalvoTFM) getCurrentSettings().getSalvoes().get(salvoIdx);
    getFwTFMTools().exportCivaTofToCSV(csvTofCiva, salvo.getTof(), salvo);
    int fwTFMTofSizePerSalvo =
        getFwProperties().getTFMTofFwCountMax()
            * 2
            * getPlatormProperties().getCountOfPAChannelMax()
            * 2;
    // tfmTOF holds only TFM salvoes, so the block is found by this salvo's rank among them, found
    // with indexOf. Example: salvoes [classic, TFM, TFM] and list index 2 give rank 1, so the
    // position is one block size.
    int salvoTFMIdx =
        getCurrentSettings().getSalvoes().stream()
            .filter(s -> s instanceof ISalvoTFM)
            .collect(Collectors.toList())
            .indexOf(salvo);
    tfmTOF.position(salvoTFMIdx * fwTFMTofSizePerSalvo);
    ByteBuffer tfmTofSalvo = tfmTOF.slice();
    // The byte order matters only when values are read from the slice; the binary export writes
    // bytes and leaves the order unset.
    tfmTofSalvo.order(ByteOrder.nativeOrder());
    tfmTofSalvo.limit(fwTFMTofSizePerSalvo);
    getFwTFMTools()
        .exportFwTofToCSV(
            csvTofFw,
            tfmTofSalvo,
            getPlatormProperties().getCountOfPAChannelMax(),
            getFwProperties().getTFMTofFwCountMax(),
            salvo);
  }

  /**
   * Writes the firmware TOF block of one TFM salvo to a binary file. The block is located the same
   * way as in the CSV export, and tfmTOF's position moves to its start.
   */
  private void exportTFMTofToBin(File binTofFw, int salvoIdx) {
    ISalvoTFM salvo = (ISalvoTFM) getCurrentSettings().getSalvoes().get(salvoIdx);
    int fwTFMTofSizePerSalvo =
        getFwProperties().getTFMTofFwCountMax()
            * 2
            * getPlatormProperties().getCountOfPAChannelMax()
            * 2;
    int salvoTFMIdx =
        getCurrentSettings().getSalvoes().stream()
            .filter(s -> s instanceof ISalvoTFM)
            .collect(Collectors.toList())
            .indexOf(salvo);
    tfmTOF.position(salvoTFMIdx * fwTFMTofSizePerSalvo);
    ByteBuffer tfmTofSalvo = tfmTOF.slice();
    tfmTofSalvo.limit(fwTFMTofSizePerSalvo);
    if (tfmTofSalvo != null) {
      ByteBufferTools.writeToFile(binTofFw.getAbsolutePath(), tfmTofSalvo, false);
    }
  }

  /**
   * sum_vm is a static parameter, so the latest call decides it for all salvoes. For each
   * timeslot, vm_aperture is the reception channel count minus one, floored at 0. Example: 16
   * channels give 15, and 0 channels give 0. With FMC enabled, gate 0 is set up with decimation
   * factor 1, start depth 0 and a width covering the whole sampling depth. With FMC disabled, the
   * gate fields are zeroed.
   */
  private void enableFMC(
      ISalvoTFM salvo,
      boolean isFMCEnabled,
      int timeslotSettingIdxMin,
      int timeslotSettingIdxMax) {
    getSetter().set_staticParam_sum_vm(isFMCEnabled);

    for (int timeslotSettingsIdx = timeslotSettingIdxMin; timeslotSettingsIdx <= timeslotSettingIdxMax; timeslotSettingsIdx++) {
      // Setting indices are absolute, but the salvo's timeslots are indexed from 0, hence the
      // subtraction.
      ITimeslotTFM timeslotTFM = salvo.getTimeslot(timeslotSettingsIdx - timeslotSettingIdxMin);

      Set<Integer> receptionActiveChannels = timeslotTFM.getReceptionActiveChannels();
      getSetter()
          .set_dynamicParam_vm_aperture(
              timeslotSettingsIdx, Math.max(receptionActiveChannels.size() - 1, 0));

      if (isFMCEnabled) {
        getSetter().set_dynamicParam_gate_number_stream(timeslotSettingsIdx, 1);
        getSetter().set_dynamicParam_fb_lossless_gate_select(timeslotSettingsIdx, 1);
        final int gateHwId = 0;
        final int gateSwId = 0;
        getSetter().set_dynamicParam_w_id(timeslotSettingsIdx, gateHwId, gateSwId);
        getSetter().set_dynamicParam_w_mode(timeslotSettingsIdx, gateHwId, true, false);
        getSetter().set_dynamicParam_w_dec_factor(timeslotSettingsIdx, gateHwId, 1);
        getSetter().set_dynamicParam_w_start_depth(timeslotSettingsIdx, gateHwId, 0);
        int sampleCount =
            tools.computeGateSampleCount(
                salvo.getTransducerReception().getSamplingFrequency(),
                salvo.getSamplingDepth(),
                1);
        getSetter().set_dynamicParam_w_width(timeslotSettingsIdx, gateHwId, sampleCount);
        getSetter().set_dynamicParam_w_result_width(timeslotSettingsIdx, gateHwId, sampleCount);
      } else {
        getSetter().set_dynamicParam_gate_number_stream(timeslotSettingsIdx, 0);
        getSetter().set_dynamicParam_fb_lossless_gate_select(timeslotSettingsIdx, 0);
        getSetter().set_dynamicParam_w_id(timeslotSettingsIdx, 0, 0);
        getSetter().set_dynamicParam_w_mode(timeslotSettingsIdx, 0, false, false);
        getSetter().set_dynamicParam_w_dec_factor(timeslotSettingsIdx, 0, 0);
        getSetter().set_dynamicParam_w_start_depth(timeslotSettingsIdx, 0, 0);
        getSetter().set_dynamicParam_w_width(timeslotSettingsIdx, 0, 0);
        getSetter().set_dynamicParam_w_result_width(timeslotSettingsIdx, 0, 0);
      }
    }
  }
}
