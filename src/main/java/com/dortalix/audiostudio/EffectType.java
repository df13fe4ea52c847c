/*
 * Lists constants for equalizer bands, pitch and tempo shift, karaoke, reverb, flanger, filter,
 * gate, whoosh and echo settings.
 */
package com.dortalix.audiostudio;

// Enum to identify each effect
enum EffectType {
    EQ_BASS,
    EQ_MID,
    EQ_HI,
    PITCH_TEMPO_SHIFT,
    PITCH_SHIFT,
    TEMPO_SHIFT,
    KARAOKE,
    REVERB,
    ROOM_SIZE,
    REVERB_DAMP,
    REVERB_WIDTH,
    FLANGER,
    FILTER,
    GATE,
    WHOOSH,
    WHOOSH_FREQUENCY,
    ECHO_MIX,
    ECHO_TEMPO,
    ECHO_DECAY,
    ECHO_BEATS
}
