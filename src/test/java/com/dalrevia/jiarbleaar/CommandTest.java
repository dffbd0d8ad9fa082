/*
 * Checks the bytes the manager builds against values worked out beforehand. A frame wraps the
 * command and its length-prefixed payload between F2 80 plus a sequence byte at the front and an
 * XOR byte plus F3 at the end. Door and floor payloads end with three AES output bytes and the
 * first QIAN byte; a three-byte ID or only two floors give all zeros instead.
 */
package com.dalrevia.jiarbleaar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalrevia.jiarbleaar.bluetooth.BluethoothClientManager;
import com.dalrevia.jiarbleaar.util.ConvertUtils;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The command bytes. Expected cipher bytes come from openssl: AES-128-CBC with the ASCII of
 * KEY as key and the ASCII of QIAN as IV.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    static final String QIAN = "A1B2C3D412345678";
    static final String KEY = "0123456789ABCDEF";
    static final byte[] ID = {0x01, 0x02, 0x03, 0x04};

    private BluethoothClientManager manager;

    @Before
    public void setUp() {
        manager = BluethoothClientManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void getCmdFramesThePayloadWithSequenceAndXor() {
        byte[] frame = manager.getCmd((byte) 0x21, new byte[]{0x11, 0x22});
        // The sequence byte isn't fixed by the test, so it is read back from the frame.
        byte seq = frame[2];
        // The XOR covers every byte from 80 through the last payload byte, the length 02 included.
        byte chk = (byte) (0x80 ^ seq ^ 0x21 ^ 0x02 ^ 0x11 ^ 0x22);
        assertArrayEquals(new byte[]{(byte) 0xF2, (byte) 0x80, seq, 0x21, 0x02, 0x11, 0x22, chk, (byte) 0xF3}, frame);
        assertEquals(0, manager.getCmd((byte) 0x21, null).length);
    }

    @Test
    public void getOpenDoorTakesThreeCipherBytesAndTheFirstQianByte() throws Exception {
        // openssl over 00 01 02 03 04 00 gives 89 af e3 ...
        assertArrayEquals(new byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x00, (byte) 0x89, (byte) 0xAF, (byte) 0xE3, (byte) 0xA1},
                manager.getOpenDoor(ID, QIAN, KEY));
        assertArrayEquals(new byte[10], manager.getOpenDoor(new byte[]{1, 2, 3}, QIAN, KEY));
    }

    @Test
    public void getOpenFloorTakesTheCipherBytesFromTheLastBlock() throws Exception {
        // openssl over 00 .. 07 gives 10 fc 34 ...
        assertArrayEquals(new byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x10, (byte) 0xFC, 0x34, (byte) 0xA1},
                manager.getOpenFloor(ID, new byte[]{0x05, 0x06, 0x07}, QIAN, KEY));
        // 13 floors: openssl over 00 .. 11 gives two blocks, the second starting 30 29 52
        byte[] floors = {0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11};
        // 13 floors make 18 plain bytes, so two AES blocks, and the three bytes come from the
        // second: 18 + 3 + 1 = 22.
        byte[] payload = manager.getOpenFloor(ID, floors, QIAN, KEY);
        assertEquals(22, payload.length);
        assertArrayEquals(new byte[]{0x30, 0x29, 0x52, (byte) 0xA1}, Arrays.copyOfRange(payload, 18, 22));
        assertArrayEquals(new byte[11], manager.getOpenFloor(ID, new byte[]{1, 2}, QIAN, KEY));
    }

    @Test
    public void getOpenByteMapsFloorsToBits() {
        // Position p sets mask 80 >> ((p - 1) % 8) in byte 3 + (p - 1) / 8, so 59 gives byte 10,
        // mask 20; the trailing 00 sets nothing.
        byte[] expected = new byte[17];
        expected[0] = 0x11;
        expected[1] = 0x22;
        expected[2] = (byte) 0xF0;
        expected[3] = (byte) 0x80;  // 0x01: position 1
        expected[10] = 0x20;        // 0x83: position 3 + 56 = 59
        assertArrayEquals(expected, ConvertUtils.getOpenByte(new byte[]{0x11, 0x22, 0x01, (byte) 0x83, 0x00}));
    }
}
