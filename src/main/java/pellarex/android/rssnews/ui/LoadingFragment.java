/*
 * Shows a static loading screen by inflating its layout into the container without attaching it.
 */
package pellarex.android.rssnews.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pellarex.android.rssnews.ResourceIds.LayoutIds;

import bratania.android.fad7.BaseFragment;

public final class LoadingFragment extends BaseFragment {

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.rn__650a8c99__fragment__loading, container, false);
    }//onCreateView()

}
