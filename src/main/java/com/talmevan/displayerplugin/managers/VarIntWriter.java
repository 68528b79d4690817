package com.talmevan.displayerplugin.managers;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Clase para manejar la escritura de VarInt (Variable Integer)
 */
class VarIntWriter {
    
    /**
     * Escribe un entero como VarInt en el DataOutputStream
     * VarInt es un formato de codificación variable donde cada byte
     * contiene 7 bits de datos y 1 bit de continuación
     */
    public static void writeVarInt(DataOutputStream dos, int value) throws IOException {
        // The low 7 bits are written first, with 0x80 set on every byte except the last. For
        // example, 300 becomes 0xAC 0x02.
        while ((value & ~0x7F) != 0) {
            dos.writeByte((value & 0x7F) | 0x80);
            // The unsigned shift makes negative values finish after five bytes.
            value >>>= 7;
        }
        dos.writeByte(value);
    }
}
