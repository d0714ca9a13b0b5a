/*
 * Stand-in for the Facebook SDK 3.x (com.facebook): a sign-in service, which can't be reached
 * here. It signs in a local user whose id and token it makes itself; nothing goes over the network.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
