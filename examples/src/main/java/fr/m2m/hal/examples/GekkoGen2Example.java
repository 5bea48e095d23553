/*
 * Runs one full session on a Gen2 platform: selects and opens a firmware, configures settings,
 * polls visualization frames, records lossless frames, saves them to a folder entry and reopens it
 * to list the saved frame ids. The calls run in lifecycle order. Each start is followed by stop
 * before the next mode or the save, and close, unselect and dispose run last, in reverse of the
 * opening order.
 */
package fr.m2m.hal.examples;

import fr.hcm.client.HCMSystem;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.IFrame;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.portable.generic.gen2.PlatformGekkoGen2;
import fr.m2m.hal.settings.data.implementations.Gate;
import fr.m2m.hal.settings.data.implementations.Salvo;
import fr.m2m.hal.settings.data.implementations.SalvoTFM;
import fr.m2m.hal.settings.data.implementations.Timeslot;
import fr.m2m.hal.settings.data.implementations.TimeslotTFM;
import fr.m2m.hal.settings.data.implementations.TransducerEmission;
import fr.m2m.hal.settings.data.implementations.TransducerReception;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.resources.FolderImpactDataEntry;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Runs the Gen2 platform on the shipped HAL root (src/main/hal) and the emulated unit: opens the
 * TFM firmware, configures a phased-array salvo with a peak gate and a TFM salvo, shows a few
 * visualization frames, records frames, saves the recording and reads it back.
 * Argument: an output folder.
 */
public class GekkoGen2Example
{
	public static void main(String[] args) throws Exception
	{
		// Without an argument the output goes under target/example, and the tmp folder inside it
		// is handed to the platform.
		File out = new File(args.length > 0 ? args[0] : "target/example");
		File tmp = new File(out, "tmp");
		PlatformGekkoGen2 platform = new PlatformGekkoGen2(new File("src/main/hal"), tmp, new HCMSystem("example"), true);
		platform.selectFirmware(EnumFirmwareCategory.TFM);
		platform.openFirmware();
		platform.configure(settings());

		platform.start(EAcquisitionMode.VISUALIZATION);
		// The counter only moves when a frame was locked, so the loop runs until three frames are
		// shown, however many polls return null.
		for (int shown = 0; shown < 3;)
		{
			Thread.sleep(20);
			// Null means no frame is ready yet; each successful lock is paired with
			// unlockVisualizationData below.
			IFrame frame = platform.lockVisualizationData();
			if (frame != null)
			{
				// The first 16 header bytes hold the size at offset 4 and the settings major and
				// minor ids at 12 and 14, as FrameCharacterizer reads them; the view is
				// little-endian.
				ByteBuffer header = frame.getBufferView(0, 16);
				System.out.println("Visualization frame id=" + platform.getVisualizationLockedFrameId() + " settings="
					+ header.getShort(12) + "." + header.getShort(14) + " size=" + header.getInt(4) + " salvoes="
					+ Arrays.toString(platform.getVisualizationLockedFrameInfo().getSalvoIds()));
				platform.unlockVisualizationData();
				shown++;
			}
		}
		platform.stop();

		platform.start(EAcquisitionMode.RECORDING);
		// As above, only locked frames count, so exactly ten frames are marked; a null lock waits
		// 10 ms and polls again.
		for (int recorded = 0; recorded < 10;)
		{
			IFrame frame = platform.lockLosslessFrame();
			if (frame == null)
			{
				Thread.sleep(10);
				continue;
			}
			// Marks the locked frame for the recording while it is still locked, before unlocking
			// it.
			platform.markLosslessLockedFrameIdToRecording();
			System.out.println("Recorded frame id=" + platform.getLosslessLockedFrameId());
			platform.unlockLosslessFrame();
			recorded++;
		}
		platform.stop();
		File entryFolder = new File(out, "recording");
		FolderImpactDataEntry entry = new FolderImpactDataEntry(entryFolder);
		// Removes the entry's existing data before the save.
		entry.getDataEntry().delete();
		platform.saveAcquisitionFile(entry);

		// The recorded frames describe themselves: no platform properties are needed to read them.
		try (IFrameAccess access = platform.openDataEntry(entry, null))
		{
			// Collects the id of each saved frame, in file order.
			int[] ids = new int[access.getFrameCount()];
			for (int i = 0; i < ids.length; i++)
			{
				ids[i] = access.getFrameId(i);
			}
			System.out.println("Saved recording " + entry.getDataEntry() + ": " + ids.length + " frames, ids "
				+ Arrays.toString(ids) + ", files " + Arrays.toString(entryFolder.list()));
		}

		platform.closeFirmware();
		platform.unselectFirmware();
		platform.dispose();
	}

	/**
	 * A classic phased-array salvo (2 timeslots, 4 channels, one peak gate), then a TFM salvo on a
	 * 2x2 TOF grid (8x8 pixels).
	 */
	public static FullSettingsDataGeneric settings()
	{
		FullSettingsDataGeneric s = new FullSettingsDataGeneric();
		TransducerEmission e = new TransducerEmission();
		TransducerReception r = new TransducerReception();
		// Both salvoes share these emission and reception objects, so the channel mappings set
		// below apply to both.
		e.isPhasedArray = r.isPhasedArray = true;
		e.pulseTension = 50;
		e.pulseWidth = 100;
		r.samplingFrequency = 50;
		Salvo c = new Salvo();
		SalvoTFM t = new SalvoTFM();
		c.transducerEmission = t.transducerEmission = e;
		c.transducerReception = t.transducerReception = r;
		c.prf = t.prf = 0.001;
		c.samplingDepth = 10;
		t.samplingDepth = 5;
		for (int ch = 0; ch < 4; ch++)
		{
			e.channelsMapping.put(ch, ch);
			r.channelsMapping.put(ch, ch);
		}
		for (int k = 0; k < 2; k++)
		{
			Timeslot ts = new Timeslot();
			TimeslotTFM tsTFM = new TimeslotTFM();
			// TFM timeslot k emits on element k with no delay: timeslot 0 on channel 0, timeslot 1
			// on channel 1.
			tsTFM.emissionDelays.put(k, 0.);
			for (int ch = 0; ch < 4; ch++)
			{
				// Delays grow by 0.01 per channel: 0, 0.01, 0.02 and 0.03 for channels 0 to 3.
				ts.emissionDelays.put(ch, 0.01 * ch);
				ts.receptionDelays.put(ch, 0.01 * ch);
				tsTFM.receptionDelays.put(ch, 0.);
				// Every reception channel uses TOF grid 0 with no delay.
				tsTFM.receptionTofGridIndices.put(ch, 0);
			}
			c.timeslots.add(ts);
			t.timeslots.add(tsTFM);
		}
		Gate gate = new Gate();
		gate.starts.addAll(Arrays.asList(1.0, 1.0));
		gate.lengths.addAll(Arrays.asList(5.0, 5.0));
		gate.signalEnabled.put(1, true);
		gate.isPeakEnabled = true;
		c.gates.add(gate);
		t.tofXCount = t.tofYCount = 2;
		t.pixelXCount = t.pixelYCount = 8;
		// 64 zeroed bytes serve as the TOF table of the TFM salvo.
		t.tof = ByteBuffer.allocate(64);
		t.isTOFERIdentical = t.isPixelDataEnabled = true;
		s.salvoes.add(c);
		s.salvoes.add(t);
		return s;
	}
}
