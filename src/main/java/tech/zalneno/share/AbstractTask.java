/*
 * Declares an empty abstract base type with no members or behaviour.
 */
package tech.zalneno.share;

public abstract class AbstractTask {
}
