/*
 * Renders one onboarding page chosen by a page number. newInstance stores page, title and
 * description in the fragment arguments, and onCreate reads them back with defaults. onCreateView
 * then sets the title and builds the page for that number.
 */
package com.valletra.wondry2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletra.wondry2.textfields.BeaconListLightTextViewImages;

public class IntroFragment extends Fragment {

    private String title;
    private String description;
    private int page;

    /**
     * Keeping the values in the arguments bundle lets the framework restore them when it recreates
     * the fragment.
     */
    public static IntroFragment newInstance(int page, String title, String description) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putString("title", title);
        args.putString("description", description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_intro, container, false);

        ImageView backgroundImageView = (ImageView) view.findViewById(R.id.backgroundImageView);
        final TextView titleTextView = (TextView) view.findViewById(R.id.title);
        final BeaconListLightTextViewImages descriptionTextView = (BeaconListLightTextViewImages) view.findViewById(R.id.description);
        final LinearLayout startScanningLayout = (LinearLayout) view.findViewById(R.id.start_scanning_rect);

        titleTextView.setText(title);

        // Pages 0 to 2 hide the start-scanning area and pass a page-specific pair to setRange
        // before setText. Page 3 shows that area and sets no range. Any other number shows only
        // the title, with the description left unset.
        if (page == 0) {
            backgroundImageView.setImageResource(R.mipmap.intro_5);
            startScanningLayout.setVisibility(View.GONE);
            descriptionTextView.setRange(93, 194);
            descriptionTextView.setText(description);
        } else if (page == 1) {
            backgroundImageView.setImageResource(R.mipmap.intro_5);
            startScanningLayout.setVisibility(View.GONE);
            descriptionTextView.setRange(197, 234);
            descriptionTextView.setText(description);
        } else if (page == 2) {
            backgroundImageView.setImageResource(R.mipmap.intro_5);
            startScanningLayout.setVisibility(View.GONE);
            descriptionTextView.setRange(52, 121);
            descriptionTextView.setText(description);
        } else if (page == 3) {
            backgroundImageView.setImageResource(R.mipmap.intro_5);
            startScanningLayout.setVisibility(View.VISIBLE);
            descriptionTextView.setText(description);
        }

        Log.e("IntroFragment", "onCreateView(): title = " + title);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments fall back to page 0 and empty strings.
        page = getArguments().getInt("page", 0);
        title = getArguments().getString("title", "");
        description = getArguments().getString("description", "");
    }

}
