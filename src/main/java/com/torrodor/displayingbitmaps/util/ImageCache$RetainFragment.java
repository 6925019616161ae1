/*
 * Creates a Fragment that calls setRetainInstance(true), so its instance is kept across
 * configuration changes.
 */
package com.torrodor.displayingbitmaps.util;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class ImageCache$RetainFragment extends Fragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
        return;
    }
}
