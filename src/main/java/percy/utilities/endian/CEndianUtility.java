/*
 * Converts Java primitives to and from fixed-width byte arrays, with a flag choosing big-endian
 * (most significant byte first) or little-endian order. Each "to bytes" method allocates a new
 * array of the type's width. Each "from bytes" method reads that many bytes starting at an offset
 * in a caller's array. Float and double go through their IEEE bit patterns and reuse the int and
 * long writers.
 */
package percy.utilities.endian;

public class CEndianUtility 
{
    static public byte[] Short_to_bytes(short value, boolean big_endian)
    {
        byte[] ret = new byte[2];
        if (big_endian)
        {
            // Big-endian puts the high byte at index 0, so 0x1234 becomes {0x12, 0x34}; the
            // little-endian branch below gives {0x34, 0x12}.
            ret[1] = (byte) (value & 0xFF);
            ret[0] = (byte) ((value >> 8) & 0xFF);
        }else
        {
            ret[0] = (byte) (value & 0xFF);
            ret[1] = (byte) ((value >> 8) & 0xFF);
        }
        return ret;
    }
    
    static public short Bytes_to_short(byte[] ab, int offset, boolean big_endian)
    {
        short ret;
        if (big_endian)
        {
            // The low byte is masked because a Java byte is signed; without the mask, 0x80 would
            // add -128 instead of 128. The high byte needs no mask, since the cast to short keeps
            // only the low 16 bits, so {0x12, 0x34} gives 0x1234.
            ret = (short)((ab[offset] << 8) + (ab[offset + 1] & 0xFF));
        }else
        {

            // Reads {0x34, 0x12} from offset as 0x1234; the array needs at least offset + 2
            // elements, or an ArrayIndexOutOfBoundsException is thrown.
            ret = (short)((ab[offset+1] << 8) + (ab[offset] & 0xFF));
        }

        return ret;
    }
    
    static public byte[] Int_to_bytes(int value, boolean big_endian)
    {
        byte[] ret = new byte[4];
        if (big_endian)
        {
            ret[3] = (byte) (value & 0xFF);
            ret[2] = (byte) ((value >> 8) & 0xFF);
            ret[1] = (byte) ((value >> 16) & 0xFF);
            ret[0] = (byte) ((value >> 24) & 0xFF);
        }else
        {
            ret[0] = (byte) (value & 0xFF);
            ret[1] = (byte) ((value >> 8) & 0xFF);
            ret[2] = (byte) ((value >> 16) & 0xFF);
            ret[3] = (byte) ((value >> 24) & 0xFF);
        }
        return ret;
    }
    
    static public int Bytes_to_int(byte[] ab, int offset, boolean big_endian)
    {
        int ret;
        if (big_endian)
        {
            // Only the top byte stays unmasked: its sign-extended bits are shifted out past bit
            // 31, so it sets the sign of the result. For example, {0xFF, 0xFF, 0xFF, 0xFE} gives
            // -2.
            ret = (ab[offset] << 24) + ((ab[offset + 1] & 0xFF) << 16) + ((ab[offset + 2] & 0xFF) << 8) + (ab[offset + 3] & 0xFF);
        }else
        {
            ret = (ab[offset + 3] << 24) + ((ab[offset + 2] & 0xFF) << 16) + ((ab[offset + 1] & 0xFF) << 8) + (ab[offset] & 0xFF);
        }
        return ret;
    }
    
    
    static public byte[] Float_to_bytes(float value, boolean big_endian)
    {
        // floatToIntBits maps every NaN to a single canonical bit pattern, so different NaN
        // payloads all give the same four bytes.
        int i = Float.floatToIntBits(value);
        return Int_to_bytes(i, big_endian);
    }

    static public byte[] Long_to_bytes(long value, boolean big_endian)
    {
        byte[] ret = new byte[8];
        if (big_endian)
        {
        	ret[7] = (byte) (value & 0xFF);
        	ret[6] = (byte) ((value >> 8) & 0xFF);
            ret[5] = (byte) ((value >> 16) & 0xFF);
            ret[4] = (byte) ((value >> 24) & 0xFF);
            ret[3] = (byte) ((value >> 32) & 0xFF);
            ret[2] = (byte) ((value >> 40) & 0xFF);
            ret[1] = (byte) ((value >> 48) & 0xFF);
            ret[0] = (byte) ((value >> 56) & 0xFF);
        }else
        {
        	ret[0] = (byte) (value & 0xFF);
            ret[1] = (byte) ((value >> 8) & 0xFF);
            ret[2] = (byte) ((value >> 16) & 0xFF);
            ret[3] = (byte) ((value >> 24) & 0xFF);
            ret[4] = (byte) ((value >> 32) & 0xFF);
            ret[5] = (byte) ((value >> 40) & 0xFF);
            ret[6] = (byte) ((value >> 48) & 0xFF);
            ret[7] = (byte) ((value >> 56) & 0xFF);
        }
        return ret;
    }
    
    static public long Bytes_to_long(byte[] ab, int offset, boolean big_endian)
    {
        long ret;
        if (big_endian)
        {
            // The top byte is cast to long before shifting because an int shift takes its count
            // mod 32, so a shift by 56 would act as a shift by 24. The other bytes are masked with
            // 0xFFL so they widen to long without sign extension.
            ret = ((long)ab[offset] << 56) + ((ab[offset + 1] & 0xFFL) << 48) + ((ab[offset + 2] & 0xFFL) << 40) +
            ((ab[offset + 3] & 0xFFL) << 32) + ((ab[offset + 4] & 0xFFL) << 24) + ((ab[offset + 5] & 0xFFL) << 16) + 
            ((ab[offset + 6] & 0xFFL) << 8) + (ab[offset + 7] & 0xFFL);
        }else
        {
            ret = ((long)ab[offset + 7] << 56) + ((ab[offset + 6] & 0xFFL) << 48) + ((ab[offset + 5] & 0xFFL) << 40) + 
            ((ab[offset + 4] & 0xFFL) << 32) + ((ab[offset + 3] & 0xFFL) << 24) + ((ab[offset + 2] & 0xFFL) << 16) + 
            ((ab[offset + 1] & 0xFFL) << 8) + (ab[offset] & 0xFFL);
        }
        return ret;
    }
    
    static public byte[] Double_to_bytes(double value, boolean big_endian)
    {
        // doubleToLongBits, like floatToIntBits, folds every NaN into one canonical pattern before
        // the eight bytes are written.
        long i = Double.doubleToLongBits(value);
        return Long_to_bytes(i, big_endian);
    }
}
