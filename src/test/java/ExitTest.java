import static org.junit.Assert.*;

import org.junit.Test;

/** Quitting from the main menu: the save-and-exit state 0, then -1 ends the frame loop. */
public class ExitTest {

    @Test
    public void exitFromTheMainMenuEndsTheLoop() throws Exception {
        MicroEmu.start();
        // Set here so the final assertion shows that reaching state -1 cleared it.
        Game.running = true;
        MicroEmu.press(-1);
        MicroEmu.frames(2);
        MicroEmu.press(-5);
        assertTrue("save and exit", MicroEmu.until(0, 20));
        assertTrue(MicroEmu.until(-1, 20));
        assertFalse(Game.running);
    }
}
