package music.hitsblender.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import music.hitsblender.R;

/**
 * One full-screen image page of the tutorial.
 */
public class TutorialFragment extends Fragment {

    private static final String ARG_IMAGE = "image";
    private static final String ARG_PAGE_NUMBER = "page_number";

    /**
     * Call before the fragment is added. The values go into the arguments, so a fragment restored
     * by the pager after recreation shows the same image.
     */
    public void setImage(int drawableResId, int pageNumber) {
        Bundle args = new Bundle();
        args.putInt(ARG_IMAGE, drawableResId);
        args.putInt(ARG_PAGE_NUMBER, pageNumber);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = (ImageView) inflater.inflate(R.layout.fragment_tutorial, container, false);
        if (getArguments() != null) {
            imageView.setImageResource(getArguments().getInt(ARG_IMAGE));
        }
        return imageView;
    }
}
