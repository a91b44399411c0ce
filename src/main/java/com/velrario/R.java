package com.velrario;

public final class R {
    public static final class drawable {
        public static final int ic_sdl=0x7f02022c;
        public static final int sdl_tray_icon=0x7f0202f4;
    }
}
