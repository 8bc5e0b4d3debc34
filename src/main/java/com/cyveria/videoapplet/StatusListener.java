/*
 * Callback interface whose one method receives a FeatureFlagEvent.
 */
package com.cyveria.videoapplet;

public interface StatusListener {

    void handle(FeatureFlagEvent ffe);
}
