/*
 * Marker interface without members; implementing types only gain this common type.
 */
package com.telvifen.cubism.view.context

interface ViewContextTag
