package com.sytedor.tbg.wjapp.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pending load mpv keeps until its render context starts. */
public class OpenRequestTest {
    @Test
    public void copyKeepsTheFieldsTheMaskNames() {
        OpenRequest source = new OpenRequest(5_000L, "http://127.0.0.1/a.mp4", true);
        assertEquals(new OpenRequest(0L, "http://127.0.0.1/a.mp4", false), OpenRequest.copy(source, false, 0L, 0));
        assertEquals(new OpenRequest(0L, "http://127.0.0.1/a.mp4", true), OpenRequest.copy(source, false, 0L, 2));
        assertEquals(new OpenRequest(5_000L, "http://127.0.0.1/a.mp4", false), OpenRequest.copy(source, false, 0L, 4));
        assertEquals(source, OpenRequest.copy(source, false, 0L, 6));
    }
}
