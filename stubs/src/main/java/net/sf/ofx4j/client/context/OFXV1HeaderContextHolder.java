// Stand-in for OFXV1HeaderContextHolder of the modified ofx4j the loader was written against;
// ofx4j 1.6 lacks it. It keeps the header context it is given.
package net.sf.ofx4j.client.context;

public class OFXV1HeaderContextHolder {
    private static DefaultV1HeaderContext context;

    public static void setOFXV1HeaderContext(DefaultV1HeaderContext headerContext) {
        context = headerContext;
    }
}
