/*
 * MIDlet entry point that owns the GameCanvas and the display and plays the game's sounds and
 * vibration. startApp only requests a full-screen ad; constructorMainApp, startMainApp and
 * resumeMainApp create the canvas when needed and put it on screen. exit shows an ad with showAt
 * end. playSound and vibrate read the sound and vibration flags from the canvas's ScreenManager,
 * so the canvas must exist before either runs.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class SpeedUpMidlet extends MIDlet implements AdCallback{
	private GameCanvas gameCanvas;
	private Display display;
	private Player wrongSound;
	private Player beepSound;
	private Player miscSound;
	/**
	 * Set only in constructorMainApp; startMainApp passes it to GameCanvas and Display.getDisplay.
	 */
	static SpeedUpMidlet instance ;
	public Displayable vservDisplayable;


	public SpeedUpMidlet() {
	}
	  
	public void constructorMainApp() {
		SpeedUpMidlet.instance = this ;
		// Both this and startMainApp create the canvas only if none exists, so either may run
		// first without making a second one.
		if(gameCanvas == null)
			gameCanvas = new GameCanvas(this);
		display =Display.getDisplay(SpeedUpMidlet.instance);
		 
	}
	public void  startMainApp() {
		if(gameCanvas == null)
			gameCanvas = new GameCanvas(SpeedUpMidlet.instance);
		display =Display.getDisplay(SpeedUpMidlet.instance);
		display.setCurrent(gameCanvas);
	}
	
	public void  resumeMainApp() {
		Display.getDisplay(this).setCurrent(gameCanvas);
	}
    
	public void startApp() {
			 showFullScreenVservAd(0);
	}
	
	/**
	 * adType 0, 1 and 2 set showAt to start, mid and end; any other value leaves showAt out. A new
	 * FullScreenAd is made with these properties on every call.
	 */
	public void showFullScreenVservAd(int adType) {
 
	    	Hashtable adProperties = new Hashtable();
			adProperties.put("zoneId", "YOUR_ZONE_ID");
			adProperties.put("viewMandatory", "false");
			adProperties.put("geoData", "true");
	    	 
	    	switch (adType) {
			case 0:
				adProperties.put("showAt", "start");
				break;
			case 1:
				adProperties.put("showAt", "mid");
				break;
			case 2:
				adProperties.put("showAt", "end");
				break;
			default:
				break;
			} 
			new FullScreenAd(this,adProperties);		
	}
	
	public void destroyApp(boolean unconditional) {
	
	}
    protected void pauseApp() {}
   
	public void exit() {
		// destroyApp has an empty body, so exit's work is showing the ad with showAt end.
		destroyApp(true);
		showFullScreenVservAd(2);
	}
	
	/**
	 * Creates, realizes and prefetches each of the three players not made yet, so a first
	 * playSound need not load; a failure prints its trace and leaves the later players unmade.
	 */
	public void loadSounds() {
		try {
			if(wrongSound == null) {
				wrongSound = Manager.createPlayer(getClass().getResourceAsStream("/res/sounds/Wrong-06.wav"), "audio/X-wav");
				if(wrongSound.getState() != Player.STARTED) {
					wrongSound.realize();
					wrongSound.prefetch();
				}
			}
			
			if(beepSound == null) {
				beepSound = Manager.createPlayer(getClass().getResourceAsStream("/res/sounds/Beep-03.wav"), "audio/X-wav");
				if(beepSound.getState() != Player.STARTED) {
					beepSound.realize();
					beepSound.prefetch();
				}
			}
			
			if(miscSound == null) {
				miscSound = Manager.createPlayer(getClass().getResourceAsStream("/res/sounds/Misc-06.wav"), "audio/X-wav");
				if(miscSound.getState() != Player.STARTED) {
					miscSound.realize();
					miscSound.prefetch();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Type 0 also vibrates, even with sound off, subject to the vibration flag. A player is
	 * created on first use, or, when it exists and is not playing, stopped, deallocated and
	 * prefetched again before starting; a call while that sound still plays does nothing, and
	 * errors are ignored.
	 */
	public void playSound(int type) {
		if (type == 0)
			vibrate();

		if (!gameCanvas.screenManager.soundEnabled)
			return;

		try {
			switch (type) {
			case 0:
				if (wrongSound == null) {

					wrongSound = Manager
							.createPlayer(
									getClass()
											.getResourceAsStream("/res/sounds/Wrong-06.wav"),
									"audio/X-wav");
					if (wrongSound.getState() != Player.STARTED) {
						wrongSound.realize();
						wrongSound.prefetch();
						wrongSound.start();
					}
				} else if (wrongSound.getState() != Player.STARTED) {
					wrongSound.stop();
					wrongSound.deallocate();
					wrongSound.realize();
					wrongSound.prefetch();
					wrongSound.start();
				}
				break;
			case 1:
				if (beepSound == null) {
					beepSound = Manager
							.createPlayer(
									getClass()
											.getResourceAsStream("/res/sounds/Beep-03.wav"),
									"audio/X-wav");
					if (beepSound.getState() != Player.STARTED) {
						beepSound.realize();
						beepSound.prefetch();
						// Only the beep is set to full volume, on each start.
						VolumeControl vc = (VolumeControl) beepSound
								.getControl("VolumeControl");
						vc.setLevel(100);
						beepSound.start();
					}
				} else if (beepSound.getState() != Player.STARTED) {
					beepSound.stop();
					beepSound.deallocate();
					beepSound.realize();
					beepSound.prefetch();
					VolumeControl vc = (VolumeControl) beepSound
							.getControl("VolumeControl");
					vc.setLevel(100);
					beepSound.start();
				}
				break;
			case 2:
				if (miscSound == null) {
					miscSound = Manager
							.createPlayer(
									getClass()
											.getResourceAsStream("/res/sounds/Misc-06.wav"),
									"audio/X-wav");
					if (miscSound.getState() != Player.STARTED) {
						miscSound.realize();
						miscSound.prefetch();
						miscSound.start();
					}
				} else if (miscSound.getState() != Player.STARTED) {
					miscSound.stop();
					miscSound.deallocate();
					miscSound.realize();
					miscSound.prefetch();
					miscSound.start();
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Stops whichever players are playing; they stay allocated for the next playSound.
	 */
	public void stopSound() {
		try {
			if ((wrongSound != null) && (wrongSound.getState() == Player.STARTED)) {
				wrongSound.stop();
			}
			if ((beepSound != null) && (beepSound.getState() == Player.STARTED)) {
				beepSound.stop();
			}
			if ((miscSound != null) && (miscSound.getState() == Player.STARTED)) {
				miscSound.stop();
			}
		} catch (Exception e) {
		}
	}
	
	public void vibrate() {
		if (!gameCanvas.screenManager.vibrationEnabled) {
			return;
		}
		try	{

			// Display.vibrate takes milliseconds; the DeviceControl call below runs only if this
			// one throws, at level 100 for 1000 ms.
			display.vibrate(250);
		} catch (Exception e) 	{
			// fall back to the Nokia vibration API
			try {
				DeviceControl.startVibra(100, 1000L);
			}	catch (Exception ignored) {
			}
		}
	}
}
