/*
 * Declares a contract whose implementations report a product line name.
 */
package kd.bos;

public interface ProductLine {
    String productLineName();
}
