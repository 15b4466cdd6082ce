/*
 * An empty final class with no members, so it carries no behaviour.
 */
package com.jaldeza.console;

public final class TacticalFragment$$ExternalSyntheticBackport1 {
}
