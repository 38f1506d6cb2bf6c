/*
 * Converts an int into four big-endian bytes; DeviceIdUtil uses it to build random ids.
 */
package app.book;

public class IntBytes {

	public static byte[] getBytes(int value_Integer){
        byte[] bytes_Int =new byte[4];

        // For negative input % gives a negative remainder, but the byte cast keeps the same low 8
        // bits. 258 gives {0,0,1,2}, and -1 gives four 0xFF bytes because >> keeps the sign.
        bytes_Int[3] = (byte)(value_Integer % (0x100));
        value_Integer = value_Integer >> 8;
        bytes_Int[2] = (byte)(value_Integer % (0x100));
        value_Integer = value_Integer >> 8;
        bytes_Int[1] = (byte)(value_Integer % (0x100));
        value_Integer = value_Integer >> 8;
        bytes_Int[0] = (byte)(value_Integer % (0x100));

        return bytes_Int;
	}

}
