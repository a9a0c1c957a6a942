/*
 * An empty final class with no members; the shown code uses it only as ExitActionListener's
 * constructor parameter type.
 */
package com.dalsaza.mediaserver;

public final class PlaceholderHolder
{
}
