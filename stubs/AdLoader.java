import javax.microedition.lcdui.Image;

/**
 * Stand-in for the vserv ad SDK's banner loader, which is not served here. load() answers at once
 * with an "image" ad, a blank 300 x 40 placeholder banner; destroy() drops it.
 */
public class AdLoader {
	boolean loaded;
	private AdListener listener;
	private Image ad;

	public AdLoader(AdListener listener) {
		this.listener = listener;
	}

	public void load() {
		ad = Image.createImage(300, 40);
		loaded = true;
		listener.onAdReceived(this);
	}

	public String getType() {
		return "image";
	}

	public Object getAd() {
		return ad;
	}

	public void destroy() {
		loaded = false;
		ad = null;
	}
}
