// Stand-in for Google Play services' PendingResult (play-services-base): the Play services app is a host these
// machines lack. Result, ResultCallback and Status are the served play-services-basement ones.
package com.google.android.gms.common.api;

/**
 * Only setResultCallback exists here; the library's PendingResult also offers await and cancel.
 */
public abstract class PendingResult<R extends Result> {

    /** Delivers the result to the callback on the main looper. */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
