/*
 * Single-method contract through which stateful objects can be reset.
 */
package com.telvifen.doc.selection

/**
 * ある種の状態がある場合、リセットできるインターフェイス
 */
public interface Resettable{
    public fun reset();
}
