/*
 * Stand-in for Google Play services' Api token (Play services is not on this host).
 */
package com.google.android.gms.common.api;

public final class Api {
}
