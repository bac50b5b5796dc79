/*
 * Start, pause and destroy hooks that the MIDlet forwards to the active screen.
 */
package SellaNia;

public interface LifecycleState {
	void start();

	void pause();

	void destroy();
}
