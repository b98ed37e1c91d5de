// Stand-in for DefaultConnectionEnhancer of the modified ofx4j the loader was written against;
// ofx4j 1.6 lacks it. 1.6's OFXV1Connection opens its own connection, so there is nothing to add.
package net.sf.ofx4j.client.context;

public class DefaultConnectionEnhancer {
}
