/*
 * Remote input: volume, raw key events, text entry, and fixed navigation and editing keys.
 */
package com.rentevio.ik.compat;

interface IInput {
    int getVolume();
    void setVolume(int value);
    void sendKeyEvent(int keyEvent);
    void inputText(String text);
    void dpadLeft();
    void dpadRight();
    void dpadUp();
    void dpadDown();
    void enter();
    void backSpace();
    void altF4();
}
