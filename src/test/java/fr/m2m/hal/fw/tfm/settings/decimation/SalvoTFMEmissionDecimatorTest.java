/*
 * Checks the emission decimation that createSettingsWithEmissionDecimator applies to boost-enabled
 * TFM salvoes, read through a FullSettingsDataGenericAgregator: the decimated view reuses every
 * fourth source timeslot, leaves the other salvo and the source untouched, and keeps its
 * decimation after a PRF partial applied through it.
 */
package fr.m2m.hal.fw.tfm.settings.decimation;

import static fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsGenerator.createSettingsWithEmissionDecimator;
import static org.junit.Assert.*;

import fr.m2m.hal.settings.data.implementations.SalvoTFM;
import fr.m2m.hal.settings.data.implementations.TimeslotTFM;
import fr.m2m.hal.settings.data.implementations.agregator.FullSettingsDataGenericAgregator;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;

import org.junit.Test;

public class SalvoTFMEmissionDecimatorTest {

	@Test
	public void boostedSalvoKeepsOneTimeslotOfEveryFourOnceOnly() {
		FullSettingsDataGeneric data = new FullSettingsDataGeneric();
		for (int s = 0; s < 2; s++) {
			SalvoTFM salvo = new SalvoTFM();
			for (int i = 0; i < 10; i++) {
				salvo.timeslots.add(new TimeslotTFM());
			}
			// Only salvo 0 is boosted; salvo 1 must pass through undecimated.
			salvo.isBoostEnabled = s == 0;
			data.salvoes.add(salvo);
		}
		ISalvoTFM boosted = (ISalvoTFM) data.salvoes.get(0);
		FullSettingsDataGenericAgregator current = new FullSettingsDataGenericAgregator(createSettingsWithEmissionDecimator(data));
		ISalvoBase decimated = current.getSalvoes().get(0);
		// Keeping indices 0, 4 and 8 of ten leaves three timeslots.
		assertEquals(3, decimated.getTimeslotCount());
		for (int i = 0; i < 3; i++) {
			// assertSame: the source timeslot objects themselves, not copies.
			assertSame(boosted.getTimeslot(4 * i), ((ISalvoTFM) decimated).getTimeslot(i));
		}
		assertSame(data.salvoes.get(1), current.getSalvoes().get(1));
		// The source salvo still has its ten timeslots.
		assertEquals(10, boosted.getTimeslotCount());
		// The generator decimates its current settings again to give their acquisition information.
		assertEquals(3, createSettingsWithEmissionDecimator(current).getSalvoes().get(0).getTimeslotCount());

		// A partial on a decimated salvo edits its source and keeps the decimation.
		current.setPartialSettings(new IPartialSettingsPRF() {
			public int getSalvoIdx() { return 0; }
			public double getPRF() { return 9; }
		});
		ISalvoTFM edited = (ISalvoTFM) current.getSalvoes().get(0);
		// Delta 0: the PRF must arrive unchanged.
		assertEquals(9, edited.getPRF(), 0);
		assertEquals(3, edited.getTimeslotCount());
		// Index 2 of the view is still source timeslot 4 × 2 = 8.
		assertSame(boosted.getTimeslot(8), edited.getTimeslot(2));
	}
}
