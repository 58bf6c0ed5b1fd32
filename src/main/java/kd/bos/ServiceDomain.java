/*
 * Declares a contract whose implementations report a service domain name.
 */
package kd.bos;

/**
 * 服务域
 */
public interface ServiceDomain {

    String domainName();
}
