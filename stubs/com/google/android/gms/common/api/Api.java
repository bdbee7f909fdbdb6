// Stand-in for Google Play services' Api (these machines have no Play services app): an API a
// GoogleApiClient is built for.
package com.google.android.gms.common.api;

public final class Api {
}
