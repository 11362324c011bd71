/*
 * Opaque ARGB selection colors for message bubbles, with separate check, edge and fill values for
 * own and other messages.
 */
package ru.selvilor.app;

final class MessageSelectionStyle {
    private MessageSelectionStyle() {}

    static int check(boolean mine) { return mine ? 0xffffffff : 0xff0b253f; }
    static int edge(boolean mine) { return mine ? 0xff0b5ca8 : 0xff9ac7ff; }
    static int fill(boolean mine) { return mine ? 0xffdbeafe : 0xff203e59; }
}
