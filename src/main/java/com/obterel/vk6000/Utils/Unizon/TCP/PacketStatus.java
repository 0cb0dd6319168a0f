/*
 * Packet reassembly phase; ConnectedClientInfo stores the ordinal, so HEADER is 0 and DATA is 1.
 */
package com.obterel.vk6000.Utils.Unizon.TCP;

public enum PacketStatus {
    HEADER,
    DATA
}
