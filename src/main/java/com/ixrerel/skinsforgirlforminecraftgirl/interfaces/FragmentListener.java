/*
 * Callback for swapping the shown fragment, given an action, a back-stack choice, a title and a
 * URI.
 */
package com.ixrerel.skinsforgirlforminecraftgirl.interfaces;

public interface FragmentListener {
    void changeFragment(String action, boolean addToBackStack, String title, String uri);
}
