/*
 * Stub: the WhistleApi form that WhistleListeningService calls, under the package it imports.
 * The served musicg 1.4.2.1 has the detector as com.musicg.api.WhistleApi(WaveHeader); this class
 * hands each call on to it, with a WaveHeader set to the recording's format.
 */
package com.musicg.sound.api;

import com.musicg.wave.WaveHeader;

public class WhistleApi {

    private final com.musicg.api.WhistleApi detector;

    public WhistleApi(int sampleRate, int bitsPerSample, int channels) {
        WaveHeader waveHeader = new WaveHeader();
        waveHeader.setChannels(channels);
        waveHeader.setBitsPerSample(bitsPerSample);
        waveHeader.setSampleRate(sampleRate);
        detector = new com.musicg.api.WhistleApi(waveHeader);
    }

    public boolean isWhistle(byte[] audioBytes) {
        return detector.isWhistle(audioBytes);
    }
}
