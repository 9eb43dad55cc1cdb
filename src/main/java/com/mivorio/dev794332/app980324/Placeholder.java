/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivorio.dev794332.app980324;

public final class Placeholder {

}
