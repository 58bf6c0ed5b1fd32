/*
 * Service implementations for SaasLayerTest: Fi names the "fi" domain, Blank returns a name of
 * whitespace only, and OtherProductLine acts as a second product line.
 */
package kd.bos.config;

import kd.bos.ServiceDomain;

public class TestDomains {

    public static class Fi implements ServiceDomain {
        @Override
        public String domainName() {
            return "fi";
        }
    }

    public static class Blank implements ServiceDomain {
        @Override
        public String domainName() {
            return " ";
        }
    }

    public static class OtherProductLine extends TestProductLine {
    }
}
