// Stand-in for the old AdMob SDK (com.google.ads), an ad service that is not served: only the members the app calls.
package com.google.ads;

public interface Ad {
}
