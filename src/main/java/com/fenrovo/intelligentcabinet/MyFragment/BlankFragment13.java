/*
 * Fragment that only inflates the fragment_blank_fragment13 layout and adds no behaviour.
 */
package com.fenrovo.intelligentcabinet.MyFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.fenrovo.intelligentcabinet.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class BlankFragment13 extends Fragment {


    /**
     * Passing false for attachToRoot leaves it to the fragment manager to add the returned view to
     * container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_blank_fragment13, container, false);
    }
}
