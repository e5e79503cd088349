// Stand-in for the renamed JSS fork's class Q: the NULL used as algorithm parameters.
// Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

public class Q extends NULL {
}
