// Stand-in for the Cauly ad SDK (not served by any registry here): the settings of a Cauly
// banner, as built by CaulyAdInfoBuilder. The placeholder banner needs none of them, so none are
// kept.
package com.fsn.cauly;

/** Settings of a Cauly banner. Built with {@link CaulyAdInfoBuilder}. */
public class CaulyAdInfo {

    CaulyAdInfo() {
    }
}
