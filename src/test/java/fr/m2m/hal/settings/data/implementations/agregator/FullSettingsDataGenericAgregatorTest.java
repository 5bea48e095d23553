/*
 * Checks FullSettingsDataGenericAgregator, which lays partial settings over a full settings object
 * without changing it. Its salvo list gives changed salvoes at the indices partials target and the
 * original objects elsewhere. A later partial of the same kind wins on its salvo, and each kind
 * changes only the fields it carries. A partial kind the aggregator does not handle is refused.
 */
package fr.m2m.hal.settings.data.implementations.agregator;

import static org.junit.Assert.*;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.settings.data.implementations.*;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.*;
import fr.m2m.hal.settings.data.interfaces.partial.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class FullSettingsDataGenericAgregatorTest {

	/**
	 * Salvo 0 is a classic Salvo and salvo 1 a SalvoTFM, with prf 1 and sampling delay 2 so that
	 * any change shows.
	 */
	static FullSettingsDataGeneric settings() {
		FullSettingsDataGeneric data = new FullSettingsDataGeneric();
		for (ASalvo s : Arrays.asList(new Salvo(), new SalvoTFM())) {
			s.prf = 1;
			s.samplingDelay = 2;
			s.transducerEmission = new TransducerEmission();
			s.transducerReception = new TransducerReception();
			data.salvoes.add(s);
		}
		return data;
	}

	static IPartialSettingsPRF prf(int salvo, double prf) {
		return new IPartialSettingsPRF() {
			public int getSalvoIdx() { return salvo; }
			public double getPRF() { return prf; }
		};
	}

	@Test
	public void laterPartialWinsOnItsSalvoOnlyAndOriginalStaysUntouched() {
		FullSettingsDataGeneric data = settings();
		FullSettingsDataGenericAgregator agregator = new FullSettingsDataGenericAgregator(data);
		agregator.setPartialSettings(prf(0, 5));
		agregator.setPartialSettings(new IPartialSettingsSampling() {
			public int getSalvoIdx() { return 0; }
			public double getSamplingDelay() { return 7; }
		});
		agregator.setPartialSettings(prf(0, 6));

		ISalvoBase salvo = agregator.getSalvoes().get(0);
		// PRF 6 from the later partial wins while the sampling delay 7 set in between stays.
		assertEquals(6, salvo.getPRF(), 0);
		assertEquals(7, salvo.getSamplingDelay(), 0);
		// Salvo 1 received no partial, so the aggregator returns its original instance.
		assertSame(data.salvoes.get(1), agregator.getSalvoes().get(1));
		// The original salvo 0 keeps prf 1 and sampling delay 2.
		assertEquals(1, data.salvoes.get(0).getPRF(), 0);
		assertEquals(2, data.salvoes.get(0).getSamplingDelay(), 0);
	}

	@Test
	public void eachKindChangesOnlyWhatItCarries() {
		FullSettingsDataGeneric data = settings();
		FullSettingsDataGenericAgregator agregator = new FullSettingsDataGenericAgregator(data);
		IFIR fir = new FIRDefault();
		agregator.setPartialSettings(new IPartialSettingsUT() {
			public int getSalvoIdx() { return 0; }
			public double getPulseWidth() { return 100; }
			public double getPulseTension() { return 50; }
			public double getPRF() { return 3; }
			public IFIR getFIR() { return fir; }
			public EAverageMode getAverageMode() { return EAverageMode.AVERAGE_4; }
		});
		ISalvoBase salvo = agregator.getSalvoes().get(0);
		assertEquals(100, salvo.getTransducerEmission().getPulseWidth(), 0);
		assertEquals(50, salvo.getTransducerEmission().getPulseTension(), 0);
		assertEquals(3, salvo.getPRF(), 0);
		assertSame(fir, salvo.getFIR());
		assertEquals(EAverageMode.AVERAGE_4, salvo.getTransducerReception().getAverageMode());
		// The UT partial does not carry a sampling delay, so it keeps 2, and the original emission
		// pulse width stays 0.
		assertEquals(2, salvo.getSamplingDelay(), 0);
		assertEquals(0, data.salvoes.get(0).getTransducerEmission().getPulseWidth(), 0);

		// Gates only on a classic salvo, stream flags only on a TFM salvo.
		List<IGate> gates = Collections.singletonList(new Gate());
		// Gates and stream flags are sent to both salvoes; the classic salvo takes only gates and
		// the TFM salvo only stream flags, and neither call throws.
		for (int idx = 0; idx < 2; idx++) {
			int salvoIdx = idx;
			agregator.setPartialSettings(new IPartialSettingsGates() {
				public int getSalvoIdx() { return salvoIdx; }
				public List<IGate> getGates() { return gates; }
			});
			agregator.setPartialSettings(new IPartialSettingsDataStreamEnabled() {
				public int getSalvoIdx() { return salvoIdx; }
				public boolean isFMCEnabled() { return true; }
				public boolean isPixelDataEnabled() { return true; }
			});
		}
		assertEquals(gates, ((ISalvo) agregator.getSalvoes().get(0)).getGates());
		// The original salvoes keep no gates and FMC off.
		assertTrue(((ISalvo) data.salvoes.get(0)).getGates().isEmpty());
		ISalvoTFM tfm = (ISalvoTFM) agregator.getSalvoes().get(1);
		assertTrue(tfm.isFMCEnabled() && tfm.isPixelDataEnabled());
		assertFalse(((ISalvoTFM) data.salvoes.get(1)).isFMCEnabled());

		IAcquisitionTrigger trigger = new AcquisitionTrigger();
		// A copy of the salvo list taken before the trigger partial shows that partial leaves the
		// salvoes equal.
		List<ISalvoBase> salvoes = Arrays.asList(agregator.getSalvoes().toArray(new ISalvoBase[0]));
		agregator.setPartialSettings(new IPartialSettingsAcquisitionTrigger() {
			public IAcquisitionTrigger getTrigger() { return trigger; }
			// A null coder is accepted with the trigger.
			public ICoder getCoder() { return null; }
		});
		assertSame(trigger, agregator.getTrigger());
		assertEquals(salvoes, agregator.getSalvoes());
	}

	@Test(expected = HALSettingsGeneratorDataInvalidException.class)
	public void unknownPartialIsRefused() {
		// A partial of the bare base kind throws HALSettingsGeneratorDataInvalidException.
		new FullSettingsDataGenericAgregator(settings()).setPartialSettings(new IPartialSettingsGeneratorData() {
		});
	}
}
