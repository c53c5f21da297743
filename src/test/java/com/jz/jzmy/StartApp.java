package com.jz.jzmy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * The start command (see README): starts the stand-in server, then the app under Robolectric as
 * Android starts it, and prints the SDK's init result and the game page it loads.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = PageShadow.class)
public class StartApp {

    @Test
    public void start() {
        StubServer.start();
        try {
            GamePage page = GamePage.start();
            // The first event is the SDK's init result, so wait until one arrives.
            GamePage.waitFor(() -> !page.events.isEmpty());
            System.out.println("init result: " + page.events.get(0));
            // Only a successful init (1000) creates the game view. After a failure the view stays
            // null, and waiting for it would never end.
            if (page.events.get(0).equals("onInit 1000")) {
                GamePage.waitFor(() -> page.view() != null);
                System.out.println("game page: " + page.shadow().getLastLoadedUrl());
            }
        } finally {
            // In finally so the server stops even when a wait above fails.
            StubServer.stop();
        }
    }
}
