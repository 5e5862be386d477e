/*
 * Holds the broker IP address and port for one gateway, filled from a gateway proxy response in
 * GatewayServiceWrapper.
 */
package com.welsanix.model.gateway;

public class VueGatewayProxy
{
    public int gatewayId;
    public String brokerIPAddress;
    public Integer brokerPort;

    public VueGatewayProxy()
    {

    }

    public VueGatewayProxy( int gatewayId, String brokerIPAddress, Integer brokerPort )
    {
        this.gatewayId = gatewayId;
        this.brokerIPAddress = brokerIPAddress;
        this.brokerPort = brokerPort;
    }
}
