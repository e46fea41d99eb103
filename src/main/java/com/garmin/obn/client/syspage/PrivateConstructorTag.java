package com.garmin.obn.client.syspage;

/**
 * Tag type used as the argument of package-private constructors that delegate
 * to a private constructor.
 */
final class PrivateConstructorTag {

}
