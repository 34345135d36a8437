/*
 * Defines a closed set of singleton cursor kinds, and each one fixes an integer cursorNo through
 * the sealed base constructor. The numbers are not unique: the Resize objects repeat 300 to 307,
 * and Slider repeats 304. Code that matches a number should therefore read cursorNo rather than
 * compare objects.
 */
package com.telvifen.util.image2

/** カーソル番号を持つカーソルの種類です。*/
sealed class CursorType(val cursorNo: Int) {
    /**
     * Numbers 100 to 116 run without gaps, with one object per value.
     */
    object Cursor100 : CursorType(100)
    object Cursor101 : CursorType(101)
    object Cursor102 : CursorType(102)
    object Cursor103 : CursorType(103)
    object Cursor104 : CursorType(104)
    object Cursor105 : CursorType(105)
    object Cursor106 : CursorType(106)
    object Cursor107 : CursorType(107)
    object Cursor108 : CursorType(108)
    object Cursor109 : CursorType(109)
    object Cursor110 : CursorType(110)
    object Cursor111 : CursorType(111)
    object Cursor112 : CursorType(112)
    object Cursor113 : CursorType(113)
    object Cursor114 : CursorType(114)
    object Cursor115 : CursorType(115)
    object Cursor116 : CursorType(116)

    /**
     * This block has gaps: it jumps from 1006 to 1100 and from 1104 to 1200, so a cursorNo here
     * cannot be derived from a position in the list.
     */
    object Cursor1000 : CursorType(1000)
    object Cursor1001 : CursorType(1001)
    object Cursor1002 : CursorType(1002)
    object Cursor1003 : CursorType(1003)
    object Cursor1004 : CursorType(1004)
    object Cursor1005 : CursorType(1005)
    object Cursor1006 : CursorType(1006)
    object Cursor1100 : CursorType(1100)
    object Cursor1101 : CursorType(1101)
    object Cursor1102 : CursorType(1102)
    object Cursor1103 : CursorType(1103)
    object Cursor1104 : CursorType(1104)
    object Cursor1200 : CursorType(1200)
    object Cursor1201 : CursorType(1201)

    object Cursor200 : CursorType(200)
    object Cursor201 : CursorType(201)
    object Cursor202 : CursorType(202)
    object Cursor203 : CursorType(203)
    object Cursor204 : CursorType(204)
    object Cursor205 : CursorType(205)
    object Cursor206 : CursorType(206)
    object Cursor207 : CursorType(207)
    /**
     * These objects share numbers with the Resize objects below. Objects compare by identity, so
     * Cursor304 == ResizeEast is false even though both report cursorNo 304.
     */
    object Cursor300 : CursorType(300)
    object Cursor301 : CursorType(301)
    object Cursor302 : CursorType(302)
    object Cursor303 : CursorType(303)
    object Cursor304 : CursorType(304)
    object Cursor305 : CursorType(305)
    object Cursor306 : CursorType(306)
    object Cursor307 : CursorType(307)

    /**
     * The resize cursors 300 to 307 by direction (the order of CursorFactory.getToolByCode).
     */
    object ResizeNorthWest : CursorType(300)
    /**
     * A when expression over CursorType that lists only the Cursor objects is not exhaustive;
     * these aliases and Slider need branches too, or an else branch.
     */
    object ResizeNorthEast : CursorType(301)
    object ResizeNorth : CursorType(302)
    object ResizeWest : CursorType(303)
    object ResizeEast : CursorType(304)
    object ResizeSouthWest : CursorType(305)
    object ResizeSouth : CursorType(306)
    object ResizeSouthEast : CursorType(307)

    /**
     * Over a value that is changed by dragging sideways: the horizontal resize cursor.
     */
    object Slider : CursorType(304)
}
