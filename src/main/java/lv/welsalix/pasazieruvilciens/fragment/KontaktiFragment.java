package lv.welsalix.pasazieruvilciens.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.activities.MainActivity;

/**
 * The contacts page (its text comes from the layout), with a row that opens the intro's language
 * chooser.
 */
public class KontaktiFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kontakti, container, false);
        view.findViewById(R.id.rlChangeLanguage).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rlChangeLanguage) {
            ((MainActivity) getActivity()).openIntro(true);
        }
    }
}
