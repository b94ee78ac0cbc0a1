/*
 * Empty final class with no members; it holds no state and runs nothing.
 */
package com.brilabex.driving.core.common;

public final class Placeholder {
}
