/*
 * Lists named error kinds, such as missing headers, invalid sessions, and gateways or cameras not
 * found, each declared with a distinct integer code from 1 to 17 in declaration order.
 */
package com.welsanix.service;

public enum WelsanixErrorCodes
{
    InternalError(1),
    SqlError(2),
    NullParameter(3),
    MissingWelsanixSessionHeader(4),
    MissingDeveloperTokenHeader(5),
    InvalidWelsanixSessionId(6),
    InvalidDeveloperToken(7),
    FailedToCreateSession(8),
    InvalidEmailAddressFormat(9),
    InvalidUserName(10),
    InvalidPassword(11),
    UserNotFound(12),
    GatewayNotFound(13),
    GatewayNotOwnedByUser(14),
    GatewayNotSharedToUser(15),
    CameraNotFound(16),
    NotLegalToUpdateCameraGateway(17);

    WelsanixErrorCodes(int code)
    {
    }
}
