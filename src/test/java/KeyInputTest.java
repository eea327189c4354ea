import static org.junit.Assert.*;

import org.junit.Test;

/** The game is not started here, so no frame reads the keys while the test does. */
public class KeyInputTest {
    @Test
    public void aTapAfterTheFrameReadTheKeysOutlastsTheFramesClear() {
        // A state set after the frame's clear still reads as pressed on the next update, and only
        // on that one.
        KeyInput.setState(4096);
        KeyInput.clear();
        KeyInput.update();
        assertTrue(KeyInput.isPressed(4096));
        KeyInput.update();
        assertFalse(KeyInput.isPressed(4096));
    }
}
