/**
 * Stand-in for the vserv ad SDK's banner listener, which is not served here: told when a banner ad
 * has arrived or failed.
 */
public interface AdListener {
	void onAdReceived(Object source);

	void onAdFailed();
}
