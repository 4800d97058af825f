/*
 * Declares a single no-argument callback, displayElement, for showing an element.
 */
package com.ixrerel.skinsforgirlforminecraftgirl.interfaces;

public interface IDisplayElement {

    void displayElement();
}
