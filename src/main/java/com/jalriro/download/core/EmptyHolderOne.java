/*
 * Declares an empty final class that has no members of its own.
 */
package com.jalriro.download.core;

public final class EmptyHolderOne {
}
