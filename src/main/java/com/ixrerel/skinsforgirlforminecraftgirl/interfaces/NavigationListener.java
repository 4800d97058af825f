/*
 * Callback for opening a screen by action, optionally adding it to the back stack.
 */
package com.ixrerel.skinsforgirlforminecraftgirl.interfaces;

public interface NavigationListener {
    void openScreen(String action, boolean addToBackStack);
}
