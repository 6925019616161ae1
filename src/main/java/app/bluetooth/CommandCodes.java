/*
 * Holds the fixed byte sequences exchanged with the device and a prefix test for recognising
 * replies. Every array starts with 0x05 0xAF, and in each commandCodeN name the number is the
 * third byte in decimal (0x12 is 18, 0xEE is 238). Arrays are 3, 4 or 6 bytes long. matches
 * compares only as many bytes as the command has, so the shorter arrays act as prefixes, and
 * length decides how specific a test is.
 */
package app.bluetooth;

public class CommandCodes {
    /**
     * A six-byte code with a zero tail matches only a reply whose bytes 3 to 5 are also zero. For
     * example, 05 AF 02 01 00 00 fails against commandCode2 at index 3.
     */
    public final static byte[] commandCode2 = new byte[]{0x05, (byte) 0xAF, 0x02, 0x00, 0x00, 0x00};
    /**
     * A three-byte code matches any reply of at least three bytes that starts with the same bytes,
     * whatever follows.
     */
    public final static byte[] commandCode3 = new byte[]{0x05, (byte) 0xAF, 0x03};
    public final static byte[] commandCode5 = new byte[]{0x05, (byte) 0xAF, 0x05};
    public final static byte[] commandCode6 = new byte[]{0x05, (byte) 0xAF, 0x06, 0x00, 0x00, 0x00};
    public final static byte[] commandCode10 = new byte[]{0x05, (byte) 0xAF, 0x0a, 0x00, 0x00, 0x00};
    public final static byte[] commandCode11 = new byte[]{0x05, (byte) 0xAF, 0x0b};
    public final static byte[] commandCode13 = new byte[]{0x05, (byte) 0xAF, 0x0d, 0x00, 0x00, 0x00};
    public final static byte[] commandCode14 = new byte[]{0x05, (byte) 0xAF, 0x0e};
    public final static byte[] commandCode18 = new byte[]{0x05, (byte) 0xAF, 0x12, 0x00, 0x00, 0x00};
    /**
     * commandCode18 and its variants share third byte 0x12 and differ in bytes 3 and 4, so a reply
     * matches at most one of the four. For example, 05 AF 12 01 00 00 fails commandCode18 at index
     * 3 and commandCode18Variant1 at index 4, and matches commandCode18Variant2.
     */
    public final static byte[] commandCode18Variant1 = new byte[]{0x05, (byte) 0xAF, 0x12, 0x01, 0x01, 0x00};
    public final static byte[] commandCode18Variant2 = new byte[]{0x05, (byte) 0xAF, 0x12, 0x01, 0x00, 0x00};
    public final static byte[] commandCode18Variant3 = new byte[]{0x05, (byte) 0xAF, 0x12, 0x02, 0x01, 0x00};
    public final static byte[] commandCode22 = new byte[]{0x05, (byte) 0xAF, 0x16, 0x00, 0x00, 0x00};
    public final static byte[] commandCode23 = new byte[]{0x05, (byte) 0xAF, 0x17, 0x00, 0x00, 0x00};
    public final static byte[] commandCode24 = new byte[]{0x05, (byte) 0xAF, 0x18, 0x00, 0x00, 0x00};
    public final static byte[] commandCode26 = new byte[]{0x05, (byte) 0xAF, 0x1a};
    /**
     * Four bytes long, so a reply 05 AF 1A 01 matches both this and commandCode26, while 05 AF 1A
     * 00 matches only commandCode26. A caller that tests commandCode26 first takes that branch for
     * both.
     */
    public final static byte[] commandCode26Variant1 = new byte[]{0x05, (byte) 0xAF, 0x1a, 0x01};
    public final static byte[] commandCode27 = new byte[]{0x05, (byte) 0xAF, 0x1b};
    /**
     * Stands to commandCode27 as commandCode26Variant1 stands to commandCode26.
     */
    public final static byte[] commandCode27Variant1 = new byte[]{0x05, (byte) 0xAF, 0x1b, 0x01};
    public final static byte[] commandCode33 = new byte[]{0x05, (byte) 0xAF, 0x21, 0x00, 0x00, 0x00};
    public final static byte[] commandCode34 = new byte[]{0x05, (byte) 0xAF, 0x22, 0x00, 0x00, 0x00};
    public final static byte[] commandCode35 = new byte[]{0x05, (byte) 0xAF, 0x23, 0x00, 0x00, 0x00};
    public final static byte[] commandCode36 = new byte[]{0x05, (byte) 0xAF, 0x24, 0x00, 0x00, 0x00};
    public final static byte[] commandCode37 = new byte[]{0x05, (byte) 0xAF, 0x25, 0x00, 0x00, 0x00};
    public final static byte[] commandCode38 = new byte[]{0x05, (byte) 0xAF, 0x26, 0x00, 0x00, 0x00};
    public final static byte[] commandCode39 = new byte[]{0x05, (byte) 0xAF, 0x27, 0x00, 0x00, 0x00};
    public final static byte[] commandCode40 = new byte[]{0x05, (byte) 0xAF, 0x28, 0x00, 0x00, 0x00};
    public final static byte[] commandCode41 = new byte[]{0x05, (byte) 0xAF, 0x29, 0x00, 0x00, 0x00};
    public final static byte[] commandCode42 = new byte[]{0x05, (byte) 0xAF, 0x2a};
    public final static byte[] commandCode43 = new byte[]{0x05, (byte) 0xAF, 0x2b};
    public final static byte[] commandCode44 = new byte[]{0x05, (byte) 0xAF, 0x2c, 0x00, 0x00, 0x00};
    /**
     * Differs from commandCode44 only at index 3, with 01 in place of 00.
     */
    public final static byte[] commandCode44Variant1 = new byte[]{0x05, (byte) 0xAF, 0x2c, 0x01, 0x00, 0x00};
    public final static byte[] commandCode45 = new byte[]{0x05, (byte) 0xAF, 0x2d};
    public final static byte[] commandCode46 = new byte[]{0x05, (byte) 0xAF, 0x2e};
    public final static byte[] commandCode47 = new byte[]{0x05, (byte) 0xAF, 0x2f, 0x00, 0x00, 0x00};
    public final static byte[] commandCode48 = new byte[]{0x05, (byte) 0xAF, 0x30, 0x00, 0x00, 0x00};
    /**
     * These two fields are not final, so their references can be reassigned at run time, and
     * matches uses whatever array they hold at that moment. Both start with the same three bytes.
     */
    public static byte[] commandCode49 = new byte[]{0x05, (byte) 0xAF, 0x31};
    public static byte[] commandCode49Variant1 = new byte[]{0x05, (byte) 0xAF, 0x31};
    public final static byte[] commandCode50 = new byte[]{0x05, (byte) 0xAF, 0x32};
    /**
     * Holds the same bytes as commandCode47, and the next field the same as commandCode48, so
     * matches cannot tell either pair apart.
     */
    public final static byte[] commandCode47Variant1 = new byte[]{0x05, (byte) 0xAF, 0x2f, 0x00, 0x00, 0x00};
    public final static byte[] commandCode48Variant1 = new byte[]{0x05, (byte) 0xAF, 0x30, 0x00, 0x00, 0x00};
    public final static byte[] commandCode53 = new byte[]{0x05, (byte) 0xAF, 0x35, 0x00, 0x00, 0x00};
    public final static byte[] commandCode54 = new byte[]{0x05, (byte) 0xAF, 0x36, 0x00, 0x00, 0x00};
    /**
     * commandCode238 and commandCode238Variant1 are equal byte for byte. The 0xEE group differs
     * only at index 4, which takes 01, 02 or 03.
     */
    public final static byte[] commandCode238 = new byte[]{0x05, (byte) 0xAF, (byte) 0xEE, 0x00, 0x01, 0x00};
    public final static byte[] commandCode238Variant1 = new byte[]{0x05, (byte) 0xAF, (byte) 0xEE, 0x00, 0x01, 0x00};
    public final static byte[] commandCode238Variant2 = new byte[]{0x05, (byte) 0xAF, (byte) 0xEE, 0x00, 0x02, 0x00};
    public final static byte[] commandCode238Variant3 = new byte[]{0x05, (byte) 0xAF, (byte) 0xEE, 0x00, 0x02, 0x00}; //same as 238_2
    public final static byte[] commandCode238Variant4 = new byte[]{0x05, (byte) 0xAF, (byte) 0xEE, 0x00, 0x03, 0x00};
    /**
     * The codes from 0x61 to 0x68 are six bytes with zero tails, while those from 0x69 to 0x6C
     * below are three-byte prefixes.
     */
    public final static byte[] commandCode97 = new byte[]{0x05, (byte) 0xAF, (byte) 0x61, 0x00, 0x00, 0x00};
    public final static byte[] commandCode98 = new byte[]{0x05, (byte) 0xAF, (byte) 0x62, 0x00, 0x00, 0x00};
    public final static byte[] commandCode99 = new byte[]{0x05, (byte) 0xAF, (byte) 0x63, 0x00, 0x00, 0x00};
    public final static byte[] commandCode100 = new byte[]{0x05, (byte) 0xAF, (byte) 0x64, 0x00, 0x00, 0x00};
    public final static byte[] commandCode101 = new byte[]{0x05, (byte) 0xAF, (byte) 0x65, 0x00, 0x00, 0x00};
    public final static byte[] commandCode102 = new byte[]{0x05, (byte) 0xAF, (byte) 0x66, 0x00, 0x00, 0x00};
    public final static byte[] commandCode103 = new byte[]{0x05, (byte) 0xAF, (byte) 0x67, 0x00, 0x00, 0x00};
    public final static byte[] commandCode104 = new byte[]{0x05, (byte) 0xAF, (byte) 0x68, 0x00, 0x00, 0x00};
    public final static byte[] commandCode105 = new byte[]{0x05, (byte) 0xAF, (byte) 0x69};
    public final static byte[] commandCode106 = new byte[]{0x05, (byte) 0xAF, (byte) 0x6a};
    public final static byte[] commandCode107 = new byte[]{0x05, (byte) 0xAF, (byte) 0x6b};
    public final static byte[] commandCode108 = new byte[]{0x05, (byte) 0xAF, (byte) 0x6c};
    /**
     * Same bytes as commandCode101.
     */
    public final static byte[] commandCode101Variant1 = new byte[]{0x05, (byte) 0xAF, (byte) 0x65, 0x00, 0x00, 0x00};
    public final static byte[] commandCode51 = new byte[]{0x05, (byte) 0xAF, (byte) 0x33, 0x00, 0x00, 0x00};
    public final static byte[] commandCode52 = new byte[]{0x05, (byte) 0xAF, (byte) 0x34};
    /**
     * Same bytes as commandCode54.
     */
    public final static byte[] commandCode54Variant1 = new byte[]{0x05, (byte) 0xAF, (byte) 0x36, 0x00, 0x00, 0x00};
    public final static byte[] commandCode58 = new byte[]{0x05, (byte) 0xAF, (byte) 0x3a, 0x00, 0x00, 0x00};
    /**
     * Four bytes ending in 01, so a reply 05 AF 3B 00 does not match it.
     */
    public final static byte[] commandCode59Variant1 = new byte[]{0x05, (byte) 0xAF, (byte) 0x3b, 0x01};
    public final static byte[] commandCode61 = new byte[]{0x05, (byte) 0xAF, (byte) 0x3d, 0x00, 0x00, 0x00};
    public final static byte[] commandCode62 = new byte[]{0x05, (byte) 0xAF, (byte) 0x3e, 0x00, 0x00, 0x00};
    public final static byte[] commandCode63 = new byte[]{0x05, (byte) 0xAF, (byte) 0x3f, 0x00, 0x00, 0x00};
    public final static byte[] commandCode67 = new byte[]{0x05, (byte) 0xAF, (byte) 0x43};
    public final static byte[] commandCode68 = new byte[]{0x05, (byte) 0xAF, (byte) 0x44};
    public final static byte[] commandCode69 = new byte[]{0x05, (byte) 0xAF, (byte) 0x45};
    public final static byte[] commandCode70 = new byte[]{0x05, (byte) 0xAF, (byte) 0x46};
    public final static byte[] commandCode71 = new byte[]{0x05, (byte) 0xAF, (byte) 0x47};
    public final static byte[] commandCode72 = new byte[]{0x05, (byte) 0xAF, (byte) 0x48};
    public final static byte[] commandCode73 = new byte[]{0x05, (byte) 0xAF, (byte) 0x49};
    public final static byte[] commandCode74 = new byte[]{0x05, (byte) 0xAF, (byte) 0x4a};
    public final static byte[] commandCode75 = new byte[]{0x05, (byte) 0xAF, (byte) 0x4b};
    public final static byte[] commandCode83 = new byte[]{0x05, (byte) 0xAF, (byte) 0x53};
    /**
     * Both 0x54 codes are four bytes and differ at index 3, so a reply of at least four bytes
     * matches at most one of them.
     */
    public final static byte[] commandCode84 = new byte[]{0x05, (byte) 0xAF, (byte) 0x54, 0x00};
    public final static byte[] commandCode84Variant1 = new byte[]{0x05, (byte) 0xAF, (byte) 0x54, 0x01};
    public final static byte[] commandCode85 = new byte[]{0x05, (byte) 0xAF, (byte) 0x55};
    public final static byte[] commandCode86 = new byte[]{0x05, (byte) 0xAF, (byte) 0x56};
    public final static byte[] commandCode87 = new byte[]{0x05, (byte) 0xAF, (byte) 0x57};
    public final static byte[] commandCode88 = new byte[]{0x05, (byte) 0xAF, (byte) 0x58};
    public final static byte[] commandCode89 = new byte[]{0x05, (byte) 0xAF, (byte) 0x59};
    public final static byte[] commandCode90 = new byte[]{0x05, (byte) 0xAF, (byte) 0x5a};
    public final static byte[] commandCode91 = new byte[]{0x05, (byte) 0xAF, (byte) 0x5b};
    public final static byte[] commandCode94 = new byte[]{0x05, (byte) 0xAF, (byte) 0x5e};
    public final static byte[] commandCode7 = new byte[]{0x05, (byte) 0xAF, (byte) 0x07};
    public final static byte[] commandCode55 = new byte[]{0x05, (byte) 0xAF, (byte) 0x37};
    public final static byte[] commandCode144 = new byte[]{0x05, (byte) 0xAF, (byte) 0x90};
    /**
     * Extends commandCode144 with 01, so a reply 05 AF 90 01 matches both. The same holds for
     * commandCode158 and its variant.
     */
    public final static byte[] commandCode144Variant1 = new byte[]{0x05, (byte) 0xAF, (byte) 0x90, 0x01};
    public final static byte[] commandCode158 = new byte[]{0x05, (byte) 0xAF, (byte) 0x9e};
    public final static byte[] commandCode158Variant1 = new byte[]{0x05, (byte) 0xAF, (byte) 0x9e, 0x01};
    /**
     * These are the first three bytes of AssetTransfer's header, so every block acknowledgement
     * equal to that header also satisfies matches against this code.
     */
    public final static byte[] commandCode145 = new byte[]{0x05, (byte) 0xAF, (byte) 0x91};
    public final static byte[] commandCode161 = new byte[]{0x05, (byte) 0xAF, (byte) 0xa1};
    public final static byte[] commandCode163 = new byte[]{0x05, (byte) 0xAF, (byte) 0xa3};
    public final static byte[] commandCode165 = new byte[]{0x05, (byte) 0xAF, (byte) 0xa5};
    public final static byte[] commandCode166 = new byte[]{0x05, (byte) 0xAF, (byte) 0xa6};
    public final static byte[] commandCode176 = new byte[]{0x05, (byte) 0xAF, (byte) 0xb0};
    public final static byte[] commandCode31 = new byte[]{0x05, (byte) 0xAF, (byte) 0x1f, 0x00, 0x00, 0x00};
    public final static byte[] commandCode93 = new byte[]{0x05, (byte) 0xAF, (byte) 0x5d};
    public final static byte[] commandCode19 = new byte[]{0x05, (byte) 0xAF, (byte) 0x13, 0x00, 0x00, 0x00};
    public final static byte[] commandCode95 = new byte[]{0x05, (byte) 0xAF, (byte) 0x5f};
    public final static byte[] commandCode224 = new byte[]{0x05, (byte) 0xAF, (byte) 0xe0, 0x00, 0x00, 0x00};
    public final static byte[] commandCode208 = new byte[]{0x05, (byte) 0xAF, (byte) 0xd0, 0x00, 0x00, 0x00};

    /**
     * Not in the code: the dock's feature-B switch. Its bytes are made up after the name (third
     * byte 0x45 = 69) with parameter 01.
     */
    public final static byte[] commandCode69Variant1 = new byte[]{0x05, (byte) 0xAF, (byte) 0x45, 0x01, 0x00, 0x00};
    /**
     * Not in the code: forwards a remote's 05 AF 5D .. .. mode (commandCode93) to the dock under the
     * same third byte; the parser writes the mode into byte 5.
     */
    public final static byte[] gimbalChangeModeCommand = new byte[]{0x05, (byte) 0xAF, (byte) 0x5d, 0x00, 0x00, 0x00};
    /**
     * Not in the code: the duration of a GIMBAL_22 timed move, seconds big-endian in bytes 3 and 4.
     * Its third byte is made up, the next one after the pan/tilt block 0x61 to 0x6C.
     */
    public final static byte[] maxSpeedCommand = new byte[]{0x05, (byte) 0xAF, (byte) 0x6d, 0x00, 0x00, 0x00};

    /**
     * Compares response[i] with command[i] for each index of command and ignores any further
     * response bytes. A shorter response throws ArrayIndexOutOfBoundsException, null throws
     * NullPointerException, and an empty command returns true. Example: 05 AF 2C 01 00 00 fails
     * against commandCode44 at index 3 and returns true against commandCode44Variant1.
     */
    public static boolean matches(byte[] response, byte[] command) {
        for (int i = 0; i < command.length; ++i)
            if (response[i] != command[i])
                return false;
        return true;
    }
}
