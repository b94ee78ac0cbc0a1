/*
 * Creates the activity core and its BrilabexTextureView inside a FrameLayout in onCreateView, then
 * forwards each fragment lifecycle callback, activity result and permission result to that core.
 * The core exists from onCreateView until onDestroy, which destroys it and also clears the
 * callback stored through setCallback. That callback lives in BrilabexMain, so it is shared by the
 * whole process.
 */
package com.brilabex.aura.embedded;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brilabex.aura.BrilabexActivityCore;
import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.BrilabexTextureView;

/**
 * The map as a fragment of a host app: it holds the activity core the way BrilabexNaviActivity
 * does and hands it the lifecycle. The host starts the navigation with startNavi().
 */
public class BrilabexFragmentSupportV4 extends Fragment {
    private BrilabexActivityCore mCore = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new core is made each time the view is created, bound to the hosting activity rather
        // than to the fragment.
        mCore = new BrilabexActivityCore(requireActivity());
        FrameLayout layout = new FrameLayout(requireContext());
        BrilabexTextureView texture = new BrilabexTextureView(requireContext(), mCore);
        layout.addView(texture);
        // The texture view is already in the layout when the core's onCreate receives it.
        mCore.onCreate(texture);
        return layout;
    }

    public void startNavi() {
        // Before onCreateView or after onDestroy there is no core, and the call does nothing.
        if (mCore != null) {
            mCore.startNavi();
        }
    }

    public void setCallback(IApiCallback callback) {
        BrilabexMain.setApiCallback(callback);
    }

    @Override
    public void onStart() {
        super.onStart();
        mCore.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mCore.onResume();
    }

    @Override
    public void onPause() {
        // The core pauses before the fragment's own onPause, the reverse of the order in onResume.
        mCore.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mCore.onStop();
    }

    @Override
    public void onDestroy() {
        if (mCore != null) {
            mCore.onDestroy();
            mCore = null;
        }
        // The callback is kept in BrilabexMain rather than in the core, so it is cleared
        // separately here.
        BrilabexMain.setApiCallback(null);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCore.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // super is not called; the core alone receives the permission result.
        mCore.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mCore.onLowMemory();
    }
}
