// Stand-in for Smart AdServer's ad element (com.smartadserver.android.library.d.a, an obfuscated
// name of the Smart AdServer SDK, which no registry serves): the ad a SASAdView loaded.
package com.smartadserver.android.library.d;

public class a {
}
