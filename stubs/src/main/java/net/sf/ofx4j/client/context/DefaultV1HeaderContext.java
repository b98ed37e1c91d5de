// Stand-in for DefaultV1HeaderContext of the modified ofx4j the loader was written against; ofx4j
// 1.6 lacks it. It keeps the institution's OFX v1 header version; 1.6's OFXV1Connection writes its
// own header.
package net.sf.ofx4j.client.context;

public class DefaultV1HeaderContext {
    private final String headerVersion;

    public DefaultV1HeaderContext(String headerVersion) {
        this.headerVersion = headerVersion;
    }
}
