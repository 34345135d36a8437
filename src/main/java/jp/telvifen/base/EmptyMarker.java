/*
 * Declares an empty public class with no members.
 */
package jp.telvifen.base;

public class EmptyMarker {
}
