// Stand-in for Tapjoy's ad SDK, which no registry serves: the game's build supplies the real one.
package com.tapjoy;

public class TJEventRequest {
}
