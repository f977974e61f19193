// Stand-in for com.buihha.audiorecorder (an MP3 recorder library no package registry serves):
// only the one constant the app uses.
package com.buihha.audiorecorder;

public enum PCMFormat {
    PCM_16BIT
}
