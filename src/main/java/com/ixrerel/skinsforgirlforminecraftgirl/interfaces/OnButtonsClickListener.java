/*
 * Player controls that MusicPlayer implements and that its notification receiver calls when a
 * button is tapped.
 */
package com.ixrerel.skinsforgirlforminecraftgirl.interfaces;

public interface OnButtonsClickListener {
    void next();
    void back();
    void startPlay();
    void stopPlay();
    void pause();
}
