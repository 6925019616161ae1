/*
 * Encodes a string with a text key into an uppercase string whose characters all come from 0 to 5
 * and A to Z, two per input character. encode swaps each pair of neighboring characters and XORs
 * each with a key value from buildKeyBytes. It then XORs each slot again by its own position,
 * zero-pads the result to eight binary digits through padString, rotates it and splits it into two
 * table indices. Key values are reused cyclically, so strKey must be non-empty.
 */
package com.galnovio.wonderfie.image;

/**
 * 以密钥对字符串进行编码
 */
public class Codec {
   /**
    * Output length is twice text.length(), so empty text gives an empty string.
    */
   public static String encode(String text, String strKey) {
        int keyLen = strKey.length();

        // 0..5 and a..z 用以将字节转为字符
        char[] charTable = new char[32];
        byte counter = 48;// ascii start of 0
        int k = 0;
        for (; counter < 54; counter++) {// 到 ascii '5' 为止
            charTable[k++] = (char) counter;
        }
        counter = 97;// ascii start of a
        for (; counter <= 122; counter++) {// ascii end of z
            charTable[k++] = (char) counter;
        }

        // Key values repeat every keyLen positions, because ki always equals i % keyLen.
        int[] keyBinArr = buildKeyBytes(strKey);// key byte array

        // 字符转为字节数组
        int[] binArr = new int[text.length()];
        for (int i = 0, ki = 0; i < binArr.length; i++, ki = i % keyLen) {// 对换相邻的字符顺序
         
            // j is the swapped slot: for "abc", a goes to slot 1 and b to slot 0, while c, the
            // last character at an even index, stays in slot 2.
            int j = 0;
            if (i % 2 == 0) { 
               //双数时i值不变
                j = (i == (binArr.length - 1) ? i : i + 1);
            } else
            {//单数时i值减一
                j = i - 1;
            }
            char c = text.charAt(i);
            binArr[j] = c ^ keyBinArr[ki];
        }

        String outStr = "";// 定义最终字符串
        for (int i = 0, ki = 0; i < binArr.length; i++, ki = i % keyLen) {// 每个字节转为两个字符
            // The second XOR uses the key value of the slot's position, not the position the
            // character came from, so a swapped pair is keyed with two different values.
            String bin = padString(Integer.toString(binArr[i] ^ keyBinArr[ki], 2), 8, "0", 0);
            // 八位二进制循环左移两位
            int value = Integer.valueOf(bin.substring(2, 8) + bin.substring(0, 2), 2);
            // low is the bottom five bits, 0 to 31; dividing by 32 leaves the top three bits, 0 to
            // 7.
            int low = value % 32;
            // XOR with low keeps high within 0 to 31, the size of charTable. For 7: low = 7 and
            // high = 0 ^ 7 = 7, and index 7 is 'b', so the pair is "BB" after uppercasing.
            int high = (value - low) / 32 ^ low;
            outStr += Character.toString(charTable[high]) + Character.toString(charTable[low]);
        }
        return outStr.toUpperCase();
    }
	
    // 建立key的字节数组
    public static int[] buildKeyBytes(String keyString) {
        int keyLen = keyString.length();
        int[] keyBinArr = new int[keyLen]; // key byte array

        int[] charKeyBinArr = new int[keyLen]; // key char to byte array,
                                               // the same as above
        int[] qkeyBinArr = new int[keyLen]; // key byte array of reverse
                                            // order

        int k = keyLen;
        for (int i = 0; i < keyLen; i++) {
            charKeyBinArr[i] = (int) (keyString.charAt(i));
            // The code's octal digits are read back as a decimal number and stored in reverse
            // order: 'a' (97) gives octal "141", stored as 141.
            qkeyBinArr[--k] = Integer.valueOf(Integer
                    .toString(charKeyBinArr[i], 8));
        }
        // 建立keyarray字节数组
        for (int i = 0; i < keyLen; i++) {
            // Each char code is XORed with the octal-as-decimal value of the character mirrored
            // from the other end. For key "ab": 97 ^ 142 = 239 and 98 ^ 141 = 239.
            keyBinArr[i] = charKeyBinArr[i] ^ qkeyBinArr[i];
        }
        return keyBinArr;
    }
    /*
	 * 字符串拼合，循环拼字符串 direction==0 表示左边拼字符或字符串,direction==1表示右边拼字符或字符串
	 */
    public static String padString(String value, int minLength, String padWith,
	   int direction) {
        StringBuffer strBuf = new StringBuffer(value);
        int strLen = strBuf.length();
        int padLen = padWith.length();
        int currentLen = strLen;

        // Strings already at or above minLength come back unchanged, whatever the direction.
        if (strLen >= minLength) // 如果原串大于的最小长度，返回原串
        {
            return strBuf.toString();
        }

        // Left padding adds whole copies of padWith. When less than one copy is still needed, it
        // adds only the tail of padWith. Example: ("101", 8, "0", 0) gives "00000101". padWith
        // must be non-empty for the loop to advance.
        if (direction == 0) {
            do {
                int diff = minLength - currentLen;
                if (diff >= padLen) {
                    strBuf = strBuf.insert(0, padWith);
                    currentLen += padLen;
                } else {
                    strBuf = strBuf.insert(0, padWith.substring(padLen - diff));
                    currentLen += diff;
                }
            } while (currentLen < minLength);
        }
        // Right padding uses the head of padWith for the partial piece. Any direction other than 0
        // or 1 returns the value unpadded.
        if (direction == 1) {
            do {
                int diff = minLength - currentLen;
                if (diff >= padLen) {
                    strBuf.append(padWith);
                    currentLen += padLen;
                } else {
                    strBuf.append(padWith.substring(0, diff));
                    currentLen += diff;
                }
            } while (currentLen < minLength);
        }
        return strBuf.toString();
    }
}
