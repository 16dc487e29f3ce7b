/*
 * Builds its screen from R.xml.preferences; its entries store their values in the default shared
 * preferences, where Hello looks them up.
 */
package com.daltavan.f1;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences screen opened from the options menu. Hello reads the values on every resume.
 */
public class AppPreferences extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
