// Stand-in for the IMA ads SDK's VideoAdPlayer (com.google.ads.interactivemedia.v3), which is not
// served here: the type the player's VideoAdPlayerSource hook names. No ad plays in this build, so
// no member of it is called.
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {
}
