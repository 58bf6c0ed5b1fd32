/*
 * A product line named "x", whose name prefixes the paths SaasLayerTest expects.
 */
package kd.bos.config;

import kd.bos.ProductLine;

public class TestProductLine implements ProductLine {

    @Override
    public String productLineName() {
        return "x";
    }
}
