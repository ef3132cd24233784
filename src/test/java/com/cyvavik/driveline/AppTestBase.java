package com.cyvavik.driveline;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Each test runs the app through AppRunner against a Driveline stub of its own. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final AppRunner app = new AppRunner();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Process stub;

    @Before
    public void setUp() throws Exception {
        startStub();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Starts a new stub, with settings that override its file's, such as FEATURE_STRING=. */
    protected void startStub(String... settings) throws Exception {
        stub = AppRunner.startStub(settings);
    }

    @After
    public void stopStub() throws Exception {
        stub.destroy();
        stub.waitFor();
    }

    /** Logs in as a new user does: the first status poll's 401 opens settings. */
    protected void logIn() throws Exception {
        app.launch();
        app.waitSeconds(1);
        app.type("Username", "demo-dispatch");
        app.type("Password", "demo-pass");
        app.tap("Save");
        assertTrue(app.current() instanceof TabbedActivity);
    }

    /** Whether the sound was started, as opposed to only prepared. */
    protected boolean played(int soundId) {
        return players.stream().anyMatch(player -> player.getSourceResId() == soundId
                && player.getState() != ShadowMediaPlayer.State.PREPARED);
    }

    protected void assertShows(String text) {
        assertTrue(app.screen(), app.screen().contains(text));
    }
}
