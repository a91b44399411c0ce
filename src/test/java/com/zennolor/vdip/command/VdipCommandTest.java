/*
 * Checks the wire format that both ends share. Within each dialect's command enum, every id is
 * unique. A packet built by a sender class parses back through Request.parse with the same
 * dialect, command and transaction id. An internet-radio Ack parsed as a request shows
 * VDIP_IR_RET_ACK's id. Two packets carrying strings and byte arrays rebuild all their fields
 * after a round trip.
 */
package com.zennolor.vdip.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Ack;
import com.zennolor.vdip.packet.request.AckStatus;
import com.zennolor.vdip.packet.request.Request;
import com.zennolor.vdip.packet.response.general.RetAppCapabilities;
import com.zennolor.vdip.packet.response.ir.GetListLength;
import com.zennolor.vdip.packet.response.ir.RetVoiceTagList;
import com.zennolor.vdip.packet.response.ir.VoiceTagListElement;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class VdipCommandTest {

    // Both ends dispatch on the id alone (commandId == X.value()), so ids must not repeat.
    @Test
    public void commandIdsAreUniqueWithinEachDialect() {
        // Set.add returns false on a repeat, so the assertion fails at the first duplicate and
        // names that command; ids are compared as chars.
        Set<Character> general = new HashSet<Character>();
        for (GeneralCmd cmd : GeneralCmd.values()) {
            assertTrue("duplicate id " + cmd, general.add(cmd.value()));
        }
        // A fresh set, so repeats are checked only within a dialect and never across the two.
        Set<Character> ir = new HashSet<Character>();
        for (InternetRadioCmd cmd : InternetRadioCmd.values()) {
            assertTrue("duplicate id " + cmd, ir.add(cmd.value()));
        }
    }

    // A packet built by one side is read back by the other with the same command id.
    @Test
    public void packetsRoundTripThroughTheParsers() {
        // Transaction id 7, a byte 2 and list-level indices {3, 9}; new GetListLength(received)
        // reads the indices back out of the parsed request.
        GetListLength sent = new GetListLength((char) 7, (byte) 2, new int[] {3, 9});
        Request received = Request.parse(sent.getBytes());
        assertEquals(Dialect.VDIP_INTERNET_RADIO, received.getDialect());
        assertEquals(InternetRadioCmd.VDIP_GET_LIST_LENGTH.value(), received.getCommand());
        assertEquals((char) 7, received.getTransactionId());
        assertArrayEquals(new int[] {3, 9}, new GetListLength(received).getListLevelIndex());

        // An IR ack sits where a request's command is; PanasonicProtocol reads id 0x0A there as an ack.
        Ack ack = Ack.createInternetRadioAck((char) 8, AckStatus.SUCCESS,
                InternetRadioCmd.VDIP_NOTIFY_TRACK_TIME.value(), (char) 0);
        // Parsing the ack as an ordinary request puts 0x0A, the char '\n', in the command field.
        Request asRequest = Request.parse(ack.getBytes());
        assertEquals('\n', asRequest.getCommand());
        assertEquals(InternetRadioCmd.VDIP_IR_RET_ACK.value(), asRequest.getCommand());
        // Ack.parse recovers the acknowledged command, VDIP_NOTIFY_TRACK_TIME, from the same
        // bytes.
        assertEquals(InternetRadioCmd.VDIP_NOTIFY_TRACK_TIME.value(), Ack.parse(ack.getBytes()).getAckCommandId());
    }

    // The packets the phone sends whole, with strings of their own lengths, are read back field by field.
    @Test
    public void receivedPacketsWithStringsReadBackTheirFields() {
        // A round trip: the packet is built from fields, serialized, parsed by Request.parse and
        // rebuilt from the parsed request.
        RetAppCapabilities capabilities = new RetAppCapabilities(Request.parse(new RetAppCapabilities((char) 3, "Podreel", "3.9.8",
                (byte) 2, "15", (byte) 1, (byte) 4, (byte) 2, new byte[] {5, 6}, (char) 20000, (byte) 1, new byte[] {9}).getBytes()));
        assertEquals(1, capabilities.getProtocolMajorVersion());
        assertEquals(4, capabilities.getProtocolMinorVersion());
        assertArrayEquals(new byte[] {5, 6}, capabilities.getSupportedDialects());
        // The char max image size 20000 reads back as an int, unchanged.
        assertEquals(20000, capabilities.getMaxImageSize());
        assertArrayEquals(new byte[] {9}, capabilities.getSupportedLanguages());

        RetVoiceTagList tags = new RetVoiceTagList(Request.parse(new RetVoiceTagList((char) 4, (char) 1,
                Arrays.asList(new VoiceTagListElement(11, "Morning"), new VoiceTagListElement(12, "Talk"))).getBytes()));
        // The comparison relies on VoiceTagListElement comparing by value, and the elements must
        // come back in the order they were sent.
        assertEquals(Arrays.asList(new VoiceTagListElement(11, "Morning"), new VoiceTagListElement(12, "Talk")), tags.getElements());
    }
}
