/*
 * A slide that shows the layout resource it was created with. newInstance stores the id in the
 * fragment arguments under "layoutResId", onCreate reads it back into the field and onCreateView
 * inflates it without attaching it to the container. Because the id lives in the arguments, a
 * fragment recreated by the system shows the same layout.
 */
package pl.nortenex.polishairpollution.activity.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class IntroSlideFragment extends Fragment {
    private int layoutResId;

    public static IntroSlideFragment newInstance(int layoutResId)
    {
        IntroSlideFragment sampleSlide = new IntroSlideFragment();

        Bundle args = new Bundle();
        args.putInt("layoutResId", layoutResId);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("layoutResId")) {
            layoutResId = getArguments().getInt("layoutResId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutResId, container, false);
    }
}
