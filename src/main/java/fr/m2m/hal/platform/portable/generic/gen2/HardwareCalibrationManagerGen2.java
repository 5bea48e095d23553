/*
 * Loads and serves hardware linearization tables. initialize reads one table for the phased-array
 * channels and one per conventional id, each from the unit's system info or, when the unit holds
 * no usable table, from a default CSV file. The tables are published only once all of them have
 * parsed. Every query first calls checkInitialized, which initializes on first use and throws if
 * reading fails. Queries interpolate the ht and gain curves, the configure methods push each
 * correction point to a firmware setter, and checkCalibration verifies that each correction and ht
 * value fits an existing setting's range.
 */
package fr.m2m.hal.platform.portable.generic.gen2;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManagerExtended;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider.SystemInfoId;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Linearization tables of the Gen2 unit: one for the phased-array channels and one per
 * conventional reception channel. Each is read from the unit's calibration system info, or from
 * the default table &lt;id&gt;.csv of the platform's Calibration folder when the unit holds none.
 * <p>
 * A table (file or system-info blob, UTF-8 text, '#' comments) holds lines curve;x;y:
 * <ul>
 * <li>ht: requested pulse voltage (V) -&gt; voltage setting (V);</li>
 * <li>gain: requested analog gain (dB) -&gt; gain setting (dB), conventional tables only;</li>
 * <li>correction: channel -&gt; reception gain correction (dB) written to the firmware.</li>
 * </ul>
 */
public class HardwareCalibrationManagerGen2 implements IHardwareCalibrationManagerExtended {
	/** Unit of the gain_calibration_* settings. */
	private static final double GAIN_CALIBRATION_STEP_DB = 0.1;
	/**
	 * A position in this array is the conventional channel index that convTable accepts, so with
	 * two ids only 0 and 1 are valid.
	 */
	private static final SystemInfoId[] CONV_IDS = { SystemInfoId.CalibrationGainConv0,
			SystemInfoId.CalibrationGainConv1 };

	private final IDataProvider dataProvider;
	private final File defaultCalibrationRoot;

	/**
	 * These fields are replaced together by initialize only after every read succeeds, so a failed
	 * refresh leaves the previous tables and flag in place.
	 */
	private Table tablePA;
	private Table[] tablesConv;
	private boolean initialized;

	/**
	 * A parsed table maps each curve name to a TreeMap sorted by x, so that floorEntry and
	 * ceilingEntry find the neighbours for interpolation. fromUnit records whether the table came
	 * from the unit rather than from a default file.
	 */
	private static final class Table {
		final String source;
		final boolean fromUnit;
		final Map<String, TreeMap<Double, Double>> curves = new HashMap<>();

		Table(String text, String source, boolean fromUnit) {
			this.source = source;
			this.fromUnit = fromUnit;
			// The text is split on newline only; trim then removes a trailing carriage return from
			// CRLF text.
			for (String line : text.split("\n")) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split(";");
				// Each line that is not a comment needs exactly three fields, or the whole table
				// fails. Note that split drops trailing empty fields, so "ht;1;2;" still counts as
				// three.
				if (f.length != 3) {
					throw new HALInternalException("Calibration " + source + ": bad line <" + line + ">");
				}
				try {
					// A repeated x on one curve overwrites the earlier y.
					curves.computeIfAbsent(f[0].trim(), k -> new TreeMap<>()).put(Double.parseDouble(f[1].trim()),
							Double.parseDouble(f[2].trim()));
				} catch (NumberFormatException e) {
					throw new HALInternalException("Calibration " + source + ": bad line <" + line + ">", e);
				}
			}
		}

		TreeMap<Double, Double> curve(String name) {
			// An unknown curve yields a fresh empty map that is not stored. Interpolation then
			// returns x unchanged, and the forEach loops over it do nothing.
			return curves.getOrDefault(name, new TreeMap<>());
		}

		/**
		 * Linear interpolation between the two surrounding points. Beyond the ends the offset of
		 * the nearest end is kept (x + y_end - x_end); a missing curve gives x unchanged.
		 */
		double interpolate(String name, double x) {
			TreeMap<Double, Double> curve = curve(name);
			Map.Entry<Double, Double> lo = curve.floorEntry(x);
			Map.Entry<Double, Double> hi = curve.ceilingEntry(x);
			if (lo == null && hi == null) {
				return x;
			}
			// On an exact hit, floor and ceiling are the same point and the offset formula returns
			// its y. With only the point (100,95), x=120 gives 120+95-100=115.
			if (lo == null || hi == null || lo.getKey().equals(hi.getKey())) {
				Map.Entry<Double, Double> end = lo == null ? hi : lo;
				return x + end.getValue() - end.getKey();
			}
			// With the points (100,95) and (200,190), x=150 gives 95+95*50/100=142.5.
			return lo.getValue() + (hi.getValue() - lo.getValue()) * (x - lo.getKey()) / (hi.getKey() - lo.getKey());
		}

		@Override
		public String toString() {
			return source + " " + curves;
		}
	}

	public HardwareCalibrationManagerGen2(IDataProvider dataProvider, File defaultCalibrationRoot) {
		this.dataProvider = dataProvider;
		this.defaultCalibrationRoot = defaultCalibrationRoot;
	}

	@Override
	public boolean hasBeenInitialized() {
		return initialized;
	}

	@Override
	public boolean initialize() {
		try {
			// The tables are read into a local array first, so a failure midway leaves the fields
			// untouched.
			Table[] conv = new Table[CONV_IDS.length];
			for (int i = 0; i < conv.length; i++) {
				conv[i] = read(CONV_IDS[i]);
			}
			tablePA = read(SystemInfoId.CalibrationGainPA);
			tablesConv = conv;
			initialized = true;
			return true;
		} catch (IOException | HALInternalException e) {
			LogSettings.printLn("[Calibration] Fail to read the calibration tables", e);
			return false;
		}
	}

	@Override
	public boolean refresh() {
		return initialize();
	}

	/**
	 * A blob that holds no table line counts as absent.
	 */
	private Table read(SystemInfoId id) throws IOException {
		// available is an out parameter: the provider fills available[0] and returns whether the
		// query itself worked.
		boolean[] available = new boolean[1];
		if (!dataProvider.isSystemInfoAvailable(id, available)) {
			throw new IOException("System info " + id + " not readable");
		}
		if (available[0]) {
			int[] sizeMax = new int[1];
			if (!dataProvider.getSystemInfoSizeMax(id, sizeMax)) {
				throw new IOException("System info " + id + ": no size");
			}
			ByteBuffer buffer = ByteBuffer.allocateDirect(sizeMax[0]);
			if (!dataProvider.readSystemInfo(id, buffer)) {
				throw new IOException("System info " + id + " not readable");
			}
			byte[] bytes = new byte[sizeMax[0]];
			buffer.get(bytes);
			String text = new String(bytes, StandardCharsets.UTF_8);
			// The whole maximal size is read, and the text is cut at the first NUL byte so that
			// any padding after the table is ignored.
			int end = text.indexOf('\0');
			Table table = new Table(end < 0 ? text : text.substring(0, end), id + " (unit)", true);
			// A blob with only comments or blank lines parses to no curves, so the default file is
			// used instead.
			if (!table.curves.isEmpty()) {
				return table;
			}
		}
		// The file name is the id's string form plus .csv. A missing file makes Files.readString
		// throw an IOException, so initialize returns false.
		File file = new File(defaultCalibrationRoot, id + ".csv");
		return new Table(Files.readString(file.toPath()), id + " (default " + file + ")", false);
	}

	private void checkInitialized() {
		// Until a read succeeds, each query retries initialize and throws if it fails again.
		if (!initialized && !initialize()) {
			throw new HALInternalException("Hardware calibration not available");
		}
	}

	@Override
	public boolean isCalibrated() {
		checkInitialized();
		// The unit counts as calibrated only when the PA table and every conventional table came
		// from the unit; a single default file makes this false.
		boolean calibrated = tablePA.fromUnit;
		for (Table table : tablesConv) {
			calibrated &= table.fromUnit;
		}
		return calibrated;
	}

	private Table convTable(int convChannelIdx) {
		checkInitialized();
		// Indices outside the table array are rejected; with two ids, only 0 and 1 are accepted.
		if (convChannelIdx < 0 || convChannelIdx >= tablesConv.length) {
			throw new HALInvalidValueException("conv calibration channel", convChannelIdx);
		}
		return tablesConv[convChannelIdx];
	}

	@Override
	public double linearizeConvAnalogicGain(int convRChIdx, double analogicGain) {
		return convTable(convRChIdx).interpolate("gain", analogicGain);
	}

	@Override
	public double linearizeConvHT(int channelIdx, double voltage) {
		return convTable(channelIdx).interpolate("ht", voltage);
	}

	/**
	 * One table serves every phased-array channel.
	 */
	@Override
	public double linearizePaHT(int channelIdx, double voltage) {
		checkInitialized();
		return tablePA.interpolate("ht", voltage);
	}

	@Override
	public void configureLinearizationSettings(IChunkCalibrationPASetter setter) {
		checkInitialized();
		// Correction x values are channel numbers stored as doubles; intValue truncates them, and
		// points are visited in ascending channel order.
		tablePA.curve("correction").forEach((ch, dB) -> setter.set_staticParam_gain_calibration_pa(ch.intValue(), dB));
	}

	@Override
	public void configureLinearizationSettings(IChunkCalibrationConvSetter setter) {
		checkInitialized();
		// All conventional tables write through the same setter, so a channel present in both
		// tables ends with the later table's value.
		for (Table table : tablesConv) {
			table.curve("correction").forEach((ch, dB) -> setter.set_staticParam_gain_calibration_conv(ch.intValue(), dB));
		}
	}

	@Override
	public void checkCalibration(ISettingsGeneratorPortable settingsGenerator) {
		checkInitialized();
		check(settingsGenerator, tablePA, "gain_calibration_pa", "hv_pulse_voltage_pa");
		for (Table table : tablesConv) {
			check(settingsGenerator, table, "gain_calibration_conv", "hv_pulse_voltage_conv");
		}
	}

	private static void check(ISettingsGeneratorPortable generator, Table table, String correctionName,
			String htName) {
		for (Map.Entry<Double, Double> e : table.curve("correction").entrySet()) {
			// Setting names are one-based, so the correction for channel 0 is checked as name1.
			// The dB value is converted to 0.1 dB steps: 1.5 dB gives 15.
			checkValue(generator, table, correctionName + (e.getKey().intValue() + 1),
					Math.round(e.getValue() / GAIN_CALIBRATION_STEP_DB));
		}
		// Only the ht y values, the voltages actually written, are range-checked; the
		// requested-voltage keys are not.
		for (double voltage : table.curve("ht").values()) {
			checkValue(generator, table, htName, voltage);
		}
	}

	private static void checkValue(ISettingsGeneratorPortable generator, Table table, String name, double value) {
		if (!generator.settingExists(name)) {
			throw new HALInvalidValueException(name, "no such setting for calibration " + table.source);
		}
		// Both bounds of the range are inclusive.
		if (value < generator.getSettingMinValue(name) || value > generator.getSettingMaxValue(name)) {
			throw new HALInvalidValueException(name, "calibration " + table.source + " gives " + value
					+ " outside [" + generator.getSettingMinValue(name) + ", " + generator.getSettingMaxValue(name) + "]");
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Hardware calibration:\n  ").append(tablePA);
		for (Table table : tablesConv) {
			sb.append("\n  ").append(table);
		}
		return sb.toString();
	}
}
