/*
 * Reassembles incoming Bluetooth byte chunks into frames of the layout CommandSender builds (0xAA
 * 0x55, little-endian length, body, checksum, 0xFF) and turns each complete frame into an Android
 * Message for the caller's Handler. dispatch feeds chunks to extractFrame, reads the command byte
 * with readCommand and switches on it; some branches also write decoded values into static fields
 * of the activity classes. extractFrame keeps partial data in rawBuffer between calls and stores
 * the last complete frame in frame, which readSignedWord, readByteAt and readAngle read. All state
 * is static and shared by every caller with no synchronization.
 */
package galnotra.velronor.com.gimbal_lib.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import common.util.codec.bytes.hex.HexConverter;
import galnotra.velronor.com.gimbal_lib.activity.CalibrateActivity;
import galnotra.velronor.com.gimbal_lib.activity.SettingActivity;
import galnotra.velronor.com.gimbal_lib.activity.SettingMotorActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class PacketDispatcher implements CalibrationListener {
    /**
     * Kept from the previous call; if extractFrame or readCommand throws, the exception is only
     * printed and the switch in dispatch runs on this earlier value.
     */
    public static byte lastCommand;

    /**
     * Frames from extractFrame hold at least six bytes because its scan requires i + 5 <
     * frameLength, so index 5 exists and the clamp in readCommand leaves this at 5.
     */
    private static int commandIndex = 5;
    private static int mode;
    /**
     * Accumulates chunks across calls until a frame completes or a checksum fails; both paths
     * replace it with a new empty list.
     */
    static List<Byte> rawBuffer = new ArrayList<>();
    static boolean frameFound = false;
    static int frameStart = 0;
    static List<Byte> frame = new ArrayList<>();
    /**
     * Running sum used by extractFrame; it is reset to 0 on both the match and mismatch paths so
     * the next frame starts from zero.
     */
    static byte checksum = 0;
    static int frameLength = 0;

    /**
     * Returns the byte at commandIndex, clamping the index to the list's last element; an empty
     * list would make get(-1) throw.
     */
    public static byte readCommand(List<Byte> frames) {
        byte byte_to_get = 0;
        if (commandIndex > frames.size() - 1) {
            commandIndex = frames.size() - 1;
        }
        byte_to_get = frames.get(commandIndex);
        System.out.println("ll/DataCheckBase====CMD " + byte_to_get);
        return byte_to_get;
    }

    /**
     * Returns a complete frame as a list starting at the 0xAA 0x55 header, or null while data is
     * still incomplete or after a checksum failure.
     */
    public static List<Byte> extractFrame(byte[] getData) {

        // добавляем полученные byte[] к буферу
        for (byte value : getData) {
            rawBuffer.add(value);
        }

        // This is the size of the whole buffer; the tail byte, checksum position and frame end
        // below are all taken from its end, not from the declared length.
        frameLength = rawBuffer.size();
        // если ещё не набрали весь фрейм
        if (frameLength <= 7) {
            return null;
        }
        // ищем S1 и S2
        for (int i = 0; i + 5 < frameLength; ++i) {
            // Only the first header pair found decides the outcome, since each branch after this
            // test breaks or returns; if no pair is found the loop ends, null is returned and the
            // buffer is kept.
            if (!HexConverter.byteToHex(rawBuffer.get(i)).equals(HexConverter.byteToHex((byte) -86)) || !HexConverter.byteToHex(rawBuffer.get(i + 1)).equals(HexConverter.byteToHex((byte) 85))) { // ищем S1, S2 для начала нового фрейма
                continue;
            }
            //   если последний прошёл
            // The length field (bytes 2 and 3, little endian) counts every byte after the header,
            // so a chunk that ends on a 0xFF payload byte waits for the rest of its frame.
            if (frameLength - i - 2 >= ((rawBuffer.get(i + 2) & 0xFF) | (rawBuffer.get(i + 3) & 0xFF) << 8)
                    && HexConverter.byteToHex(rawBuffer.get(frameLength - 1)).equals(HexConverter.byteToHex((byte) -1))) { // проверяем последний байт (EF)
                //  считаем checksum
                for (int j = i + 2; j <= frameLength - 3; ++j) {
                    // Sums from the first length byte to the byte before the checksum; a buffer AA
                    // 55 06 00 01 00 07 FF gives 6 + 0 + 1 + 0 = 7, matching the byte at
                    // frameLength - 2.
                    checksum += rawBuffer.get(j);
                }
                //  сверяем checksum
                if (rawBuffer.get(frameLength - 2) == checksum) {
                    //  если ок, устанавливаем флаг завершённого фрейма
                    frameStart = i;
                    frameFound = true;
                    break;
                } else {
                    // отбрасываем фрейм
                    checksum = 0;
                    // A mismatch drops everything buffered, so the next frame must start with a
                    // fresh header.
                    rawBuffer = new ArrayList<>();
                    return null;
                }
            } else {
                // The frame is not whole yet or its tail byte is not 0xFF. The buffer is kept so the
                // next chunk can complete the frame.
                return null;
            }
        }
        //  если фрейм завершен, копируем данные из буфера
        if (frameFound) {
            // Bytes before the header are discarded with the old buffer; the copy runs to the
            // buffer end, and this list is the one readCommand receives and the read helpers use.
            frame = new ArrayList<>();
            for (int k = frameStart; k < frameLength; ++k) {
                frame.add(rawBuffer.get(k));
            }
            frameFound = false;
            //  обнуляем данные для следующего фрейма
            checksum = 0;
            rawBuffer = new ArrayList<>();
            System.out.println("ll/DataCheckBase====" + " GET getData = " + frame + " size = " + frame.size());
            return frame;
        } else return null;
    }


    /****************************************************************
     * считываем 2 байта как число со знаком
     */
    public static float readSignedWord(int fr, int end) {
        // Both indexes are clamped to the last element of frame, so an out-of-range index reads
        // the final byte; before any frame arrives, frame is empty and get(-1) throws.
        float result = 0;
        if (fr > frame.size() - 1)
            fr = frame.size() - 1;
        if (end > frame.size() - 1)
            end = frame.size() - 1;
        // fr supplies the low byte and end the high byte, so 0x34 at fr and 0x12 at end give
        // 0x1234 = 4660.
        result = Integer.parseInt(HexConverter.byteToHex(frame.get(fr)), 16) + Integer.parseInt(HexConverter.byteToHex(frame.get(end)), 16) * 256;
        // Values above 32767 go negative, so 0xFFFE gives -2 and 0x8000 gives -32768.
        if (result > 32767)
            result = result - 65536;
        System.out.println("ll/DataCheckBase====result " + result);
        return result;
    }

    /****************************************************************
     * считываем 1 байт как unsigned byte
     */
    public static int readByteAt(int fr) {
        // Uses the same clamping as readSignedWord, so an index past the end returns the frame's
        // last byte.
        int result = 0;
        if (fr > frame.size() - 1)
            fr = frame.size() - 1;
        result = Integer.parseInt(HexConverter.byteToHex(frame.get(fr)), 16);
        return result;
    }

    /****************************************************************
     * считываем 2 байта как угол в градусах ( -180..180 )
     */
    public static float readAngle(int fr, int end) {
        int fr_byte = 0, end_byte = 0;
        if (fr > frame.size() - 1)
            fr_byte = frame.size() - 1;
        else
            fr_byte = fr;
        if (end > frame.size() - 1)
            end_byte = frame.size() - 1;
        else
            end_byte = end;
        int fr_int = Integer.parseInt(HexConverter.byteToHex(frame.get(fr_byte)), 16);
        int end_int = Integer.parseInt(HexConverter.byteToHex(frame.get(end_byte)), 16);
        // Little-endian word scaled at 182 units per degree, then folded into -180..180: a raw
        // value of 16380 gives 90 and 49140 gives 270, which becomes -90.
        float result = (float) ((float) (fr_int | end_int << 8) / 182.0);
        if (result > 180)
            result -= 360;
        return result;
    }

    /**
     * Handles one incoming chunk: returns without messaging until a full frame is present, then
     * posts at most one Message whose what is usually the command byte and whose arg1, arg2 or
     * Bundle carry decoded fields.
     */
    public static void dispatch(byte[] get, Handler msgHandler) {
        List<Byte> getData = null;

        try {
            getData = extractFrame(get);

            // exit if frame is not received
            if (getData == null) return;

            lastCommand = readCommand(getData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Message message = new Message();

        // The switch compares signed byte values, so a command byte of 0x81 is matched by case
        // -127.
        switch (lastCommand) {

            case 1:
                message.what = 1;
                msgHandler.sendMessage(message);
                break;

            case -100: {
                message.what = -100;
                // The serial number occupies frame bytes 6 to 21, decoded as ISO-8859-1 under the
                // key sn; a frame shorter than 22 bytes sends nothing.
                if (getData == null || getData.size() < 22) return;

                byte[] serialBytes = new byte[16];
                for (int i = 0; i < 16; i++) {
                    serialBytes[i] = getData.get(i + 6);
                }
                byte[] serialCopy = new byte[16];
                System.arraycopy(serialBytes, 0, serialCopy, 0, 16);
                String sn = null;
                try {
                    sn = new String(serialCopy, "ISO8859-1");
                } catch (UnsupportedEncodingException e) {
                }
                Bundle bundle = new Bundle();
                bundle.putString("sn", sn);
                message.setData(bundle);
                msgHandler.sendMessage(message);
                break;
            }

            case -32:
                // Byte 6 equal to 0xFF reports what = -32; any other value reports -17 instead.
                if (readByteAt(6) == 255)
                    message.what = -32;
                else
                    message.what = -17;
                msgHandler.sendMessage(message);
                break;

            case 2:
                message.what = 2;
                msgHandler.sendMessage(message);
                break;

            case 64: {
                // Three little-endian signed words at bytes 6-7, 8-9 and 10-11, stored in
                // CalibrateActivity before the Handler is notified so the receiver can read them.
                int[] result = {(int) readSignedWord(6, 7), (int) readSignedWord(8, 9), (int) readSignedWord(10, 11)};
                CalibrateActivity.stillX = result[0];
                CalibrateActivity.stillY = result[1];
                CalibrateActivity.stillZ = result[2];
                message.what = 64;
                msgHandler.sendMessage(message);
                break;
            }

            case 65: {
                int[] result = {(int) readSignedWord(6, 7), (int) readSignedWord(8, 9), (int) readSignedWord(10, 11)};
                CalibrateActivity.axisX = result[0];
                CalibrateActivity.axisY = result[1];
                CalibrateActivity.axisZ = result[2];
                message.what = 65;
                msgHandler.sendMessage(message);
                break;
            }

            case -127: {
                message.what = -127;
                // Byte 4 selects the axis with or without the 0x80 bit; any other value still
                // sends the message with arg1 left at 0.
                mode = readByteAt(4);
                if (mode == 0x01 || mode == 0x81)
                    message.arg1 = 811;
                if (mode == 0x02 || mode == 0x82)
                    message.arg1 = 812;
                if (mode == 0x03 || mode == 0x83)
                    message.arg1 = 813;
                msgHandler.sendMessage(message);
                break;
            }

            case -125: {
                message.what = -125;
                mode = readByteAt(4);
                // Unlike -127, this case sends only when byte 4 matches one of the three axes;
                // byte 7 is stored only while showMotorLayout is true.
                if (mode == 0x01 || mode == 0x81) {
                    message.arg1 = 831;
                    SettingMotorActivity.pitchAngle = readByteAt(6);
                    if (SettingMotorActivity.showMotorLayout)
                        SettingMotorActivity.pitchLevel = readByteAt(7);
                    msgHandler.sendMessage(message);
                }
                if (mode == 0x02 || mode == 0x82) {
                    message.arg1 = 832;
                    SettingMotorActivity.rollAngle = readByteAt(6);
                    if (SettingMotorActivity.showMotorLayout)
                        SettingMotorActivity.rollLevel = readByteAt(7);
                    msgHandler.sendMessage(message);
                }
                if (mode == 0x03 || mode == 0x83) {
                    message.arg1 = 833;
                    SettingMotorActivity.yawAngle = readByteAt(6);
                    if (SettingMotorActivity.showMotorLayout)
                        SettingMotorActivity.yawLevel = readByteAt(7);
                    msgHandler.sendMessage(message);
                }
                break;
            }

            case -124: {
                message.what = -124;
                Bundle bundle = new Bundle();
                // значения читаются, но в bundle не попадают
                readAngle(6, 7);
                readAngle(8, 9);
                readAngle(10, 11);
                readByteAt(12);
                readByteAt(13);
                message.setData(bundle);
                msgHandler.sendMessage(message);
                break;
            }

            case -123: {
                message.what = -123;
                mode = readByteAt(4);
                if (mode == 0x01 || mode == 0x81) {
                    message.arg1 = 851;
                    SettingActivity.followPitchValue = readByteAt(6);
                    SettingActivity.rockerPitchValue = readByteAt(7);
                    SettingActivity.deadPitchValue = readByteAt(8);
                    msgHandler.sendMessage(message);
                }
                if (mode == 0x02 || mode == 0x82) {
                    message.arg1 = 852;
                    SettingActivity.followRollValue = readByteAt(6);
                    SettingActivity.rockerRollValue = readByteAt(7);
                    SettingActivity.deadRollValue = readByteAt(8);
                    msgHandler.sendMessage(message);
                }
                // Yaw also accepts a mode byte of 0x80 and is the only axis that also reads byte 9
                // into joystickMode; other modes send nothing.
                if (mode == 0x80 || mode == 0x03 || mode == 0x83) {
                    message.arg1 = 853;
                    SettingActivity.followYawValue = readByteAt(6);
                    SettingActivity.rockerYawValue = readByteAt(7);
                    SettingActivity.deadYawValue = readByteAt(8);
                    SettingActivity.joystickMode = readByteAt(9);
                    msgHandler.sendMessage(message);
                }
                break;
            }

            case -111: {
                message.what = -111;
                message.arg1 = 911;
                // Trim values are taken as raw signed Byte objects rather than through readByteAt,
                // so 0xFF arrives as -1; the index is clamped as in the read helpers.
                SettingActivity.trimPitchValue = frame.get(Math.min(6, frame.size() - 1));
                SettingActivity.trimRollValue = frame.get(Math.min(7, frame.size() - 1));
                msgHandler.sendMessage(message);
                break;
            }

            case -110: {
                message.what = -110;
                mode = readByteAt(4);
                if (mode == 0x01 || mode == 0x81)
                    message.arg1 = 921;
                if (mode == 0x02 || mode == 0x82)
                    message.arg1 = 922;
                msgHandler.sendMessage(message);
                break;
            }

            case 69: {
                message.what = 69;
                int whichButton = readByteAt(6);
                // Only a single set bit maps to a code, for example 0x10 to 4510; zero or any
                // combination such as 0x03 falls back to 4500.
                message.arg1 = whichButton == 0x01 ? 451 :
                        whichButton == 0x02 ? 452 :
                                whichButton == 0x04 ? 454 :
                                        whichButton == 0x08 ? 458 :
                                                whichButton == 0x10 ? 4510 :
                                                        whichButton == 0x20 ? 4520 : 4500;
                msgHandler.sendMessage(message);
                break;
            }

            case -128: {
                message.what = -128;
                // The high bit of byte 4 is dropped before adding the base, so 0x83 and 0x03 both
                // give 803.
                message.arg1 = (readByteAt(4) & 0x7f) + 800;
                msgHandler.sendMessage(message);
                break;
            }

            case -126: {
                message.what = -126;
                message.arg1 = (readByteAt(4) & 0x7f) + 820;
                msgHandler.sendMessage(message);
                break;
            }

            case 48: {
                message.what = 48;
                message.arg1 = (readByteAt(4) & 0x7f) + 300;
                msgHandler.sendMessage(message);
                break;
            }

            case 73: {
                message.what = 73;
                message.arg1 = (readByteAt(4) & 0x7f) + 490;
                msgHandler.sendMessage(message);
                break;
            }

            case -29: {
                message.what = -29;
                int subCommand = readByteAt(4);
                int value = readByteAt(6);
                // Sub-commands 1 to 3 are passed through as arg1 with byte 6 in arg2; any other
                // sub-command sends the message with both arguments 0.
                if (subCommand == 1) {
                    message.arg1 = 1;
                    message.arg2 = value;
                }
                if (subCommand == 2) {
                    message.arg1 = 2;
                    message.arg2 = value;
                }
                if (subCommand == 3) {
                    message.arg1 = 3;
                    message.arg2 = value;
                }
                msgHandler.sendMessage(message);
                break;
            }

            case 52: {
                message.what = 52;
                // This reply carries its two values at bytes 8 and 9, not at 6 as most others do.
                message.arg1 = readByteAt(8);
                message.arg2 = readByteAt(9);
                msgHandler.sendMessage(message);
                break;
            }

            case -106:
                message.what = -106;
                msgHandler.sendMessage(message);
                break;

            case -15:
                message.what = -15;
                msgHandler.sendMessage(message);
                break;

            case -13:
                message.what = -13;
                msgHandler.sendMessage(message);
                break;

            case 76:
                message.what = 76;
                msgHandler.sendMessage(message);
                break;

            default:
                break;
        }
    }
}
