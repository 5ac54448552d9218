package com.ralsator.souratalkahfnasseralqatami;

import android.content.Context;

//*****************************************************************************
//
// Labels of the screens named in activity_000_classes.
//
//*****************************************************************************

public final class ClassLabels {

    private ClassLabels() {
    }

    // The class name at the index, or "" when the index names none (-1 for a
    // parent that was not found).

    public static String buildLabel(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // Any index outside the array, not only -1, gives "" instead of an
        // ArrayIndexOutOfBoundsException.
        return index >= 0 && index < classNames.length ? classNames[index] : "";
    }
}
