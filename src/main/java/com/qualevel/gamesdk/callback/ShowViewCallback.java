package com.qualevel.gamesdk.callback;

/** Told when one of the SDK's screens shows and when the player closes it. */
public interface ShowViewCallback {
    void onViewShow();

    void onViewDismiss();
}
