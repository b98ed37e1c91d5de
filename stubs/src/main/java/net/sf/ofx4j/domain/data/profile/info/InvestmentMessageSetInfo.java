// Replaces ofx4j 1.6's class of the same package and name; it stands ahead of the ofx4j jar on the
// classpath. 1.6 parses a profile's INVSTMTMSGSETV1 into version1Info, but
// ProfileResponse.getMessageSetProfile reads the set's version-specific list, which parsing left
// empty, so the investment URL of a profile was never found. Here setting version1Info also makes
// it that list, as in the modified ofx4j the loader was written against.
package net.sf.ofx4j.domain.data.profile.info;

import java.util.Collections;

import net.sf.ofx4j.domain.data.profile.AbstractMessageSetInfo;
import net.sf.ofx4j.meta.Aggregate;
import net.sf.ofx4j.meta.ChildAggregate;

@Aggregate("INVSTMTMSGSET")
public class InvestmentMessageSetInfo extends AbstractMessageSetInfo {
    private InvestmentV1MessageSetInfo version1Info;

    @ChildAggregate(order = 0)
    public InvestmentV1MessageSetInfo getVersion1Info() {
        return version1Info;
    }

    public void setVersion1Info(InvestmentV1MessageSetInfo version1Info) {
        this.version1Info = version1Info;
        setVersionSpecificInformationList(Collections.singletonList(version1Info));
    }
}
