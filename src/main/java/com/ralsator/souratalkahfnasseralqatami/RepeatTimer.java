package com.ralsator.souratalkahfnasseralqatami;

//*****************************************************************************
//
// The repeating timer under the name Podcast27421 uses: a BlinkTimer.
//
//*****************************************************************************

public class RepeatTimer extends BlinkTimer {

    public RepeatTimer(Runnable task) {
        super(task);
    }
}
