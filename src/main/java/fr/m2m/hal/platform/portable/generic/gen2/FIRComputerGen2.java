/*
 * Builds the FIR filter coefficients for a reception transducer. The filter mode picks the band
 * edges, taken either from the user's FIR settings or from platform limits, which differ for
 * phased-array and mono transducers. The data provider then computes double coefficients and
 * converts them to integers. Both native buffers are copied into a FIRCoeff and released. Null is
 * returned for FIR_OFF or when the provider returns no buffer.
 */
package fr.m2m.hal.platform.portable.generic.gen2;

import static fr.cea.impact.core.LogSettings.LOG_FIR_FREQUENCY;
import static fr.cea.impact.core.LogSettings.printLn;

import fr.cea.impact.core.LogSettings.Chrono;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.portable.generic.FIRCoeff;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen2;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.interfaces.IFIR;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;

public class FIRComputerGen2  implements IFIRComputer{

	
	private final IDataProvider dp;
	private final IPlatformGenericPropertiesGen2 platformProperties;
	
	public FIRComputerGen2(final IDataProvider dp, final IPlatformGenericPropertiesGen2 platformProperties) {
		this.dp = dp;
		this.platformProperties = platformProperties;
	}
	
	@Override
	public FIRCoeff computeFIR(ITransducerReception transducerR, IFIR fir) {
		// Phased-array transducers use the PA limits, and all others use the mono limits.
		boolean multi = transducerR.isPhasedArray();
		
		double freqMin, freqMax;
		
		switch (fir.getFIRMode()) {
		case FIR_HIGHPASS:
			freqMin = fir.getMinFrequency();
			freqMax = multi? platformProperties.getPaFIRFreqMax() : platformProperties.getMonoFIRFreqMax();
			break;
		case FIR_LOWPASS:
			freqMin = multi? platformProperties.getPaFIRFreqMin() : platformProperties.getMonoFIRFreqMin();
			freqMax = fir.getMaxFrequency();
			break;
		case FIR_BANDPASS:
			freqMin = fir.getMinFrequency();
			freqMax = fir.getMaxFrequency();
			break;
		case FIR_DEFAULT:
			freqMin = multi? platformProperties.getPaFIRFreqMin() : platformProperties.getMonoFIRFreqMin();
			freqMax = multi? platformProperties.getPaFIRFreqMax() : platformProperties.getMonoFIRFreqMax();
			break;
		case FIR_OFF:
			// The filter is off, so nothing is computed and no coefficients are returned.
			return null;
		default:
			throw new HALUnsupportedOperationException();
		}
		
		final Chrono c = new Chrono();
		c.start();
		FIRCoeff firCoeff = computeCoeffs_FIR_bande(transducerR.isPhasedArray(), transducerR.getSamplingFrequency(), freqMin, freqMax);
		c.stop();
		if(LOG_FIR_FREQUENCY){
			printLn("[FIRGen2] compute time = "+c.getDeltaMsStr());
		}
		
		return firCoeff;
		
	}

	@SuppressWarnings("boxing")
	private FIRCoeff computeCoeffs_FIR_bande(boolean modePA, double sampleFrequency, double freqMin, double freqMax) {		
		
		if(LOG_FIR_FREQUENCY){
			printLn("---------------------------------------------------");
			printLn("FIR informations:");
			printLn();
			printLn("FIR type = " + "BP");
			printLn("FIR low frequency = " + freqMin + " MHz");
			printLn("FIR high frequency = " + freqMax + " MHz");
			printLn("---------------------------------------------------");
		}

		// Output array that the provider fills with the minimum and maximum frequencies it
		// actually used, logged below in Hz.
		final double[] minMaxUsed = new double[2];

		
		// Frequencies arrive in MHz and are converted to Hz for the provider.
		ByteBuffer firDoubleBB = this.dp.computeFir(modePA, sampleFrequency*1e6,freqMin*1e6,freqMax*1e6, minMaxUsed );

		if(firDoubleBB==null){
			if(LOG_FIR_FREQUENCY){
				printLn("Failed to compute FIR !");
			}
			return null;
		}
		else{
			// The byte order must be set before asDoubleBuffer, because the view takes the order
			// in force when it is created.
			firDoubleBB.order(ByteOrder.LITTLE_ENDIAN);
			
			DoubleBuffer db = firDoubleBB.asDoubleBuffer();
			
			if(LOG_FIR_FREQUENCY){
				printLn("Min used = "+minMaxUsed[0]+" Hz");
				printLn("Max used = "+minMaxUsed[1]+" Hz");

				StringBuilder sb = new StringBuilder();
				while (db.remaining() > 0) {
					sb.append(db.get());
					sb.append("; ");
				}
				printLn("FIRCoeff = "+sb.toString());
			}
			
			 // One-element output array that receives the multiplier from the conversion.
			 int[] firCoeff = new int[1];
			
			 ByteBuffer firIntBB = this.dp.convertFir( firDoubleBB,firCoeff, 0x7FFF);
			 
			
			 firIntBB.order(ByteOrder.LITTLE_ENDIAN);
			
			 IntBuffer ib = firIntBB.asIntBuffer();
			
			if(LOG_FIR_FREQUENCY){
				printLn("Fir mult = "+firCoeff[0]);
				
				StringBuilder sb = new StringBuilder();
				// The logging loop moves the IntBuffer position to its end, which is why the
				// buffer is rewound before the copy.
				while (ib.remaining() > 0) {
					sb.append(ib.get());
					sb.append("; ");
				}
				printLn("FIRCoeff = "+sb.toString());

			}
			
			// The capacity of the int view equals the number of coefficients.
			int[] coeff = new int[ib.capacity()];
			
			ib.rewind();
			ib.get(coeff);
			
			
			
			// Both provider buffers are released only after the coefficients are copied into a
			// Java array, so the returned FIRCoeff does not depend on them.
			this.dp.deleteByteBuffer(firDoubleBB);
			this.dp.deleteByteBuffer(firIntBB);
			
			return new FIRCoeff(coeff, firCoeff[0], minMaxUsed[0], minMaxUsed[1]); 
		}
		
	}
	
	
}
