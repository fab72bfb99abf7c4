import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up from the MIDlet to the main menu, through the frame loop and the dispatcher. */
public class BootTest {

    @BeforeClass
    public static void boot() throws Exception {
        MicroEmu.start();
    }

    @Test
    public void startsAndReachesTheMainMenu() {
        assertTrue("loading screen", MicroEmu.until(13, 2000));
        MicroEmu.frames(3);
        MicroEmu.press(-5);
        assertTrue("sound question, state " + GameCanvas.state, MicroEmu.until(15, 50));
        MicroEmu.press(-5);
        assertTrue("press start", MicroEmu.until(16, 50));
        MicroEmu.frames(5);
        MicroEmu.press(-5);
        assertTrue("main menu, state " + GameCanvas.state, MicroEmu.until(17, 100));
    }
}
