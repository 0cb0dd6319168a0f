/*
 * XORs a byte buffer in place with a repeating key whose starting offset rotates by one for each
 * key-length block, returning 0 on success or -1 for null, empty or unsupported arguments.
 */
package com.obterel.vk6000.Utils;

public class CircleEncoder {

    public final static  char ENCODE = 'E';
    public final static  char DECODE = 'D';
    public final static  char SHIFT_CIRCLE = 'A';

    /**
     * ENCODE and DECODE run identical steps, and only method 'A' is handled. Bytes that are zero
     * or equal to the key char at their position are left alone, which keeps the transform its own
     * inverse for key chars below 128, since XOR of any other byte yields neither zero nor that
     * key char.
     */
    public static int circleEncodeHandle (String encryptkey, byte data[], int iLen, char method, char mode)
    {
        int result = -1;

        if (encryptkey == null || data == null)
            return -1;

        if (iLen == 0)
            return -1;

        if (method == 'A')
        {
            if (mode != ENCODE && mode != DECODE)
                return -1;

            int key_len = encryptkey.length();
            // An empty key would never advance the outer loop
            if (key_len == 0)
                return -1;
            int k = 0;
            int i = 0;
            int len = iLen;


            for (i = 0;  i < len; i = i + key_len)
            {
                for (int j = 0; j < key_len; j++)
                {
                    // Indexes past the end of data are skipped, which lets the last block be
                    // shorter than the key.
                    if (i + j >= (data.length))
                        continue;

                    if (data[i + j] == 0)
                        continue;

                    if (encryptkey.charAt((k + j) % key_len) != data[i + j])
                    {
                        int h = encryptkey.charAt((k + j) % key_len) ^ (int) data[i + j];
                        data[i + j] = (byte) h;
                    }
                }
                // Example with key "abc": the block at i=0 uses a,b,c, the block at i=3 uses
                // b,c,a, and the block at i=6 uses c,a,b.
                k = (k+1)%encryptkey.length();
            }
            result = 0;
        }
        return result;
    }

    public static void main(String[] args)
    {
    }
}
