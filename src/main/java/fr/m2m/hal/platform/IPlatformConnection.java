/*
 * Declares no members, so any class can implement it as a marker.
 */
package fr.m2m.hal.platform;

public interface IPlatformConnection {
}
