/*
 * Frames a gimbal command and sends it over Bluetooth in 18-byte chunks, returning the full frame;
 * the overloads below only pack a command code and one to three parameter bytes for send.
 */
package galnotra.velronor.com.gimbal_lib.protocol;

import galnotra.velronor.com.gimbal_lib.bluetooth.BluetoothBridge;

public class CommandSender implements CalibrationListener {

    static byte headerByte;

    static public byte[] send(byte[] gimbalCommand) {
        // Six framing bytes surround the command: two header, two length, checksum and tail; a
        // 2-byte command makes an 8-byte frame.
        int dataLength = gimbalCommand.length + 6;
        byte[] buildFrame = new byte[dataLength];
        headerByte = gimbalCommand[0];
        headerByte = (byte) (headerByte | 0b10000000);

        // S1 + S2
        buildFrame[0] = -86;
        buildFrame[1] = 85;
        // ln
        buildFrame[2] = (byte) ((dataLength - 2) & 0xFF);
        buildFrame[3] = (byte) ((dataLength - 2) >> 8);

        //combine all together
        System.arraycopy(gimbalCommand, 0, buildFrame, 4, gimbalCommand.length);
        //checksum
        byte checkSum = (byte) 0;
        // Byte-wrapping sum of the length and command bytes; command {0x01, 0x00} gives 6 + 0 + 1
        // + 0 = 7.
        for (int j = 2; j <= buildFrame.length - 3; ++j) {
            checkSum += buildFrame[j];
        }

        // checkSumByte
        buildFrame[buildFrame.length - 2] = checkSum;
        // EF
        buildFrame[buildFrame.length - 1] = -1;

        // divide bytes into few packets
        for (int i = 0; i < buildFrame.length / 18 + 1; i++) {
            // Full chunks go first, then the remainder: an 8-byte frame goes as one chunk, a
            // 20-byte frame as 18 then 2.
            if (i < buildFrame.length / 18) {
                byte[] newPacket = new byte[18];
                System.arraycopy(buildFrame, i * 18, newPacket, 0, 18);
                BluetoothBridge.sendData(newPacket);
            } else {
                byte[] newPacket = new byte[buildFrame.length % 18];
                System.arraycopy(buildFrame, i * 18, newPacket, 0, buildFrame.length % 18);
                BluetoothBridge.sendData(newPacket);
            }
            try {
                // Blocks the caller 65 ms per chunk; an interrupt is only printed and sending
                // continues.
                Thread.sleep(65L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return buildFrame;
    }

    // send command 2 bytes

    static public byte[] request(int command, byte param) {
        byte[] gimbalCommand = {(byte) command, param};
        return send(gimbalCommand);
    }

    // send comand 3 bytes

    static public byte[] sendValue(int command, byte param1, int param2) {
        byte[] gimbalCommand = {(byte) command, param1, (byte) param2};
        return send(gimbalCommand);
    }

    // send command 4 bytes

    static public byte[] send(int command, byte param1, int param2, int param3) {
        byte[] gimbalCommand = {(byte) command, param1, (byte) param2, (byte) param3};
        return send(gimbalCommand);
    }
}
