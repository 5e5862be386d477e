/*
 * Holds either a typed response or a fault string; both start null.
 */
package com.welsanix.service;

public class ServiceResponse<T>  {
    public T response = null;
    public String fault = null;

}
