/*
 * Outcome of an acquisition: no error, a lossless stream failure or a full disk.
 */
package fr.m2m.hal;

public enum EAcquisitionStatus {
	NO_ERROR, LOSSLESS_STREAM_ERROR, DISK_FULL
}
