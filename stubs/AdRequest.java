import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the vserv ad SDK's app registration, which is not served here; it registers
 * nothing and sends no request.
 */
public class AdRequest {
	public AdRequest(MIDlet midlet, Hashtable properties) {
	}
}
