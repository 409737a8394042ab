/*
 * Names the two states a button can take: pressed or unpressed.
 */
package com.galteria.fragmentutils;

public enum ButtonState
{
    PRESSED,
    UNPRESSED;
}
