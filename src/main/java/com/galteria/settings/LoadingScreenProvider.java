/*
 * Lets a caller request a loading screen that shows a message.
 */
package com.galteria.settings;

public interface LoadingScreenProvider {
    void showLoadingScreen(String message);
}
