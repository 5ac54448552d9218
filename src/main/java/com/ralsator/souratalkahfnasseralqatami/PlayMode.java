package com.ralsator.souratalkahfnasseralqatami;

//*****************************************************************************
//
// How an episode is played: streamed, or downloaded and then played. The
// DEFAULT_PLAY_MODE preference stores these names.
//
//*****************************************************************************

public enum PlayMode {
    /**
     * Stored by name, so renaming a constant makes saved preferences fail valueOf.
     */
    STREAM,
    DOWNLOAD_AND_PLAY
}
