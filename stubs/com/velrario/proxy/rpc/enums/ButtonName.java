// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc.enums;

// Declared in this order on purpose: the app hands favourite stations to the presets in declaration order.
public enum ButtonName
{
    OK, SEEKLEFT, SEEKRIGHT, TUNEUP, TUNEDOWN, PRESET_0, PRESET_1, PRESET_2, PRESET_3, PRESET_4, PRESET_5, PRESET_6, PRESET_7, PRESET_8, PRESET_9, CUSTOM_BUTTON
}
