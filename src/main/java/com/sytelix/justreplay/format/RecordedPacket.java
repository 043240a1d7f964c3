/*
 * One recorded packet: the tick it belongs to and its raw bytes.
 */
package com.sytelix.justreplay.format;

public record RecordedPacket(int tick, byte[] data) {}
