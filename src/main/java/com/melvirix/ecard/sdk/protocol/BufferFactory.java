/*
 * Creates response assemblers, each a fresh PacketAssembler keyed to one card command byte. The
 * bytes match those that CardCommands writes into its request frames. A caller pairs a request
 * with the factory method of the same suffix and feeds incoming notifications into the returned
 * buffer until isComplete is true. Every call builds new state, so lastSeq starts at zero and a
 * first packet with count 1 is accepted without calling reset.
 */
package com.melvirix.ecard.sdk.protocol;

public class BufferFactory {
    public static ReceiveBuffer newBufferC1() {
        // The cast is needed because 0xC1 is an int literal above 127. As a byte it becomes
        // negative, and PacketAssembler.isValid compares it with each packet's signed cmd byte, so
        // both sides use the same representation.
        byte type = (byte) 0xC1;
        return new PacketAssembler(type);
    }
    public static ReceiveBuffer newBufferC2() {
        byte type = (byte) 0xC2;
        return new PacketAssembler(type);
    }
    public static ReceiveBuffer newBufferC3() {
        byte type = (byte) 0xC3;
        return new PacketAssembler(type);
    }
    public static ReceiveBuffer newBufferB3() {
        byte type = (byte) 0xB3;
        return new PacketAssembler(type);
    }
    public static ReceiveBuffer newBufferB4() {
        byte type = (byte) 0xB4;
        return new PacketAssembler(type);
    }

    public static ReceiveBuffer newBufferB7() {
        byte type = (byte) 0xB7;
        return new PacketAssembler(type);
    }
    public static ReceiveBuffer newBufferEA() {
        byte type = (byte) 0xEA;
        return new PacketAssembler(type);
    }
    public static ReceiveBuffer newBufferB5() {
        byte type = (byte) 0xB5;
        return new PacketAssembler(type);
    }
    public static ReceiveBuffer newBufferB6() {
        byte type = (byte) 0xB6;
        return new PacketAssembler(type);
    }
    public static ReceiveBuffer newBufferB9() {
        byte type = (byte) 0xB9;
        return new PacketAssembler(type);
    }

    public static ReceiveBuffer newBufferF5() {
        byte type = (byte) 0xF5;
        return new PacketAssembler(type);
    }
    public static ReceiveBuffer newBufferBB() {
        byte type = (byte) 0xBB;
        return new PacketAssembler(type);
    }

    public static ReceiveBuffer newBufferC4() {
        byte type = (byte) 0xC4;
        return new PacketAssembler(type);
    }
    public static ReceiveBuffer newBufferC5() {
        byte type = (byte) 0xC5;
        return new PacketAssembler(type);
    }
    public static ReceiveBuffer newBufferBC() {
        byte type = (byte) 0xBC;
        return new PacketAssembler(type);
    }

    public static ReceiveBuffer newBufferBD() {
        byte type = (byte) 0xBD;
        return new PacketAssembler(type);
    }

    public static ReceiveBuffer newBufferBE() {
        byte type = (byte) 0xBE;
        return new PacketAssembler(type);
    }

    public static ReceiveBuffer newBufferBF() {
        byte type = (byte) 0xBF;
        return new PacketAssembler(type);
    }
    public static ReceiveBuffer newBufferC6() {
        byte type = (byte) 0xC6;
        return new PacketAssembler(type);
    }
    public static ReceiveBuffer newBufferC7() {
        byte type = (byte) 0xC7;
        return new PacketAssembler(type);
    }
}
