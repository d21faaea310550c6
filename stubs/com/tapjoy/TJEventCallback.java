// Stand-in for Tapjoy's ad SDK, which no registry serves: the game's build supplies the real one.
package com.tapjoy;

public interface TJEventCallback {
	void contentDidShow(TJEvent event);
	void contentDidDisappear(TJEvent event);
	void didRequestAction(TJEvent event, TJEventRequest request);
	void sendEventCompleted(TJEvent event, boolean contentAvailable);
	void sendEventFail(TJEvent event, TJError error);
}
