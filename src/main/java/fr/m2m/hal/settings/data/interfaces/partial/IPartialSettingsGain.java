/*
 * Partial change to one salvo's gains: analog per channel, both digital sum gains, beam balancing.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

import java.util.List;

public interface IPartialSettingsGain extends IPartialSettingsSalvo {

	double getAnalogicGainOnElementaryChannel();

	double getFirstNumericGainOnSum();

	double getSecondNumericGainOnSum();

	List<Double> getBeamBalancingGain();
}
