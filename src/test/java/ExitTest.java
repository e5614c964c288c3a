/*
 * Taps Exit on the main menu and waits for the emulator to drop the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTest {

	@Test
	public void exitEndsTheProgramThroughTheEndAd() {
		tap(menu.exitButton);
		waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != SpeedUpMidlet.instance);
	}
}
