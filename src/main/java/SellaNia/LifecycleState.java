package SellaNia;

/**
 * Screen callbacks forwarded from the MIDlet lifecycle.
 */
public interface LifecycleState {
	void start2();

	void pause();

	void destroy();
}
