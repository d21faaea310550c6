// Stand-in for Tapjoy's ad SDK, which no registry serves: the game's build supplies the real one.
package com.tapjoy;

public interface TapjoyViewNotifier {
	/** viewType: 0 offers, 1 full-screen ad. */
	void viewWillOpen(int viewType);
	void viewDidOpen(int viewType);
	void viewWillClose(int viewType);
	void viewDidClose(int viewType);
}
