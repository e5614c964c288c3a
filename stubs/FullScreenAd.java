import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the vserv ad SDK's full-screen ad, which is not served here. It shows no ad and
 * hands control back at once, as the real one does after its ad: "start" builds and starts the
 * app, "end" destroys the MIDlet, anything else resumes the app.
 */
public class FullScreenAd {
	public FullScreenAd(MIDlet midlet, Hashtable properties) {
		Object showAt = properties.get("showAt");
		if ("start".equals(showAt)) {
			((AdCallback) midlet).constructorMainApp();
			((AdCallback) midlet).startMainApp();
		} else if ("end".equals(showAt)) {
			midlet.notifyDestroyed();
		} else {
			((AdCallback) midlet).resumeMainApp();
		}
	}
}
