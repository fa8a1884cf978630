/*
 * Declares an empty final class with no fields or methods.
 */
package com.belnenex.emediaprc;

public final class Placeholder {
}
