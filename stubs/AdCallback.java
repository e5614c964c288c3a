/**
 * Stand-in for the vserv ad SDK's AdCallback, which is not served here: the calls a full-screen ad
 * makes back into the MIDlet once it has been shown.
 */
public interface AdCallback {
	void constructorMainApp();

	void startMainApp();

	void resumeMainApp();
}
