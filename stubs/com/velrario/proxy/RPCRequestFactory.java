// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy;

import com.velrario.proxy.rpc.AddCommand;
import com.velrario.proxy.rpc.Alert;
import com.velrario.proxy.rpc.SetGlobalProperties;
import com.velrario.proxy.rpc.Speak;
import com.velrario.proxy.rpc.TTSChunk;
import com.velrario.proxy.rpc.enums.SpeechCapabilities;

import java.util.Vector;

/**
 * Builds the filled-in requests the app sends without setting each field itself.
 */
public class RPCRequestFactory
{
    /** Speaks one plain text. */
    public static Speak buildSpeak(String ttsText, Integer correlationID)
    {
        return buildSpeak(textChunks(ttsText), correlationID);
    }

    public static Speak buildSpeak(Vector<TTSChunk> ttsChunks, Integer correlationID)
    {
        Speak speak = new Speak();
        speak.setTtsChunks(ttsChunks);
        speak.setCorrelationID(correlationID);
        return speak;
    }

    public static Alert buildAlert(String alertText1, String alertText2, String alertText3, Boolean playTone, Integer duration, Integer correlationID)
    {
        Alert alert = new Alert();
        alert.setAlertText1(alertText1);
        alert.setAlertText2(alertText2);
        alert.setAlertText3(alertText3);
        alert.setPlayTone(playTone);
        alert.setDuration(duration);
        alert.setCorrelationID(correlationID);
        return alert;
    }

    /** A command with a menu entry (menuText under parentID at position) and voice words. */
    public static AddCommand buildAddCommand(Integer commandID, String menuText, Integer parentID, Integer position, Vector<String> vrCommands, Integer correlationID)
    {
        AddCommand command = buildAddCommand(commandID, vrCommands, correlationID);
        command.setMenuName(menuText);
        command.setParentID(parentID);
        command.setPosition(position);
        return command;
    }

    /** A voice-only command (no menu entry). */
    public static AddCommand buildAddCommand(Integer commandID, Vector<String> vrCommands, Integer correlationID)
    {
        AddCommand command = new AddCommand();
        command.setCmdID(commandID);
        command.setVrCommands(vrCommands);
        command.setCorrelationID(correlationID);
        return command;
    }

    public static SetGlobalProperties buildSetGlobalProperties(String helpPrompt, String timeoutPrompt, Integer correlationID)
    {
        SetGlobalProperties properties = new SetGlobalProperties();
        properties.setHelpPrompt(textChunks(helpPrompt));
        properties.setTimeoutPrompt(textChunks(timeoutPrompt));
        properties.setCorrelationID(correlationID);
        return properties;
    }

    private static Vector<TTSChunk> textChunks(String text)
    {
        Vector<TTSChunk> chunks = new Vector<TTSChunk>();
        if (text != null)
        { chunks.add(TTSChunkFactory.createChunk(SpeechCapabilities.TEXT, text)); }
        return chunks;
    }
}
