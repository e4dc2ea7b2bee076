// Stand-in for the Google Cast framework's MiniControllerFragment: the bar that controls what a
// cast device plays. It shows only while a cast session is on, and the stand-in SessionManager
// never has one, so its view stays gone.
package com.google.android.gms.cast.framework.media.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.cast.framework.CastContext;

public class MiniControllerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty frame here; the real fragment inflates the playback controls.
        View view = new FrameLayout(inflater.getContext());
        boolean casting = CastContext.getSharedInstance(inflater.getContext()).getSessionManager().getCurrentCastSession() != null;
        view.setVisibility(casting ? View.VISIBLE : View.GONE);
        return view;
    }
}
