// Stand-in for Tapjoy's ad SDK, which no registry serves: the game's build supplies the real one.
package com.tapjoy;

public interface TapjoyAwardPointsNotifier {
	void getAwardPointsResponse(String currencyName, int pointTotal);
	void getAwardPointsResponseFailed(String error);
}
