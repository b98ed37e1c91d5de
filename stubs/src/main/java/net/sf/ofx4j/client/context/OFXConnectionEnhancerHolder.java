// Stand-in for OFXConnectionEnhancerHolder of the modified ofx4j the loader was written against;
// ofx4j 1.6 lacks it. It keeps the connection enhancer it is given.
package net.sf.ofx4j.client.context;

public class OFXConnectionEnhancerHolder {
    private static DefaultConnectionEnhancer enhancer;

    public static void setConnectionEnhancer(DefaultConnectionEnhancer connectionEnhancer) {
        enhancer = connectionEnhancer;
    }
}
