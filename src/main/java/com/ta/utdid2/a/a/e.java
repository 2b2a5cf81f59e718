/*
 * Encrypts or decrypts a byte array with an RC4-style stream cipher under a fixed key built into
 * the code. Each call to a builds a fresh key state, so equal inputs always give equal outputs,
 * and running the result through a again restores the original bytes.
 */
package com.ta.utdid2.a.a;

/**
 * 字节加解密
 *
 */
public class e {

    /**
     * 密钥状态表
     */
    private static class KeyState {
        int[] state = new int[256];
        int x;
        int y;
    }

    // 用密钥初始化状态表，失败时返回null
    private static KeyState initKeyState(String key) {
        // Stays null when the key is null, and is returned as null when the key is empty because
        // charAt throws.
        KeyState retState = null;
        if (key != null) {
            KeyState tempretState = new KeyState();
            for (int i = 0; i < 256; i++) {
                tempretState.state[i] = i;
            }
            tempretState.x = 0;
            tempretState.y = 0;
            int index2 = 0;
            for (int i = 0, j = 0, tmp = 0; i < 256; i++) {
                try {
                    // Key-scheduling step: on the first pass, i is 0 and index2 starts at 0, so
                    // index2 becomes the first key character plus state[0], taken modulo 256.
                    index2 = (((key.charAt(j)) + tempretState.state[i]) + index2) % 256;
                    tmp = tempretState.state[i];
                    tempretState.state[i] = tempretState.state[index2];
                    tempretState.state[index2] = tmp;
                    // Cycles through the key, wrapping to its start when the key is shorter than
                    // 256 characters.
                    j = (j + 1) % key.length();
                } catch (Exception e) {
                    return retState;
                }
            }
            retState = tempretState;
        }
        return retState;
    }

    public static byte[] a(byte[] btSrc) {

        if (btSrc != null) {
            byte[] retData = null;
            String key = "QrMgt8GGYI6T52ZY5AnhtxkLzb8egpFn3j5JELI8H6wtACbUnZ5cc3aYTsTRbmkAkRJeYbtx92LPBWm7nBO9UIl7y5i5MQNmUZNf5QENurR5tGyo7yJ2G0MBjWvy6iAtlAbacKP0SwOUeUWx5dsBdyhxa7Id1APtybSdDgicBDuNjI0mlZFUzZSS9dmN8lBD0WTVOMz0pRZbR3cysomRXOO1ghqjJdTcyDIxzpNAEszN8RMGjrzyU7Hjbmwi6YNK";
            KeyState sKeyState = initKeyState(key);
            if (sKeyState != null) {
                retData = crypt(btSrc, sKeyState);
            }
            return retData;
        }
        return null;
    }

    /**
     * 加解密（原地修改btSrc）
     */
    private static byte[] crypt(byte[] btSrc, KeyState keyState) {
        byte[] retByte = null;
        if (btSrc != null && keyState != null) {
            int i = 0, j = 0, k = 0, tmp = 0;
            i = keyState.x;
            j = keyState.y;
            // For each byte, i moves forward by one and j by state[i], state[i] and state[j] are
            // swapped, and the byte is XORed with state[(state[i]+state[j]) % 256].
            for (int counter = 0; counter < btSrc.length; counter++) {
                i = (i + 1) % 256;
                j = (j + keyState.state[i]) % 256;

                tmp = keyState.state[i];
                keyState.state[i] = keyState.state[j];
                keyState.state[j] = tmp;

                k = (keyState.state[i] + (keyState.state[j])) % 256;

                btSrc[counter] = (byte) ((btSrc[counter]) ^ (keyState.state[k]));
            }
            // Saves the positions so a later call with the same state would continue the keystream
            // rather than restart it.
            keyState.x = i;
            keyState.y = j;
            retByte = btSrc;
        }
        return retByte;
    }
}
