package com.fenrovo.intelligentcabinet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * 更多设置: the page that Main2Activity's row line6 puts into relative2. It holds no device command
 * of its own (every settings command word in MainActivity already has its screen), only a note and
 * a back row. The back row pops this page off the back stack directly, so, unlike the activity's
 * back key, it does not send the "查询设备类型" query.
 */
public class BlankFragment8 extends Fragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blank_fragment8, container, false);
        view.findViewById(R.id.fragment8line1).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragment8line1) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
