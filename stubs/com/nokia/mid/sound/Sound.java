/*
 * Stand-in for the phone's own com.nokia.mid.sound.Sound, which no registry serves. It keeps the
 * tone data it is given; there is no speaker here, so play makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    private byte[] data;

    private int type;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
    }
}
