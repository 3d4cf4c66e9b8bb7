package com.sollevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheAppInTheBridgeWebView() throws Exception {
        MainActivity app = (MainActivity) Start.launch().get();
        assertNotNull(app.getBridge());
        assertEquals("https://localhost", shadowOf(app.getBridge().getWebView()).getLastLoadedUrl());
    }
}
