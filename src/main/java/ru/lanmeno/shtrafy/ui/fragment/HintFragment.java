/*
 * Shows a single hint made of an image and a text, both given as resource ids that newInstance
 * stores in the arguments and onCreateView applies.
 */
package ru.lanmeno.shtrafy.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.lanmeno.shtrafy.R;

public class HintFragment extends BaseFragment {

    /**
     * Bundle keys that newInstance writes and onCreateView checks and reads.
     */
    private static final String EXTRAS_KEY_HINT_DRAWABLE_RES_ID = "EXTRAS_KEY_HINT_DRAWABLE_RES_ID";
    private static final String EXTRAS_KEY_HINT_TEXT_RES_ID = "EXTRAS_KEY_HINT_TEXT_RES_ID";

    public static HintFragment newInstance(int hintDrawableResId, int hintTextResId) {
        HintFragment f = new HintFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRAS_KEY_HINT_DRAWABLE_RES_ID, hintDrawableResId);
        args.putInt(EXTRAS_KEY_HINT_TEXT_RES_ID, hintTextResId);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hint, container, false);

        Bundle args = getArguments();
        // Both ids must be present; a missing key throws when the view is created, not when the
        // fragment is constructed.
        if((args == null) || (args.containsKey(EXTRAS_KEY_HINT_DRAWABLE_RES_ID) == false) || (args.containsKey(EXTRAS_KEY_HINT_TEXT_RES_ID) == false)) {
            throw new IllegalArgumentException(getClass().getSimpleName() + ": Arguments not passed.");
        }
        int hintDrawableResId = args.getInt(EXTRAS_KEY_HINT_DRAWABLE_RES_ID);
        int hintTextResId = args.getInt(EXTRAS_KEY_HINT_TEXT_RES_ID);

        ImageView hintImageView = (ImageView)view.findViewById(R.id.hintImageView);
        // The ids go straight to the views as resource references, so they must name a drawable
        // and a string respectively.
        hintImageView.setImageResource(hintDrawableResId);
        TextView hintTextView = (TextView)view.findViewById(R.id.hintTextView);
        hintTextView.setText(hintTextResId);

        return view;
    }
}
